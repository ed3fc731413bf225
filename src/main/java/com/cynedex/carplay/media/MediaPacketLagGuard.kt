/*
 * Measures how much media time is queued, from the wrapped timestamp gap between the newest sample
 * and the queue head, and drops the oldest packets when a backlog persists. recover keeps state
 * across calls: the span must stay above 1.5 s for a 1.5 s grace period before recovery starts.
 * Recovery then trims to 0.5 s per call, and it ends once the span falls to 0.2 s.
 */
package com.cynedex.carplay.media

import java.util.concurrent.LinkedBlockingQueue

internal class MediaPacketLagGuard(private val clockRate: Int) {
    private var congestionSinceNs = 0L
    private var recovering = false

    fun <T> pendingFrames(
        queue: LinkedBlockingQueue<T>,
        newestSample: Int,
        timestampOf: (T) -> Int,
    ): Long {
        if (clockRate <= 0) return 0
        val oldest = queue.peek() ?: return 0
        // Timestamps are unsigned 32-bit and may wrap around.
        val pending = (newestSample.toLong() - timestampOf(oldest)).and(0xFFFF_FFFFL)
        // A head timestamp just ahead of newest wraps to nearly 2^32, beyond 16 s of ticks, so it
        // reads as zero.
        return if (pending <= clockRate.toLong() * MAX_VALID_SPAN_SECONDS) pending else 0
    }

    fun <T> recover(
        queue: LinkedBlockingQueue<T>,
        newestSample: Int,
        timestampOf: (T) -> Int,
        nowNs: Long,
    ): Int {
        val pendingSpan = {
            pendingFrames(queue, newestSample, timestampOf) * 1_000_000_000L / clockRate.coerceAtLeast(1)
        }
        val span = pendingSpan()
        if (!recovering) {
            if (span <= CONGESTION_THRESHOLD_NS) {
                congestionSinceNs = 0
                return 0
            }
            if (congestionSinceNs == 0L) {
                congestionSinceNs = nowNs
                return 0
            }
            if (nowNs - congestionSinceNs < CONGESTION_GRACE_NS) return 0
            recovering = true
        }
        if (span <= RECOVERY_END_NS) {
            recovering = false
            congestionSinceNs = 0
            return 0
        }

        var dropped = 0
        // The span is recomputed after each poll. For example, at 48000 Hz with 2 s queued,
        // dropping stops once 0.5 s (24000 ticks) remain.
        while (queue.isNotEmpty() && pendingSpan() > RECOVERY_TARGET_NS && queue.poll() != null) {
            dropped++
        }
        return dropped
    }

    companion object {
        const val MAX_VALID_SPAN_SECONDS = 16
        const val CONGESTION_THRESHOLD_NS = 1_500_000_000L
        const val CONGESTION_GRACE_NS = 1_500_000_000L
        const val RECOVERY_TARGET_NS = 500_000_000L
        const val RECOVERY_END_NS = 200_000_000L
    }
}
