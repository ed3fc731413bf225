package com.cynedex.carplay.media

/** The media jitter-buffer setting (media_buffer_ms). */
object MediaAudioBuffer {
    const val MIN_MILLIS = 50

    fun sanitize(millis: Int): Int = millis.coerceIn(MIN_MILLIS, MediaJitterBuffer.MAX_MILLIS)
}
