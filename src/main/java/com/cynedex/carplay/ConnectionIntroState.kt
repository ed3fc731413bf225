/*
 * Measures how long a not-ready connection has been waited on, leaving out time spent paused.
 * update takes each readiness, enabled and resumed sample, pause records leaving the foreground,
 * and waitedMs reads the result.
 */
package com.cynedex.carplay

class ConnectionIntroState {
    var connected: Boolean? = null
        private set
    var foreground = false
        private set
    var enabled = true
        private set
    private var pausedAt: Long? = null
    var waitingSince = 0L
        private set

    fun update(ready: Boolean, enabled: Boolean, resumed: Boolean, now: Long): Boolean {
        val changed = connected != ready || (!ready && this.enabled != enabled)
        if (changed) {
            if (!ready) waitingSince = now
            pausedAt = if (!ready && !resumed) now else null
        } else if (!ready) {
            if (foreground && !resumed) pausedAt = now
            if (resumed && !foreground) pausedAt?.let {
                // This shifts the wait start forward by the paused gap. For example, waitingSince
                // 1000, paused at 3000 and resumed at 5000 gives 3000, so waitedMs at 6000 returns
                // 3000.
                waitingSince += (now - it).coerceAtLeast(0)
            }.also { pausedAt = null }
        }
        connected = ready
        this.enabled = enabled
        foreground = resumed
        return changed
    }

    fun pause(now: Long) {
        if (foreground && connected == false) pausedAt = now
        foreground = false
    }

    fun waitedMs(now: Long) = ((pausedAt ?: now) - waitingSince).coerceAtLeast(0)
}
