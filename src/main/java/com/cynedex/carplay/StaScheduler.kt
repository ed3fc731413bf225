/*
 * Runs a task after a delay in milliseconds, or cancels it.
 */
package com.cynedex.carplay

internal interface StaScheduler {
    fun schedule(task: Runnable, delayMillis: Long)
    fun cancel(task: Runnable)
}
