/*
 * Calls onTimeout once if tcpAccepted is not reported within timeoutMillis after startSessionSent.
 * startSessionSent arms a single timer through schedule, whose returned function cancels it.
 * tcpAccepted and close cancel that timer, and expiry closes the watchdog so nothing fires again.
 * Every state change happens under the instance monitor.
 */
package com.cynedex.carplay.orchestration

import java.io.Closeable

class FirstAirPlayTcpWatchdog(
    private val schedule: (delayMs: Long, action: () -> Unit) -> (() -> Unit),
    private val onTimeout: () -> Unit,
    private val timeoutMillis: Long = 20_000L,
) : Closeable {
    private var accepted = false
    private var started = false
    private var cancel: (() -> Unit)? = null
    private var closed = false

    @Synchronized
    fun startSessionSent() {
        // Arms the timer at most once; once it is accepted or closed, the watchdog never arms.
        if (closed || accepted || started) return
        started = true
        cancel = schedule(timeoutMillis) { expire() }
    }

    @Synchronized
    fun tcpAccepted() {
        if (closed) return
        accepted = true
        cancel?.invoke()
        cancel = null
    }

    private fun expire() {
        synchronized(this) {
            if (closed || accepted || !started) return
            closed = true
            cancel = null
        }
        // onTimeout runs after the synchronized block ends, so the callback does not hold the
        // watchdog's monitor.
        onTimeout()
    }

    @Synchronized
    override fun close() {
        closed = true
        cancel?.invoke()
        cancel = null
    }
}
