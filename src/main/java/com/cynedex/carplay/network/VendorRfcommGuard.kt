/*
 * Delays RFCOMM connection attempts on non-standard vendor stacks until Bluetooth profile states
 * stop changing. A broadcast receiver, registered only for those stacks, records under a shared
 * lock when the radio state last changed and when each device address last had an ACL or profile
 * event. awaitReady polls the three profile states at most every 100 ms, adds its own change time
 * when the polled states differ from the previous pass, and asks an RfcommStartupWindow how long
 * to keep waiting. close stops the receiver and makes a running awaitReady throw on its next pass.
 */
package com.cynedex.carplay.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException

/**
 * Watches adapter, ACL and profile connection broadcasts so that, on vendor
 * RFCOMM stacks, [awaitReady] can hold off until the Bluetooth profiles have
 * settled before an RFCOMM connection is attempted.
 */
class VendorRfcommGuard(private val context: Context) : Closeable {

    /**
     * Fixed at construction; STANDARD means no receiver is registered and awaitReady returns at
     * once.
     */
    val kind: VendorRfcommStack = InstalledRfcommStack.kind

    /**
     * Guards closed, registered, radioChangedAt and changed, which the receiver writes on its
     * thread and awaitReady reads on the caller's.
     */
    private val lock = Any()
    /**
     * Device address to elapsedRealtime of its latest ACL or profile broadcast; entries are
     * overwritten, never removed.
     */
    private val changed = mutableMapOf<String, Long>()

    private var closed = false
    /**
     * Stays false if registerReceiver throws; awaitReady then still runs, seeing changes only
     * through its own polling.
     */
    private var registered = false
    /**
     * Null until an adapter state broadcast arrives; once set it counts for every device.
     */
    private var radioChangedAt: Long? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            synchronized(lock) {
                // Broadcasts delivered after close are dropped.
                if (closed) return
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    radioChangedAt = SystemClock.elapsedRealtime()
                } else {
                    // Intents without a device extra leave the map unchanged.
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    device?.address?.let { changed[it] = SystemClock.elapsedRealtime() }
                }
            }
        }
    }

    init {
        if (kind != VendorRfcommStack.STANDARD) {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                PROFILE_ACTIONS.forEach(::addAction)
            }
            registered = runCatching { context.registerReceiver(receiver, filter) }.isSuccess
        }
    }

    @Throws(IOException::class)
    fun awaitReady(
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        phonebookYielded: Boolean,
        cancelled: () -> Boolean,
        trace: (String) -> Unit,
    ) {
        if (kind == VendorRfcommStack.STANDARD) return
        val started = SystemClock.elapsedRealtime()
        var previous: List<Int>? = null
        var window: RfcommStartupWindow? = null
        var profilesChangedAt: Long? = null
        var reported = false
        var coldStart = false
        var selected: Boolean? = null

        // Each pass rechecks cancellation and close; either one ends the loop with the IOException
        // below it.
        while (!cancelled() && !synchronized(lock) { closed }) {
            val now = SystemClock.elapsedRealtime()
            // A profile whose state query throws reads as -1, which counts neither as connected
            // nor as settling.
            val states = PROFILE_IDS.map { profile ->
                runCatching { adapter.getProfileConnectionState(profile) }.getOrDefault(-1)
            }
            // Runs only on the first pass, so coldStart and the window are fixed from the first
            // snapshot.
            if (window == null) {
                selected = runCatching {
                    // Calls isConnected by reflection; a missing method, a failure or a
                    // non-Boolean result leaves selected null, which counts as not settled.
                    device.javaClass.getMethod("isConnected").invoke(device) as? Boolean
                }.getOrNull()
                // Example: device connected, headset client connected and phonebook disconnected
                // is settled only when phonebookYielded is true; otherwise coldStart becomes true.
                val settled = selected == true &&
                    states[IDX_HEADSET_CLIENT] == BluetoothProfile.STATE_CONNECTED &&
                    (phonebookYielded || states[IDX_PHONEBOOK] == BluetoothProfile.STATE_CONNECTED)
                coldStart = !settled
                window = RfcommStartupWindow(started, coldStart)
            }
            // A change is noticed by comparing with the previous pass even when no broadcast
            // arrives; the first pass cannot set it.
            if (previous != null && previous != states) profilesChangedAt = now

            val changedAt = synchronized(lock) {
                // The newest of the device's broadcast time, the radio time and the polled change
                // time, or null when none exists.
                listOfNotNull(changed[device.address], radioChangedAt, profilesChangedAt)
                    .maxOrNull()
            }
            // Settling while the adapter is not on or any profile is mid-transition.
            val settling = adapter.state != BluetoothAdapter.STATE_ON ||
                states.any { it == BluetoothProfile.STATE_CONNECTING ||
                    it == BluetoothProfile.STATE_DISCONNECTING }
            val waitMillis = window.remaining(now, settling, changedAt)

            // A zero wait is the only normal exit; cancellation, close and interrupt all throw.
            if (waitMillis == 0L) {
                trace(
                    "wireless RFCOMM vendor=$kind startupReady " +
                        "waitedMs=${now - started} profiles=$states " +
                        "coldStart=$coldStart selectedAcl=$selected " +
                        "phonebookYielded=$phonebookYielded",
                )
                return
            }
            // Logged once per call, on the first pass that has to wait.
            if (!reported) {
                trace(
                    "wireless RFCOMM vendor=$kind waiting for OEM profile bootstrap " +
                        "profiles=$states coldStart=$coldStart selectedAcl=$selected " +
                        "phonebookYielded=$phonebookYielded",
                )
                reported = true
            }
            previous = states
            try {
                // Capped at 100 ms so cancellation, close and state changes are rechecked often.
                Thread.sleep(minOf(100L, waitMillis))
            } catch (cause: InterruptedException) {
                // Restores the interrupt flag before turning the interrupt into an IOException.
                Thread.currentThread().interrupt()
                throw IOException("Wireless Bluetooth connection was cancelled", cause)
            }
        }
        throw IOException("Wireless Bluetooth connection was cancelled")
    }

    /**
     * Only the first call unregisters; a failing unregister is ignored.
     */
    override fun close() = synchronized(lock) {
        if (!closed) {
            closed = true
            if (registered) runCatching { context.unregisterReceiver(receiver) }
            registered = false
        }
    }

    companion object {
        private const val IDX_HEADSET_CLIENT = 0
        /**
         * Indexes into the states list, whose order follows PROFILE_IDS.
         */
        private const val IDX_PHONEBOOK = 2

        // Headset client, A2DP sink and PBAP client profile ids, in the order of PROFILE_ACTIONS.
        private val PROFILE_IDS = listOf(16, 11, 17)

        private val PROFILE_ACTIONS = listOf(
            "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.pbapclient.profile.action.CONNECTION_STATE_CHANGED",
        )
    }
}
