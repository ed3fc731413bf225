package com.cynedex.carplay.media

import android.graphics.ImageFormat
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import java.io.Closeable

/**
 * An ImageReader sink that discards each image as soon as it arrives.
 * Closing it closes the reader and therefore its Surface.
 */
class VideoParkingSurface(width: Int, height: Int, handler: Handler) : Closeable {
    private val reader = ImageReader.newInstance(
        width,
        height,
        ImageFormat.PRIVATE,
        2,
    )
    val surface: Surface get() = reader.surface

    init {
        // Every image must be closed, or the two-image queue fills and output into this surface
        // stops.
        reader.setOnImageAvailableListener({ r ->
            runCatching { r.acquireLatestImage()?.close() }
        }, handler)
    }

    override fun close() {
        reader.close()
    }
}
