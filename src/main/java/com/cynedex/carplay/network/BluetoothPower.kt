/*
 * Switches the Bluetooth adapter on at startup and can block until it is on. Every enableIfOff
 * call, including those made from the awaitEnabled polling loop, goes through one shared
 * BluetoothEnableGate, so at most one enable request is made per interval. awaitEnabled checks the
 * adapter state every 100 ms for up to 15 s. It throws IOException on refusal, an unknown state,
 * timeout, interruption or cancellation.
 */
package com.cynedex.carplay.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException

internal object BluetoothPower {
    private val gate = BluetoothEnableGate()

    /**
     * Returns true while the adapter is on or turning on, or when a request was accepted or made
     * recently; a missing adapter or any thrown error gives false.
     */
    fun enableIfOff(context: Context): Boolean {
        return try {
            val appContext = context.applicationContext
            val adapter = appContext.getSystemService(BluetoothManager::class.java)
                ?.adapter ?: return false
            gate.enableIfOff(
                state = { adapter.state },
                now = SystemClock.elapsedRealtime(),
                enable = {
                    val accepted = adapter.enable()
                    Log.i(Tag, "Startup Bluetooth enable requested: accepted=$accepted")
                    accepted
                },
            )
        } catch (error: Throwable) {
            Log.w(Tag, "Could not enable Bluetooth at startup", error)
            false
        }
    }

    @Throws(IOException::class)
    fun awaitEnabled(context: Context, cancelled: () -> Boolean) {
        val appContext = context.applicationContext
        val adapter = appContext.getSystemService(BluetoothManager::class.java)
            ?.adapter ?: throw IOException("Bluetooth adapter is unavailable")
        val deadline = SystemClock.elapsedRealtime() + AutomaticActivationTimeoutMillis
        while (!cancelled()) {
            when (adapter.state) {
                BluetoothAdapter.STATE_ON -> return
                // A false from the gate ends the wait with an error instead of polling again.
                BluetoothAdapter.STATE_OFF -> if (!enableIfOff(context)) {
                    throw IOException(
                        "\u84dd\u7259\u672a\u5f00\u542f\uff0c\u7cfb\u7edf\u672a\u63a5\u53d7\u81ea\u52a8\u5f00\u542f\u8bf7\u6c42\uff0c" +
                            "\u8bf7\u5728\u8f66\u673a\u8bbe\u7f6e\u4e2d\u5f00\u542f\u84dd\u7259",
                    )
                }
                // Transitional states keep polling until the deadline.
                BluetoothAdapter.STATE_TURNING_ON,
                BluetoothAdapter.STATE_TURNING_OFF,
                -> Unit
                else -> throw IOException(
                    "\u65e0\u6cd5\u8bfb\u53d6\u84dd\u7259\u72b6\u6001\uff0c\u8bf7\u5728\u8f66\u673a\u8bbe\u7f6e\u4e2d\u68c0\u67e5\u84dd\u7259",
                )
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw IOException("\u7b49\u5f85\u8f66\u673a\u84dd\u7259\u5f00\u542f\u8d85\u65f6")
            }
            try {
                Thread.sleep(StateCheckIntervalMillis)
            } catch (error: InterruptedException) {
                // Restores the interrupt flag before turning the interruption into an IOException
                // for the caller.
                Thread.currentThread().interrupt()
                throw IOException("\u7b49\u5f85\u84dd\u7259\u5f00\u542f\u5df2\u53d6\u6d88", error)
            }
        }
        // Reached only when cancelled() returns true before the adapter reaches STATE_ON.
        throw IOException("Wireless Bluetooth connection was cancelled")
    }

    private const val Tag = "carplay-bluetooth"
    private const val AutomaticActivationTimeoutMillis = 15_000L
    private const val StateCheckIntervalMillis = 100L
}
