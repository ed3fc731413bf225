/*
 * Stores a screen size with the physical dimensions and bar flags it was recorded under, for reuse
 * when they recur.
 */
package com.cynedex.carplay

data class RememberedMainScreenSize(
    val width: Int,
    val height: Int,
    val physicalWidth: Int,
    val physicalHeight: Int,
    val hideTopBar: Boolean,
    val hideBottomBar: Boolean,
    val includeNavBar: Boolean,
) {
    /**
     * Compares only recording conditions; width and height are ignored.
     */
    fun matches(
        physicalWidth: Int,
        physicalHeight: Int,
        hideTopBar: Boolean,
        hideBottomBar: Boolean,
        includeNavBar: Boolean,
    ): Boolean = this.physicalWidth == physicalWidth && this.physicalHeight == physicalHeight && this.hideTopBar == hideTopBar && this.hideBottomBar == hideBottomBar && this.includeNavBar == includeNavBar
}
