/*
 * Adapts StaScheduler to an Android Handler; scheduling removes any pending run of the same
 * Runnable, so repeated calls keep only the latest delay.
 */
package com.cynedex.carplay

import android.os.Handler

internal class HandlerStaScheduler(private val handler: Handler) : StaScheduler {
    override fun schedule(task: Runnable, delayMillis: Long) {
        handler.removeCallbacks(task)
        handler.postDelayed(task, delayMillis)
    }

    override fun cancel(task: Runnable) {
        handler.removeCallbacks(task)
    }
}
