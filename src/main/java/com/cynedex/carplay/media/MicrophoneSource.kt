package com.cynedex.carplay.media

import android.media.MediaRecorder

/** The microphone source setting (microphone_audio_source); -1 lets the app choose. */
object MicrophoneSource {
    const val AUTO = -1

    private val SOURCES = setOf(
        MediaRecorder.AudioSource.DEFAULT,
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.CAMCORDER,
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        MediaRecorder.AudioSource.UNPROCESSED,
        MediaRecorder.AudioSource.VOICE_PERFORMANCE,
    )

    /** A source an app may record from, else AUTO. */
    fun sanitize(source: Int): Int = if (source in SOURCES) source else AUTO
}
