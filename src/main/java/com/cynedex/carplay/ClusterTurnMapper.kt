/*
 * Maps a nullable turn type code to a vehicle turn id, preferring a valid calibrated value, then a
 * fixed table, and returning UNCALIBRATED (-1) otherwise.
 */
package com.cynedex.carplay

object ClusterTurnMapper {
    const val UNCALIBRATED = -1

    val CANDIDATES: List<Int> = (0x66..0x8c) + (0x93..0xb6)

    fun toVehicleTurnId(type: Int?, calibrated: Map<Int, Int>): Int {
        if (type == null) return UNCALIBRATED
        // A calibrated entry is used only if it lies in CANDIDATES; otherwise the fixed table
        // decides.
        calibrated[type]?.takeIf { it in CANDIDATES }?.let { return it }
        return when (type) {
            0, 3, 11 -> 0x6d
            1, 20 -> 0x66
            2, 21 -> 0x67
            4, 18, 19, 26 -> 0x6c
            5, 51, 8, 9 -> 0x78
            6 -> 0x6f
            7 -> 0x70
            10, 12, 24, 25, 27 -> 0x73
            13, 22, 49, 52 -> 0x68
            14, 23, 50, 53 -> 0x69
            47 -> 0x6a
            48 -> 0x6b
            in 28..37 -> type + 0x5d
            in 38..46 -> 0x82
            else -> UNCALIBRATED
        }
    }
}
