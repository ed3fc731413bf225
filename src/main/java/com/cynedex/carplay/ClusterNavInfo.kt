/*
 * Holds one snapshot of turn-by-turn guidance, with distances in metres, ETA in seconds, turn
 * identity and icon, next point name and lane numbers. hasVehicleGuidance decides whether a
 * snapshot is complete enough to use, placeholder supplies an idle value, and withStatus replaces
 * only the status.
 */
package com.cynedex.carplay

data class ClusterNavInfo(
    val status: Int,
    val distanceToNextGuidancePointM: Long,
    val distanceToDestinationM: Long,
    val etaSeconds: Long,
    val drivingDirection: Int,
    val turnId: Int,
    val turnSvg: String,
    val nextGuidancePointName: String,
    val laneNumbers: List<Int> = emptyList()
) {
    fun withStatus(next: Int): ClusterNavInfo = copy(status = next)

    /**
     * True only when status is neither idle nor ended, both distances, the ETA and turnId are
     * positive, and the point name is not blank; status 1 with distanceToDestinationM 0 still
     * returns false.
     */
    fun hasVehicleGuidance(): Boolean =
        status != STATUS_UNNAVI && status != STATUS_END &&
            distanceToNextGuidancePointM > 0L &&
            distanceToDestinationM > 0L &&
            etaSeconds > 0L &&
            turnId > 0 &&
            nextGuidancePointName.isNotBlank()

    companion object {
        const val STATUS_UNNAVI = 0
        const val STATUS_SUCCEED = 1
        const val STATUS_START = 2
        const val STATUS_END = 3

        const val DIRECTION_NORTH = 3

        fun placeholder(): ClusterNavInfo =
            ClusterNavInfo(
                status = STATUS_UNNAVI,
                distanceToNextGuidancePointM = 0L,
                distanceToDestinationM = 0L,
                etaSeconds = 0L,
                drivingDirection = 0,
                turnId = 0,
                turnSvg = "",
                nextGuidancePointName = ""
            )
    }
}
