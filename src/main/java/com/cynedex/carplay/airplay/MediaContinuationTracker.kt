/*
 * Remembers, per session, when a started media or qualifying speech-recognition stream ended, and
 * uses that to decide whether a new speech-recognition capture continues it. ended records
 * entries, captureCandidate checks them against a two-second window, and clear drops them, all
 * synchronized on the instance. Sessions are weak keys, so an entry disappears once its session is
 * otherwise unreferenced.
 */
package com.cynedex.carplay.airplay

import java.util.WeakHashMap

internal class MediaContinuationTracker(
    private val now: () -> Long = { System.nanoTime() },
) {
    private data class EndedMedia(val atNanos: Long, val confirmedCapture: Boolean)

    private val endedMedia = WeakHashMap<Any, EndedMedia>()

    @Synchronized
    fun ended(session: Any, format: AudioFormat, started: Boolean, continuationCandidate: Boolean) {
        if (!started) return
        /**
         * Exact, case-sensitive match, unlike the speech-recognition check below.
         */
        if (format.audioType == "media") {
            endedMedia[session] = EndedMedia(now(), confirmedCapture = false)
            return
        }
        if (
            format.payloadType == 100 &&
            format.audioType.equals("speechrecognition", ignoreCase = true) &&
            (continuationCandidate || format.mediaContinuation)
        ) {
            endedMedia[session] = EndedMedia(
                atNanos = now(),
                confirmedCapture = format.mediaContinuation ||
                    endedMedia[session]?.confirmedCapture == true,
            )
        }
    }

    @Synchronized
    fun captureCandidate(
        session: Any,
        type: Int,
        audioType: String,
        inputRequested: Boolean,
        previousCandidate: Boolean,
        setupAtNanos: Long = now(),
    ): Boolean {
        if (
            type != 100 ||
            !audioType.equals("speechrecognition", ignoreCase = true) ||
            !inputRequested
        ) return false
        if (previousCandidate) return true
        val ended = endedMedia[session] ?: return false
        // A confirmed entry skips both time checks.
        if (ended.confirmedCapture) return true
        val priorDelta = now() - ended.atNanos
        // Ended at 10 s and now at 11.5 s gives 1.5e9, which passes; a negative delta fails.
        if (priorDelta !in 0..HANDOFF_NANOS) return false
        val setupDelta = setupAtNanos - ended.atNanos
        // Setup may come up to two seconds before or after the ending.
        return setupDelta in -HANDOFF_NANOS..HANDOFF_NANOS
    }

    @Synchronized
    fun clear(session: Any) {
        endedMedia.remove(session)
    }

    private companion object {
        const val HANDOFF_NANOS = 2_000_000_000L
    }
}
