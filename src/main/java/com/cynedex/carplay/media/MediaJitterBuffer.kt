package com.cynedex.carplay.media

internal class MediaJitterBuffer(mediaMillis: Int) {
    @Volatile
    var targetMillis: Int = MediaAudioBuffer.sanitize(mediaMillis)
        private set
    private var largestGapMillis = 0L

    @Synchronized
    fun observeGap(millis: Long) {
        // Gaps of zero, negative or over 1500 ms never count toward the learned size.
        if (millis !in 1L..1500L) return
        largestGapMillis = maxOf(largestGapMillis, millis)
    }

    @Synchronized
    fun rebuffer() {
        // Grow by a fixed step, or to the largest observed gap plus a margin, capped at MAX_MILLIS.
        val learned = largestGapMillis.toInt()
        // With a target of 200 and a largest gap of 400, this gives max(350, 500) = 500.
        targetMillis = maxOf(targetMillis + 150, learned + 100).coerceAtMost(MAX_MILLIS)
    }

    companion object {
        const val MAX_MILLIS = 1000
    }
}
