package com.cynedex.carplay.media

class AudioRtpOrder {
    private var last: Long? = null

    // Accepts a 32-bit timestamp only if it moves forward by less than half the
    // 32-bit range from the last accepted one, allowing for wraparound.
    fun accept(sample: Int): Boolean = synchronized(this) {
        // The mask reads the Int as unsigned, so -1 becomes 0xffffffff.
        val current = sample.toLong() and 0xffffffffL
        val previous = last
        if (previous != null) {
            val delta = (current - previous) and 0xffffffffL
            // Repeats are rejected; after 0xfffffff0, 0x10 gives delta 0x20 and is accepted.
            if (delta == 0L || delta >= 0x80000000L) return@synchronized false
        }
        last = current
        true
    }
}
