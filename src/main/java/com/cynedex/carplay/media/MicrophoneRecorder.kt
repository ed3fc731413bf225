package com.cynedex.carplay.media

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Opens the car microphone as 16-bit PCM. AUTO tries the voice-communication source (with the
 * platform's call processing) and then the plain microphone; a chosen source falls back to the
 * plain microphone. Throws when no source opens.
 */
@SuppressLint("MissingPermission")
internal fun openMicrophoneRecorder(
    bufferBytes: Int,
    audioSource: Int,
    sampleRate: Int = 16_000,
    channels: Int = 1,
): AudioRecord {
    val selected = MicrophoneSource.sanitize(audioSource)
    val sources = if (selected == MicrophoneSource.AUTO) {
        listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC)
    } else {
        listOf(selected, MediaRecorder.AudioSource.MIC).distinct()
    }
    val channelMask = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
    val minimum = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
    for (source in sources) {
        val recorder = runCatching {
            AudioRecord(source, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, bufferBytes))
        }.getOrNull() ?: continue
        if (recorder.state == AudioRecord.STATE_INITIALIZED) return recorder
        recorder.release()
    }
    throw IllegalStateException("麦克风无法打开（来源 $sources）")
}
