package com.cynedex.carplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Build
import android.util.Log
import com.cynedex.carplay.host.R
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Builds the app's CarPlay home (launcher) tile from the app's current launcher icon,
 * falling back to a bundled tile.
 */
internal object CarPlayHomeIcon {
    private const val TAG = "CarPlayHomeIcon"
    /**
     * Edge of the square tile in pixels. At ARGB_8888 each bitmap takes 192 × 192 × 4 = 147,456
     * bytes.
     */
    const val SIZE_PIXELS = 192

    /** PNG bytes of the app's launcher icon, or null when even the fallback tile can't be read. */
    fun pngBytes(context: Context): ByteArray? {
        val bytes = renderAppIcon(context)?.let {
            try {
                val out = ByteArrayOutputStream()
                // compress returns false on failure; that gives null, and the bundled tile is used
                // instead.
                val stored = it.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.takeIf { stored }?.toByteArray()
            } catch (error: RuntimeException) {
                Log.w(TAG, "Could not encode the app icon for CarPlay", error)
                null
            } finally {
                // The PNG already has its own bytes; never strand 144KB bitmaps.
                it.recycle()
            }
        }
        if (bytes != null) return bytes
        // Fall back to the bundled tile.
        return try {
            context.resources.openRawResource(R.raw.ic_car_home).use { it.readBytes() }
        } catch (error: IOException) {
            Log.w(TAG, "Could not read the fallback OEM tile", error)
            null
        }
    }

    /**
     * Unlike pngBytes, this hands the bitmap to the caller, who must recycle it. Returns null if
     * the bundled tile won't decode either.
     */
    fun bitmap(context: Context): Bitmap? =
        renderAppIcon(context)
            ?: BitmapFactory.decodeResource(context.resources, R.raw.ic_car_home)

    /**
     * Any RuntimeException, including a missing resource, gives null so callers fall back.
     */
    private fun renderAppIcon(context: Context): Bitmap? = try {
        // The currently selected launcher icon.
        val icon = context.getDrawable(CarPlayAppIcon.currentImageResource(context))
            ?.mutate()
            ?: return null
        val bitmap = Bitmap.createBitmap(SIZE_PIXELS, SIZE_PIXELS, Bitmap.Config.ARGB_8888)
        // Flatten onto opaque white so the tile carries no alpha channel.
        bitmap.eraseColor(Color.WHITE)
        bitmap.setHasAlpha(false)
        val canvas = Canvas(bitmap)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
            // Adaptive layers extend past the visible area by the extra inset on each side.
            val inset = (SIZE_PIXELS.toFloat() * AdaptiveIconDrawable.getExtraInsetFraction()).toInt()
            icon.background?.let {
                it.setBounds(-inset, -inset, inset + SIZE_PIXELS, inset + SIZE_PIXELS)
                it.draw(canvas)
            }
            icon.foreground?.let {
                it.setBounds(-inset, -inset, inset + SIZE_PIXELS, inset + SIZE_PIXELS)
                it.draw(canvas)
            }
        } else {
            // Non-adaptive icons are stretched to fill the whole tile.
            icon.setBounds(0, 0, SIZE_PIXELS, SIZE_PIXELS)
            icon.draw(canvas)
        }
        bitmap
    } catch (error: RuntimeException) {
        Log.w(TAG, "Could not render the app icon for CarPlay", error)
        null
    }
}
