/*
 * Describes a video area inside a larger canvas and places it, aspect ratio kept and centred,
 * within a target; fitBuffer builds on fit.
 */
package com.cynedex.carplay.media

data class VideoViewArea(
    val canvasWidth: Int,
    val canvasHeight: Int,
    val width: Int,
    val height: Int,
    val windowWidth: Int = 0,
    val windowHeight: Int = 0
) {
    /**
     * Rejects empty canvases and areas larger than the canvas, so fractions stay in (0, 1].
     */
    init {
        require(canvasWidth > 0 && canvasHeight > 0)
        require(width in 1..canvasWidth && height in 1..canvasHeight)
    }

    val widthFraction: Double get() = width.toDouble() / canvasWidth

    val heightFraction: Double get() = height.toDouble() / canvasHeight

    /**
     * Complement of heightFraction, e.g. height 480 on canvas 720 gives 1/3.
     */
    val textureBottom: Double get() = 1.0 - heightFraction

    fun fit(targetWidth: Int, targetHeight: Int): VideoAreaPlacement {
        require(targetWidth > 0 && targetHeight > 0)
        // Smaller ratio wins: 800x480 into 1920x1080 gives scale 2.25, 1800x1080, left 60, top 0.
        val scale = minOf(targetWidth.toDouble() / width, targetHeight.toDouble() / height)
        val fittedWidth = width * scale
        val fittedHeight = height * scale
        return VideoAreaPlacement(
            left = (targetWidth - fittedWidth) / 2.0,
            top = (targetHeight - fittedHeight) / 2.0,
            width = fittedWidth,
            height = fittedHeight
        )
    }

    fun fitBuffer(bufferWidth: Int, bufferHeight: Int): VideoAreaPlacement {
        // With a window size, fits into the window, then scales by buffer/window per axis;
        // otherwise fits the buffer directly.
        return if (windowWidth > 0 && windowHeight > 0) {
            val windowPlacement = fit(windowWidth, windowHeight)
            VideoAreaPlacement(
                left = windowPlacement.left * bufferWidth / windowWidth,
                top = windowPlacement.top * bufferHeight / windowHeight,
                width = windowPlacement.width * bufferWidth / windowWidth,
                height = windowPlacement.height * bufferHeight / windowHeight
            )
        } else {
            fit(bufferWidth, bufferHeight)
        }
    }
}
