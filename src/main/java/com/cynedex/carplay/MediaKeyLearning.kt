package com.cynedex.carplay

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Hands the next captured key code to a one-shot receiver on the main thread. */
object MediaKeyLearning {
    private val main = Handler(Looper.getMainLooper())
    private var receiver: ((Int) -> Unit)? = null
    private var lastCode = -1
    private var lastAt = 0L

    @Synchronized
    fun begin(onCode: (Int) -> Unit) {
        receiver = onCode
    }

    @Synchronized
    fun finish() {
        receiver = null
    }

    @Synchronized
    fun capture(keyCode: Int): Boolean {
        receiver?.let {
            // Cleared before posting, so only the first captured key reaches the receiver.
            receiver = null
            lastCode = keyCode
            lastAt = SystemClock.elapsedRealtime()
            main.post { it(keyCode) }
            return true
        }
        // With no receiver, the same key within 800 ms of a capture still counts as captured.
        return keyCode == lastCode && SystemClock.elapsedRealtime() - lastAt < 800
    }

    /** True if the same key was captured less than 800 ms ago. */
    @Synchronized
    fun recentlyCaptured(keyCode: Int): Boolean =
        keyCode == lastCode && SystemClock.elapsedRealtime() - lastAt < 800
}
