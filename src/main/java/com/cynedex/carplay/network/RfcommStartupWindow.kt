package com.cynedex.carplay.network

/**
 * How long a vendor RFCOMM stack still needs before an RFCOMM connect may start: after a cold start
 * (the phone's profiles were not up yet) a grace period, after every profile or radio change a
 * settle period, and while profiles are still changing state at least one more poll; never longer
 * than [LIMIT_MILLIS] from [startedAt].
 */
class RfcommStartupWindow(private val startedAt: Long, private val coldStart: Boolean) {
    fun remaining(now: Long, settling: Boolean, changedAt: Long?): Long {
        val limit = startedAt + LIMIT_MILLIS - now
        if (limit <= 0) return 0
        val grace = if (coldStart) startedAt + COLD_START_MILLIS else now
        val settled = changedAt?.plus(SETTLE_MILLIS) ?: now
        val wait = maxOf(grace, settled) - now
        return minOf(limit, if (settling) maxOf(wait, POLL_MILLIS) else maxOf(wait, 0))
    }

    private companion object {
        const val COLD_START_MILLIS = 6_000L
        const val SETTLE_MILLIS = 2_000L
        const val POLL_MILLIS = 100L
        const val LIMIT_MILLIS = 15_000L
    }
}
