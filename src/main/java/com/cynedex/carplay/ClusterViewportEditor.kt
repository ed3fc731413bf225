/*
 * Draws a preview of a ClusterVideoViewport and lets the user drag to change its offsets. A touch
 * that starts inside the inset preview records an anchor. Each move recomputes the offsets from
 * that anchor, normalizes them, stores them through the redrawing setter and reports them via
 * onChange. Zoom is shown but never edited by touch.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class ClusterViewportEditor(
    context: Context,
    initial: ClusterVideoViewport,
    private val onChange: (ClusterVideoViewport) -> Unit,
) : View(context) {
    /**
     * Both the initial value and every assignment are normalized, so drawing and touch handling
     * only see clamped values.
     */
    var viewport: ClusterVideoViewport = initial.normalized()
        set(value) {
            field = value.normalized()
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Drag anchor: the offsets and touch point captured on ACTION_DOWN, which each move is
     * measured from.
     */
    private var startX = 0
    private var startY = 0
    private var downX = 0f
    private var downY = 0f

    private fun previewBounds(): RectF {
        // The preview is the view inset by 12dp on every side; drawing and touch mapping both use
        // it.
        val inset = 12f * resources.displayMetrics.density
        return RectF(inset, inset, width - inset, height - inset)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val preferredHeight = (190 * resources.displayMetrics.density).roundToInt()
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(preferredHeight, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bounds = previewBounds()
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(17, 24, 38)
        canvas.drawRoundRect(bounds, 12f, 12f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.displayMetrics.density
        paint.color = Color.rgb(85, 101, 124)
        canvas.drawLine(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, paint)
        canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), paint)

        // The blue rectangle is the preview scaled by zoom around the offset focus; a 300px-wide
        // preview at zoom 50 and X offset 20 gives a focus 60px right of centre and a 150px-wide
        // rectangle.
        val ratio = viewport.zoomPercent / 100f
        val focusX = bounds.centerX() + bounds.width() * viewport.offsetXPercent / 100f
        val focusY = bounds.centerY() + bounds.height() * viewport.offsetYPercent / 100f
        val visible = RectF(
            focusX - bounds.width() * ratio / 2f,
            focusY - bounds.height() * ratio / 2f,
            focusX + bounds.width() * ratio / 2f,
            focusY + bounds.height() * ratio / 2f,
        )
        canvas.save()
        // Clipping keeps a rectangle that is larger than the preview (zoom above 100), or shifted
        // past its edge, inside the preview.
        canvas.clipRect(bounds)
        paint.color = Color.rgb(112, 182, 255)
        paint.strokeWidth = 3f * resources.displayMetrics.density
        canvas.drawRect(visible, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(focusX, focusY, 5f * resources.displayMetrics.density, paint)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bounds = previewBounds()
        when (event.actionMasked) {
            // Returning false outside the preview declines the gesture, so its later events are
            // not delivered here.
            MotionEvent.ACTION_DOWN -> if (bounds.contains(event.x, event.y)) {
                downX = event.x
                downY = event.y
                startX = viewport.offsetXPercent
                startY = viewport.offsetYPercent
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            } else return false
            MotionEvent.ACTION_MOVE -> {
                // The offset is the start value plus the total displacement as a percent of
                // preview size, so rounding never accumulates; dragging 45px across a 300px
                // preview adds 15.
                val offsetX = startX + ((event.x - downX) / bounds.width() * 100f).roundToInt()
                val offsetY = startY + ((event.y - downY) / bounds.height() * 100f).roundToInt()
                val updated = viewport.copy(
                    offsetXPercent = offsetX,
                    offsetYPercent = offsetY,
                ).normalized()
                // At a clamp limit the normalized value stops changing, so neither the setter nor
                // the callback fires.
                if (updated != viewport) {
                    viewport = updated
                    onChange(updated)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
