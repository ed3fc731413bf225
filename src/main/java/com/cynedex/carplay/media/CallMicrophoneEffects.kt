/*
 * Attaches acoustic echo cancellation and noise suppression to an AudioRecord's session and owns
 * them until close. Each effect goes through configureEffect, which creates it, enables it, and
 * keeps it only when enabling returned SUCCESS and the effect reports enabled. In every other
 * case, including thrown errors, it releases the effect and returns null, so capture continues
 * without it. All outcomes are reported through the callback, and errors thrown by that callback
 * are swallowed.
 */
package com.cynedex.carplay.media

import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import java.io.Closeable

/** Owns the echo-cancel and noise-suppress effects attached to one CarPlay microphone recording. */
class CallMicrophoneEffects private constructor(
    private val effects: List<AudioEffect>
) : Closeable {
    companion object {
        fun attach(recorder: AudioRecord, report: (String) -> Unit): CallMicrophoneEffects {
            // Both effects are bound to this recorder's session ID.
            val sessionId = recorder.audioSessionId
            val aec = configureEffect(report, sessionId, "AEC") {
                if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(sessionId)
                else null
            }
            val ns = configureEffect(report, sessionId, "NS") {
                if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(sessionId)
                else null
            }
            // Effects that were not kept are dropped, so the list may be empty; close then does
            // nothing.
            return CallMicrophoneEffects(listOfNotNull(aec, ns))
        }

        private fun configureEffect(
            report: (String) -> Unit,
            sessionId: Int,
            name: String,
            create: () -> AudioEffect?
        ): AudioEffect? {
            var effect: AudioEffect? = null
            try {
                // A null result means the platform reports the effect unavailable; there is
                // nothing to release, so the method returns at once.
                effect = create() ?: run {
                    logEffect(report, name, sessionId, "unavailable; continuing capture")
                    return@configureEffect null
                }
                val status = effect.setEnabled(true)
                val enabled = effect.enabled
                // hasControl is queried only for the log, so a failure there records null instead
                // of discarding the effect.
                val control = runCatching { effect.hasControl() }.getOrNull()
                logEffect(report, name, sessionId, "status=$status enabled=$enabled control=$control")
                // Keep the effect only when it was enabled successfully; otherwise release it below.
                if (status == AudioEffect.SUCCESS && enabled) {
                    return effect
                }
            } catch (error: RuntimeException) {
                // Only RuntimeException and LinkageError are caught here; other Throwables
                // propagate out of attach.
                logEffect(
                    report,
                    name,
                    sessionId,
                    "failed=${error::class.java.simpleName}; continuing capture"
                )
            } catch (error: LinkageError) {
                logEffect(
                    report,
                    name,
                    sessionId,
                    "failed=${error::class.java.simpleName}; continuing capture"
                )
            }
            // Reached when enabling failed or an exception was thrown. The effect is null if
            // create itself threw.
            try {
                effect?.release()
            } catch (_: Throwable) {
            }
            return null
        }

        private fun logEffect(
            report: (String) -> Unit,
            name: String,
            sessionId: Int,
            detail: String
        ) {
            // Swallowing report errors keeps logging from aborting effect setup or capture.
            try {
                report("Microphone: $name session=$sessionId $detail")
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Each release is guarded separately, so one failure does not stop the remaining effects from
     * being released.
     */
    override fun close() {
        effects.forEach { effect ->
            try {
                effect.release()
            } catch (_: Throwable) {
            }
        }
    }
}
