/*
 * Paints four black corner wedges over whatever lies beneath, so that content looks rounded. Both
 * setRadiusDp and onSizeChanged rebuild the cached paths, and onDraw only fills them. The view
 * cannot be clicked or focused and is hidden from accessibility.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class MainScreenCornerMaskView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val corners = Array(4) { Path() }
    private val arc = RectF()
    private var radiusDp = 0

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setRadiusDp(value: Int) {
        // The radius is clamped to 0..96 dp, and an unchanged value skips the rebuild and redraw.
        val next = value.coerceIn(0, 96)
        if (radiusDp == next) return
        radiusDp = next
        rebuildPath()
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        rebuildPath()
    }

    private fun rebuildPath() {
        corners.forEach(Path::reset)
        // Paths are reset first, so a zero radius or a view with no size draws nothing.
        if (radiusDp == 0 || width <= 0 || height <= 0) return
        // Converts dp to pixels, capped at half the shorter side. For example, 40 dp at density 2
        // in a view 60 px tall gives 30 px, not 80.
        val radius = min(radiusDp * resources.displayMetrics.density, min(width, height) / 2f)
        val right = width.toFloat()
        val bottom = height.toFloat()

        // Each wedge runs from the corner along one edge, arcs to the other edge, and closes back
        // at the corner, which leaves the area outside the quarter circle.
        corners[0].apply {
            moveTo(0f, 0f)
            lineTo(radius, 0f)
            arc.set(0f, 0f, radius * 2f, radius * 2f)
            arcTo(arc, -90f, -90f)
            close()
        }
        corners[1].apply {
            moveTo(right, 0f)
            lineTo(right - radius, 0f)
            arc.set(right - radius * 2f, 0f, right, radius * 2f)
            arcTo(arc, -90f, 90f)
            close()
        }
        corners[2].apply {
            moveTo(0f, bottom)
            lineTo(0f, bottom - radius)
            arc.set(0f, bottom - radius * 2f, radius * 2f, bottom)
            arcTo(arc, 180f, -90f)
            close()
        }
        corners[3].apply {
            moveTo(right, bottom)
            lineTo(right - radius, bottom)
            arc.set(right - radius * 2f, bottom - radius * 2f, right, bottom)
            arcTo(arc, 90f, -90f)
            close()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (radiusDp <= 0) return
        corners.forEach { canvas.drawPath(it, paint) }
    }
}
