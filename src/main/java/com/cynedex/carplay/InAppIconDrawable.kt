/*
 * Wraps any drawable so it renders inside a rounded square whose corner radius is 22% of the
 * shorter side. A bounds change rebuilds the clip path and gives each layer bounds enlarged by its
 * bleed. Drawing then clips to that path and paints the layers in list order, through an offscreen
 * alpha layer when alpha is partial. A colour filter is passed on to the layers, and the intrinsic
 * size is the wrapped icon's.
 */
package com.cynedex.carplay

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import kotlin.math.min
import kotlin.math.roundToInt

/** Draws an app icon's layers clipped to a rounded square, bleeding the adaptive layers by the extra inset. */
class InAppIconDrawable(
    icon: Drawable,
) : Drawable() {
    /**
     * Intrinsic size is read once at construction, so later size changes in the wrapped icon are
     * not seen here.
     */
    private val iconWidth = icon.intrinsicWidth
    private val iconHeight = icon.intrinsicHeight
    /**
     * Adaptive icons draw background then foreground, and both layers bleed past the bounds. Any
     * other drawable is a single layer drawn at the bounds.
     */
    private val layers =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
            // listOfNotNull drops a missing background or foreground, so an adaptive icon may end
            // up with one layer or none.
            listOfNotNull(
                icon.background?.let { it to AdaptiveIconDrawable.getExtraInsetFraction() },
                icon.foreground?.let { it to AdaptiveIconDrawable.getExtraInsetFraction() },
            )
        } else {
            // A zero bleed keeps a non-adaptive icon exactly at this drawable's bounds.
            listOf(icon to 0f)
        }
    private val shape = Path()
    private val drawingBounds = RectF()
    private var imageAlpha = 255

    override fun onBoundsChange(bounds: Rect) {
        drawingBounds.set(bounds)
        shape.reset()
        // For example, 100x80 bounds give a corner radius of 80 * 0.22 = 17.6.
        val radius = min(bounds.width(), bounds.height()) * .22f
        shape.addRoundRect(
            drawingBounds,
            radius,
            radius,
            Path.Direction.CW,
        )
        // Each side grows by the size times the fraction, rounded: a fraction of 0.1 on bounds
        // 0,0-100,100 gives layer bounds -10,-10-110,110, and the clip path later trims the
        // overhang.
        layers.forEach { (drawable, bleedFraction) ->
            val horizontalBleed = (bounds.width() * bleedFraction).roundToInt()
            val verticalBleed = (bounds.height() * bleedFraction).roundToInt()
            drawable.setBounds(
                bounds.left - horizontalBleed,
                bounds.top - verticalBleed,
                bounds.right + horizontalBleed,
                bounds.bottom + verticalBleed,
            )
        }
    }

    override fun draw(canvas: Canvas) {
        // Empty bounds or full transparency would draw nothing visible, so all canvas work is
        // skipped.
        if (bounds.isEmpty || imageAlpha == 0) return
        // Partial alpha goes through an offscreen layer, so overlapping layers fade as one image
        // rather than each on its own.
        val save = if (imageAlpha == 255) {
            canvas.save()
        } else {
            canvas.saveLayerAlpha(drawingBounds, imageAlpha)
        }
        // restoreToCount runs even if a layer throws, so the clip and any alpha layer never stay
        // on the caller's canvas.
        try {
            canvas.clipPath(shape)
            layers.forEach { (drawable, _) -> drawable.draw(canvas) }
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun getIntrinsicWidth() = iconWidth

    override fun getIntrinsicHeight() = iconHeight

    override fun getAlpha() = imageAlpha

    override fun setAlpha(alpha: Int) {
        imageAlpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    /**
     * The filter is not stored here but forwarded to every layer.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        layers.forEach { (drawable, _) -> drawable.setColorFilter(colorFilter) }
        invalidateSelf()
    }

    /**
     * Always translucent, since the rounded corners leave transparent pixels.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
