package com.cynedex.carplay.media

/**
 * Tracks whether a single decoder output keeps accepting input without
 * producing output.
 */
internal class VideoOutputStall {
    private var output: Long = 0
    private var inputs = 0
    private var firstInputNs = 0L
    private var lastInputNs = 0L

    var reported: Boolean = false

    /**
     * Only clears the count; recordInput restamps firstInputNs on the next input.
     */
    fun reset() {
        inputs = 0
        reported = false
    }

    fun recordInput(output: Long) {
        val now = System.nanoTime()
        // A different output or a long enough gap in input starts a new episode.
        if (this.output != output || now - lastInputNs >= INPUT_GAP_NS) reset()
        if (inputs == 0) firstInputNs = now
        this.output = output
        lastInputNs = now
        inputs++
    }

    /**
     * Stalled means the same output took at least 8 inputs spanning 3 s or more, the latest under
     * 1.5 s ago; for example, 9 inputs from 0 to 3.2 s, checked at 4 s.
     */
    fun isStalled(output: Long): Boolean =
        this.output == output &&
            inputs >= 8 &&
            lastInputNs - firstInputNs >= 3_000_000_000L &&
            System.nanoTime() - lastInputNs < INPUT_GAP_NS

    private companion object {
        const val INPUT_GAP_NS = 1_500_000_000L
    }
}
