/*
 * Reports whether Bluetooth is on or coming on, and calls the supplied enable function only while
 * the adapter is off and no accepted request is under 15 s old.
 */
package com.cynedex.carplay.network

import android.bluetooth.BluetoothAdapter

internal class BluetoothEnableGate {
    /**
     * Time of the last accepted request; Long.MIN_VALUE means none, and seeing STATE_ON clears it.
     */
    private var lastRequestAt = Long.MIN_VALUE

    // Requests enabling at most once per interval while the adapter stays off.
    @Synchronized
    fun enableIfOff(
        state: () -> Int,
        now: Long,
        enable: () -> Boolean,
    ): Boolean = when (state()) {
        BluetoothAdapter.STATE_TURNING_ON -> true
        BluetoothAdapter.STATE_ON -> true.also { lastRequestAt = Long.MIN_VALUE }
        BluetoothAdapter.STATE_OFF -> {
            val previous = lastRequestAt
            when {
                // Example: a request accepted at 1000 and a call at 9000 give true with no second
                // enable call.
                previous != Long.MIN_VALUE && now - previous < RequestIntervalMillis -> true
                state() != BluetoothAdapter.STATE_OFF -> false
                else -> enable().also { if (it) lastRequestAt = now }
            }
        }
        else -> false
    }

    private companion object {
        const val RequestIntervalMillis = 15_000L
    }
}
