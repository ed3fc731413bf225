/*
 * Computes where the guest area sits inside a view of a given size, plus the scale factors that
 * texture drawing and touch mapping need. fit hands placement to VideoViewArea.fit, derives
 * texture scales relative to the view, and sets touch scales as area-to-canvas ratios.
 * isSmallerWindow is a separate size test against the full window.
 */
package com.cynedex.carplay

import com.cynedex.carplay.media.VideoViewArea

/**
 * Maps the guest pixel-buffer area onto the visible surface of a
 * resized full-view window.
 */
data class FastViewAreaViewport(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val textureScaleX: Double,
    val textureScaleY: Double,
    val touchScaleX: Double,
    val touchScaleY: Double,
) {
    /**
     * isSmallerWindow is false for any non-positive size. For example, full 1920x1080 with a
     * window of 1600x1080 gives 1600 < 1632, so it returns true.
     */
    companion object {
        fun fit(
            viewWidth: Int,
            viewHeight: Int,
            canvasWidth: Int,
            canvasHeight: Int,
            areaWidth: Int,
            areaHeight: Int,
        ): FastViewAreaViewport {
            // Throws IllegalArgumentException on any zero or negative size, which also keeps every
            // division below finite.
            require(
                viewWidth > 0 && viewHeight > 0 && canvasWidth > 0 && canvasHeight > 0 &&
                    areaWidth > 0 && areaHeight > 0,
            )
            // The placed rectangle's left, top, width and height are copied out unchanged as
            // doubles.
            val placement = VideoViewArea(
                canvasWidth,
                canvasHeight,
                areaWidth,
                areaHeight,
            ).fit(viewWidth, viewHeight)
            // Both texture scales use the width-based area scale.
            val textureScaleX = placement.width.toDouble() / areaWidth * canvasWidth / viewWidth
            // With view 1000x500, canvas 2000x1000, area 1000x500 and a placement width of 500, X
            // is 0.5*2000/1000 = 1.0 and Y is 0.5*1000/500 = 1.0.
            val textureScaleY = placement.width.toDouble() / areaWidth * canvasHeight / viewHeight
            // Touch scales depend only on area and canvas, not on the view. An area of 1000x500 on
            // a canvas of 2000x1000 gives 0.5 for each.
            return FastViewAreaViewport(
                left = placement.left.toDouble(),
                top = placement.top.toDouble(),
                width = placement.width.toDouble(),
                height = placement.height.toDouble(),
                textureScaleX = textureScaleX,
                textureScaleY = textureScaleY,
                touchScaleX = areaWidth.toDouble() / canvasWidth,
                touchScaleY = areaHeight.toDouble() / canvasHeight,
            )
        }

        /**
         * True when the window is below 85% of the full size in either dimension.
         */
        fun isSmallerWindow(
            width: Int,
            height: Int,
            fullWidth: Int,
            fullHeight: Int,
        ): Boolean = width > 0 && height > 0 && fullWidth > 0 && fullHeight > 0 &&
            (
                width < fullWidth * 0.85 ||
                    height < fullHeight * 0.85
                )
    }
}
