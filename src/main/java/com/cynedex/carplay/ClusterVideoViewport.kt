/*
 * Holds the cluster video offsets and zoom as percentages, with limits that normalized() applies.
 */
package com.cynedex.carplay

data class ClusterVideoViewport(
    val offsetXPercent: Int = 0,
    val offsetYPercent: Int = 0,
    val zoomPercent: Int = 100,
) {
    /**
     * Clamps each field independently; for example, zoom 200 becomes 150 and an X offset of -35
     * becomes -20.
     */
    fun normalized() = copy(
        offsetXPercent = offsetXPercent.coerceIn(-MAX_OFFSET_PERCENT, MAX_OFFSET_PERCENT),
        offsetYPercent = offsetYPercent.coerceIn(-MAX_OFFSET_PERCENT, MAX_OFFSET_PERCENT),
        zoomPercent = zoomPercent.coerceIn(MIN_ZOOM_PERCENT, MAX_ZOOM_PERCENT),
    )

    companion object {
        const val MIN_ZOOM_PERCENT = 50
        const val MAX_ZOOM_PERCENT = 150
        const val MAX_OFFSET_PERCENT = 20
    }
}
