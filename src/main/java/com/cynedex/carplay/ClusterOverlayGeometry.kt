/*
 * Turns a screen size plus percentage positions and scales into pixel rectangles for the guidance,
 * lane, music and Live2D overlays. The x and y values are 0–100 percentages of the screen, and
 * they mark the overlay's centre. Guidance and music rectangles are clamped so they stay on
 * screen. guidanceStackRects builds on guidanceRect, and musicRect places the size that musicSize
 * returns.
 */
package com.cynedex.carplay

object ClusterOverlayGeometry {
    fun guidanceRect(screen: ClusterOverlayScreen, x: Int, y: Int, scalePercent: Int): ClusterOverlayRect {
        // Scale is limited to 50–200%, so ratio runs from 0.5 to 2.0.
        val ratio = scalePercent.coerceIn(50, 200) / 100f
        // On a 1920-wide screen at 100%, the width is 1920 × 0.27 = 518, and it never exceeds the
        // screen width.
        val width = (screen.width * 0.270f * ratio).toInt().coerceIn(1, screen.width)
        val height = (width * 0.655f).toInt().coerceIn(1, screen.height)
        // Shifting left by half the width centres the rect on x; the clamp pins it to 0 when it is
        // wider than the screen.
        val left = ((screen.width * x.coerceIn(0, 100) / 100f) - width / 2f)
            .toInt()
            .coerceIn(0, (screen.width - width).coerceAtLeast(0))
        val top = ((screen.height * y.coerceIn(0, 100) / 100f) - height / 2f)
            .toInt()
            .coerceIn(0, (screen.height - height).coerceAtLeast(0))
        return ClusterOverlayRect(left = left, top = top, width = width, height = height)
    }

    fun guidanceStackRects(
        screen: ClusterOverlayScreen,
        x: Int,
        y: Int,
        scalePercent: Int,
        showLanes: Boolean,
    ): Pair<ClusterOverlayRect, ClusterOverlayRect?> {
        val primary = guidanceRect(screen, x, y, scalePercent)
        if (!showLanes) return primary to null
        // The gap is 10 density units, at least one pixel.
        val gap = (screen.density * 10f).toInt().coerceAtLeast(1)
        // The lane height is 24% of the primary width (518 gives 124), capped to the space left
        // below the primary.
        val laneHeight = (primary.width * 0.24f).toInt()
            .coerceAtMost((screen.height - primary.height - gap).coerceAtLeast(0))
        // With no room left for lanes, only the primary is returned.
        if (laneHeight <= 0) return primary to null
        val stackHeight = primary.height + gap + laneHeight
        // Moving the primary up lets the stack fit: on a 720-high screen, a 339 + 20 + 124 stack
        // moves its top from 500 to 237.
        val top = primary.top.coerceAtMost(screen.height - stackHeight)
        val positionedPrimary = primary.copy(top = top)
        return positionedPrimary to ClusterOverlayRect(
            left = positionedPrimary.left,
            top = positionedPrimary.top + positionedPrimary.height + gap,
            width = positionedPrimary.width,
            height = laneHeight,
        )
    }

    fun musicSize(screen: ClusterOverlayScreen, scalePercent: Int = 100): Pair<Int, Int> {
        // The target is 40% of the height, held to 220–320 density units and then to 75% of the
        // height.
        val targetHeight = (screen.height * 0.40f).toInt()
            .coerceIn((220f * screen.density).toInt(), (320f * screen.density).toInt())
            .coerceAtMost((screen.height * 0.75f).toInt())
        val targetWidth = (targetHeight * 1.32f).toInt()
            .coerceAtMost((screen.width * 0.43f).toInt())
        val sizeRatio = scalePercent.coerceIn(50, 200) / 100f
        // The requested scale never grows the overlay beyond the screen.
        val fitRatio = minOf(
            screen.width.toFloat() / targetWidth.coerceAtLeast(1),
            screen.height.toFloat() / targetHeight.coerceAtLeast(1),
        )
        // At 1920×720, density 2 and scale 200, the target 580×440 is limited by fitRatio ≈ 1.64
        // to about 949×720.
        val ratio = sizeRatio.coerceAtMost(fitRatio)
        return (targetWidth * ratio).toInt().coerceAtLeast(1) to
            (targetHeight * ratio).toInt().coerceAtLeast(1)
    }

    fun musicRect(screen: ClusterOverlayScreen, size: Pair<Int, Int>, x: Int, y: Int): ClusterOverlayRect {
        val (width, height) = size
        val left = ((screen.width * x.coerceIn(0, 100) / 100f) - width / 2f)
            .toInt()
            .coerceIn(0, (screen.width - width).coerceAtLeast(0))
        val top = ((screen.height * y.coerceIn(0, 100) / 100f) - height / 2f)
            .toInt()
            .coerceIn(0, (screen.height - height).coerceAtLeast(0))
        return ClusterOverlayRect(left, top, width, height)
    }

    /** Centered on the given position; not clamped, so the frame may extend past the screen edges. */
    fun live2DRect(screen: ClusterOverlayScreen, x: Int, y: Int, scale: Int): ClusterOverlayRect {
        // Height is 82% of screen height times the scale, which is held to 40–180%.
        val height = (screen.height * 0.82f * scale.coerceIn(40, 180) / 100f).toInt().coerceAtLeast(1)
        val width = (height * 0.78f).toInt().coerceAtLeast(1)
        // Left and top can be negative or run past the far edge.
        val left = (screen.width * x.coerceIn(0, 100) / 100f - width / 2f).toInt()
        val top = (screen.height * y.coerceIn(0, 100) / 100f - height / 2f).toInt()
        return ClusterOverlayRect(left, top, width, height)
    }
}
