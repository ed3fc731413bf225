package com.cynedex.carplay.network

import android.bluetooth.BluetoothAdapter

/** One Bluetooth radio reset: off, then on again, each awaited on the given clock. */
object RfcommRadioRecovery {
    private const val STATE_TIMEOUT_MILLIS = 10_000L
    private const val POLL_MILLIS = 100L

    /**
     * Returns "restored" once the radio is back on. A radio that was asked to go off is always
     * asked to come back, whatever [stillNeeded] says by then.
     */
    fun run(
        radio: RfcommRecoveryRadio,
        stillNeeded: () -> Boolean,
        clock: () -> Long,
        sleep: (Long) -> Unit,
    ): String {
        if (!stillNeeded()) return "stale"
        if (!radio.disable()) return "disable-refused"
        val off = await(radio, BluetoothAdapter.STATE_OFF, clock, sleep)
        val enabled = radio.enable()
        val on = enabled && await(radio, BluetoothAdapter.STATE_ON, clock, sleep)
        return when {
            !off -> "off-timeout"
            !enabled -> "enable-refused"
            !on -> "on-timeout"
            else -> "restored"
        }
    }

    private fun await(radio: RfcommRecoveryRadio, state: Int, clock: () -> Long, sleep: (Long) -> Unit): Boolean {
        val deadline = clock() + STATE_TIMEOUT_MILLIS
        while (clock() < deadline) {
            if (radio.state() == state) return true
            sleep(POLL_MILLIS)
        }
        return radio.state() == state
    }
}
