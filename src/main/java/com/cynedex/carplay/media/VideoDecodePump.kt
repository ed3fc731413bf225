package com.cynedex.carplay.media

/**
 * Holds at most one pending video input and hands it to the [Port] on each tick,
 * draining output before and after the attempt.
 */
class VideoDecodePump(private val port: Port) {
    private data class Input(val bytes: ByteArray, val ptsUs: Long)

    private var pending: Input? = null

    interface Port {
        /** Drains available decoder output. */
        fun drain()
        /** False means the input was not accepted and stays pending. */
        fun queue(bytes: ByteArray, presentationTimeUs: Long): Boolean
    }

    fun submit(bytes: ByteArray, presentationTimeUs: Long) {
        // Submitting while an input is still pending throws IllegalStateException; callers should
        // check hasPending first.
        check(pending == null)
        pending = Input(bytes, presentationTimeUs)
    }

    fun tick() {
        // Draining first can free an input slot, so the queue attempt is more likely to succeed.
        port.drain()
        pending?.let { input ->
            if (port.queue(input.bytes, input.ptsUs)) pending = null
        }
        port.drain()
    }

    val hasPending: Boolean get() = pending != null
}
