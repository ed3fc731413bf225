package com.cynedex.carplay

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cynedex.carplay.media.CarPlayCallState

/** Waits for one confirmed physical press during an independent-mode prompt. */
object IndependentCallKeyLearning {
    private val main = Handler(Looper.getMainLooper())
    /**
     * begin and finish bump this counter, so a delivery posted in an earlier prompt is dropped.
     */
    private var generation = 0L
    private var receiver: ((IndependentCallKey) -> Unit)? = null
    private var last: IndependentCallKey? = null
    private var lastAt = 0L

    @Synchronized fun begin(callback: (IndependentCallKey) -> Unit) {
        generation++
        receiver = callback
    }

    @Synchronized fun finish() {
        generation++
        receiver = null
    }

    /** True when the same key was captured less than 800 ms ago. */
    @Synchronized fun recentlyCaptured(key: IndependentCallKey?) =
        key != null && key == last && SystemClock.elapsedRealtime() - lastAt < 800

    /**
     * Returns true when the press is consumed, either delivered or repeated within 800 ms. Returns
     * false for null, during a call, or with no receiver.
     */
    @Synchronized fun capture(key: IndependentCallKey?): Boolean {
        if (key == null || CarPlayCallState.callPresent) return false
        if (recentlyCaptured(key)) return true
        val callback = receiver ?: return false
        val token = generation
        // Clearing the receiver here means each begin delivers at most one key.
        receiver = null
        last = key
        lastAt = SystemClock.elapsedRealtime()
        // Deliver only if no begin/finish happened since the capture.
        main.post { if (synchronized(this) { generation == token }) callback(key) }
        return true
    }
}
