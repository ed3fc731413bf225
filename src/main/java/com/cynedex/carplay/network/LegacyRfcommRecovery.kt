/*
 * Resets the Bluetooth adapter at most once per cooldown window, only on the GOC_LEGACY RFCOMM
 * stack and only while the caller still needs recovery and the radio looks idle. recover holds one
 * lock for the whole attempt. It obtains a headset-client proxy through PhonebookBootstrapLease
 * and checks idleness with isRadioIdle. It then passes an RfcommRecoveryRadio wrapper to
 * RfcommRadioRecovery.run, which decides the outcome. The cooldown stamp in lastResetAt is shared
 * across calls and is written only when a disable is accepted.
 */
package com.cynedex.carplay.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.os.SystemClock

object LegacyRfcommRecovery {
    private val lock = Any()
    /**
     * Null until the first accepted disable, so the first attempt is never blocked by the
     * cooldown.
     */
    private var lastResetAt: Long? = null

    fun recover(
        context: Context,
        address: String?,
        stillNeeded: () -> Boolean,
        trace: (String) -> Unit,
    ): Boolean {
        // Other stacks or a null address return false before the lock is taken.
        if (InstalledRfcommStack.kind != VendorRfcommStack.GOC_LEGACY || address == null) return false
        synchronized(lock) {
            // Checked again once the lock is held, since a previous holder may have finished
            // recovery meanwhile.
            if (!stillNeeded()) return false
            val now = SystemClock.elapsedRealtime()
            // Example: a disable accepted at 10_000 ms blocks a call at 100_000 ms (90_000 <
            // 120_000), while a call at 130_000 ms proceeds.
            if (lastResetAt?.let { now - it < COOLDOWN_MS } == true) {
                trace("wireless RFCOMM legacy recovery skipped: cooldown")
                return false
            }
            val manager = context.getSystemService(BluetoothManager::class.java) ?: return false
            val adapter = manager.adapter ?: return false
            val audio = context.getSystemService(AudioManager::class.java) ?: return false
            // An address the adapter rejects throws, and that becomes false instead of an
            // exception.
            val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return false
            // The lambda lets the proxy request give up once recovery is no longer needed. A null
            // proxy means call state cannot be read, so nothing is reset.
            val proxy = PhonebookBootstrapLease.requestProxy(context, adapter, HEADSET_CLIENT) {
                !stillNeeded()
            } ?: run {
                trace("wireless RFCOMM legacy recovery skipped: HFP call state unavailable")
                return false
            }
            try {
                if (!isRadioIdle(audio, proxy, device, adapter, manager, address) || !stillNeeded()) {
                    trace("wireless RFCOMM legacy recovery skipped: call, another device, unknown state or stale owner")
                    return false
                }
                val radio = object : RfcommRecoveryRadio {
                    override fun state(): Int = runCatching { adapter.state }.getOrDefault(-1)
                    // Re-checks need and idleness right before turning the radio off, so a call or
                    // another device appearing after the first check still stops the reset.
                    override fun disable(): Boolean {
                        if (!stillNeeded() ||
                            !isRadioIdle(audio, proxy, device, adapter, manager, address)
                        ) return false
                        val accepted = adapter.disable()
                        // Only an accepted disable starts the cooldown; enable is passed through
                        // unconditionally.
                        if (accepted) lastResetAt = SystemClock.elapsedRealtime()
                        return accepted
                    }
                    override fun enable(): Boolean = adapter.enable()
                }
                trace("wireless RFCOMM legacy recovery: resetting Bluetooth once after bootstrap timeout")
                // Exceptions from run, such as an interrupted sleep, are caught so they are traced
                // as error:<class> and count as failure.
                val result = runCatching {
                    RfcommRadioRecovery.run(radio, stillNeeded, SystemClock::elapsedRealtime) { Thread.sleep(it) }
                }
                trace("wireless RFCOMM legacy recovery result=${result.exceptionOrNull()?.let { "error:${it.javaClass.simpleName}" } ?: result.getOrNull()}")
                // Only the "restored" outcome is success; any other string or an exception returns
                // false.
                return result.getOrNull() == "restored"
            } finally {
                // Runs on every exit after the proxy was obtained, including the early skip; close
                // errors are ignored.
                runCatching { adapter.closeProfileProxy(HEADSET_CLIENT, proxy) }
            }
        }
    }

    /**
     * True only in these cases: normal audio mode with SCO off; the headset client reports an
     * empty call list; the target is the single bonded device and is connected; no other device
     * holds a GATT connection. Any reflection or API exception gives false.
     */
    private fun isRadioIdle(
        audio: AudioManager,
        proxy: BluetoothProfile,
        device: BluetoothDevice,
        adapter: BluetoothAdapter,
        manager: BluetoothManager,
        address: String,
    ): Boolean = runCatching {
        if (audio.mode != AudioManager.MODE_NORMAL || audio.isBluetoothScoOn) return false
        // getCurrentCalls is a hidden HFP client API, so it is reached through reflection.
        val calls = proxy.javaClass
            .getMethod("getCurrentCalls", BluetoothDevice::class.java)
            .invoke(proxy, device) as? List<*> ?: return false
        calls.isEmpty() && adapter.bondedDevices.size == 1 &&
            adapter.bondedDevices.contains(device) &&
            device.javaClass.getMethod("isConnected").invoke(device) == true &&
            listOf(BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER).all { profile ->
                val devices = manager.getConnectedDevices(profile)
                // Addresses are compared case-insensitively.
                devices.isEmpty() || devices.all { it.address.equals(address, ignoreCase = true) }
            } &&
            adapter.bondedDevices.all { bonded ->
                bonded.address.equals(address, ignoreCase = true) ||
                    bonded.javaClass.getMethod("isConnected").invoke(bonded) == false
            }
    }.getOrDefault(false)

    /**
     * Two minutes between accepted resets.
     */
    private const val COOLDOWN_MS = 120_000L

    // Value of the hidden BluetoothProfile.HEADSET_CLIENT.
    private const val HEADSET_CLIENT = 16
}
