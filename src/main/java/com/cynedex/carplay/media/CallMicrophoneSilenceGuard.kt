package com.cynedex.carplay.media

import android.media.MediaRecorder

/**
 * Detects an AUTO-selected telephony capture on the voice-communication source that stays
 * silent while unmuted. Signals once, after enough consecutive silent bytes.
 */
class CallMicrophoneSilenceGuard(
    selectedSource: Int,
    actualSource: Int,
    audioType: String
) {
    /**
     * Armed only for AUTO selection (sanitize gives -1), an actual voice-communication source and
     * a telephony stream.
     */
    private val enabled =
        MicrophoneSource.sanitize(selectedSource) == MicrophoneSource.AUTO &&
            actualSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION &&
            AudioChannelMapper.isTelephony(audioType)
    private var silentBytes = 0
    private var attempted = false

    fun observe(count: Int, hasSignal: Boolean, muted: Boolean): Boolean {
        if (!enabled || attempted) return false
        if (hasSignal || muted) {
            // Signal or an intentional mute ends the silent stretch.
            silentBytes = 0
            return false
        }
        // Negative counts add nothing; silence accumulates across calls until signal or mute
        // resets it.
        silentBytes += count.coerceAtLeast(0)
        if (silentBytes < 96_000) return false
        // Set before signalling, so each instance fires at most once.
        attempted = true
        return true
    }
}
