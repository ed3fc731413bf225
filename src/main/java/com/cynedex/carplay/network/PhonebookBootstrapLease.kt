/*
 * Lowers a paired device's priority on one Bluetooth profile for the life of a lease, then puts it
 * back. acquire obtains a profile proxy through requestProxy. reserve, under the shared gate lock,
 * first restores any leftover record, durably saves token, address and original priority, arms a
 * restore alarm, and only then sets the priority to 0. close, the alarm-driven restorePending and
 * reserve's cancel path all end in restoreWithProxy, which acts only while the stored token still
 * matches. activeToken marks the token owned by a live lease, so stale-record recovery skips it.
 */
package com.cynedex.carplay.network

import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Temporarily lowers a paired device's connection priority on one Bluetooth
 * profile. The original priority is persisted together with a token before it
 * is changed, and a scheduled alarm restores it if the lease is never closed.
 */
class PhonebookBootstrapLease private constructor(
    private val context: Context,
    private val adapter: BluetoothAdapter,
    private val proxy: BluetoothProfile,
    private val device: BluetoothDevice,
    private val token: String?,
    private val held: Boolean,
    private val trace: (String) -> Unit
) : Closeable {
    /**
     * Set once under gate; stops a second restore and proxy release.
     */
    private var closed = false

    /**
     * Re-reads the priority on every access, so it turns false if the priority is changed
     * elsewhere.
     */
    val yielded: Boolean get() = !closed && held && priority(proxy, device) == 0

    override fun close() {
        synchronized(gate) {
            if (closed) return
            closed = true
            // A null token means the priority was already 0 and nothing was written, so only the
            // proxy is released.
            token?.let {
                // Dropping ownership first lets a later reserve treat any remaining record as
                // stale.
                if (activeToken == it) activeToken = null
                restoreWithProxy(context, adapter, proxy, it, trace)
            }
            runCatching { adapter.closeProfileProxy(PROFILE, proxy) }
        }
    }

    companion object {
        private const val PROFILE = 17
        private const val PREFS = "rfcomm-phonebook-lease"
        private val gate = Any()
        /**
         * In-memory only and guarded by gate, so after a process restart any stored token counts
         * as stale.
         */
        private var activeToken: String? = null

        fun acquire(
            context: Context,
            adapter: BluetoothAdapter,
            device: BluetoothDevice,
            cancelled: () -> Boolean,
            trace: (String) -> Unit
        ): PhonebookBootstrapLease? {
            // Returns null without touching Bluetooth when the stack kind is STANDARD or the
            // caller already cancelled.
            if (InstalledRfcommStack.kind == VendorRfcommStack.STANDARD || cancelled()) return null
            val localProxy = requestProxy(context, adapter, cancelled = cancelled)
            if (localProxy == null) {
                trace("wireless RFCOMM phonebook yield unavailable: profile proxy")
                return null
            }
            return reserve(context, adapter, device, localProxy, cancelled, trace)
        }

        private fun reserve(
            context: Context,
            adapter: BluetoothAdapter,
            device: BluetoothDevice,
            proxy: BluetoothProfile,
            cancelled: () -> Boolean,
            trace: (String) -> Unit
        ): PhonebookBootstrapLease? = synchronized(gate) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Each early exit releases the proxy and returns null, so the proxy either goes to a
            // lease or is closed.
            if (cancelled()) return releaseProxy(adapter, proxy)

            val staleToken = prefs.getString("token", null)
            // A leftover record is restored first; if it belongs to the live lease or could not be
            // cleared, stacking a second change would overwrite the saved original priority.
            if (staleToken != null) {
                if (staleToken == activeToken) return releaseProxy(adapter, proxy)
                restoreWithProxy(context, adapter, proxy, staleToken, trace)
                if (prefs.contains("token")) return releaseProxy(adapter, proxy)
            }
            if (runCatching { proxy.getConnectionState(device) }.getOrDefault(-1) == BluetoothProfile.STATE_CONNECTED) {
                trace("wireless RFCOMM phonebook yield unnecessary: already connected")
                return releaseProxy(adapter, proxy)
            }

            val original = priority(proxy, device)
            if (original == null) {
                trace("wireless RFCOMM phonebook yield unavailable: unreadable priority")
                return releaseProxy(adapter, proxy)
            }
            // Only 0 and 100 are handled; a read of 50, for example, ends with a trace and no
            // change.
            if (original != 0 && original != 100) {
                trace("wireless RFCOMM phonebook yield unavailable: priority=$original")
                return releaseProxy(adapter, proxy)
            }

            // At 0 the lease holds without writing anything, so only 100 needs a token.
            val mutationToken = if (original == 100) UUID.randomUUID().toString() else null
            if (mutationToken != null) {
                // commit, not apply, so the record is on disk before the priority changes and the
                // alarm can undo it after a crash.
                val saved = prefs.edit().putString("token", mutationToken)
                    .putString("address", device.address)
                    .putInt("priority", original)
                    .commit()
                if (!saved) return releaseProxy(adapter, proxy)
                // A failed 30-second fallback alarm wipes the record and gives up rather than risk
                // an unrestored change.
                if (!scheduleRestore(context, 30_000L)) {
                    prefs.edit().clear().commit()
                    return releaseProxy(adapter, proxy)
                }
                activeToken = mutationToken
            }
            // The priority is still 100 here, so restoreWithProxy just clears the record and
            // cancels the alarm.
            if (cancelled()) {
                mutationToken?.let {
                    activeToken = null
                    restoreWithProxy(context, adapter, proxy, it, trace)
                }
                return releaseProxy(adapter, proxy)
            }

            // Already 0 counts as held; otherwise the set must succeed and a read-back confirm 0.
            // A failed set still returns a lease whose token lets close restore.
            val held = original == 0 || setPriority(
                proxy, device, 0
            ) && priority(proxy, device) == 0
            // A connection still in progress is disconnected once the
            // priority has been lowered.
            if (held && runCatching { proxy.getConnectionState(device) }.getOrDefault(-1) ==
                BluetoothProfile.STATE_CONNECTING
            ) {
                runCatching {
                    proxy.javaClass.getMethod("disconnect", BluetoothDevice::class.java)
                        .invoke(proxy, device)
                }
            }
            trace("wireless RFCOMM phonebook yield held=$held originalPriority=$original")
            return PhonebookBootstrapLease(
                context, adapter, proxy, device, mutationToken, held, trace
            )
        }

        private fun releaseProxy(
            adapter: BluetoothAdapter,
            proxy: BluetoothProfile
        ): PhonebookBootstrapLease? {
            runCatching { adapter.closeProfileProxy(PROFILE, proxy) }
            return null
        }

        /** Best-effort wake-up restoration. Returns quietly on any mismatch. */
        fun restorePending(
            context: Context,
            expectedToken: String? = null,
            trace: (String) -> Unit = {}
        ) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pending = prefs.getString("token", null) ?: return
            // A broadcast with a different token is ignored; with no expected token any pending
            // record is handled.
            if (expectedToken != null && pending != expectedToken) return
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
            // With Bluetooth off no proxy is requested, so the record stays and only the alarm is
            // re-armed.
            val proxy = if (runCatching { adapter.isEnabled }.getOrDefault(false)) {
                requestProxy(context, adapter, cancelled = { false })
            } else null
            synchronized(gate) {
                if (activeToken == pending) activeToken = null
                proxy?.let {
                    restoreWithProxy(context, adapter, it, pending, trace)
                    runCatching { adapter.closeProfileProxy(PROFILE, it) }
                }
                // Re-arm the restore alarm while the durable marker remains.
                if (prefs.getString("token", null) == pending) {
                    // Retries every 300,000 ms (5 minutes) until a restore clears the record.
                    scheduleRestore(context, 300_000L)
                }
            }
        }

        private fun restoreWithProxy(
            context: Context,
            adapter: BluetoothAdapter,
            proxy: BluetoothProfile,
            token: String,
            trace: (String) -> Unit
        ) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Whichever caller clears the record first wins; later callers with the same token
            // return here.
            if (prefs.getString("token", null) != token) return
            val address = prefs.getString("address", null) ?: return
            val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return
            // An unreadable or negative priority leaves the record for a later retry.
            val current = priority(proxy, device)?.takeIf { it >= 0 } ?: return
            val original = prefs.getInt("priority", 100)
            // Only a priority still at 0 is set back; any other value means it was changed
            // elsewhere, so the record is just dropped. A missing stored priority defaults to 100.
            val restored = if (current == 0) {
                setPriority(proxy, device, original) &&
                    priority(proxy, device) == original
            } else {
                true
            }
            if (restored && prefs.edit().clear().commit()) {
                // PendingIntent matching ignores extras, so the alarm is cancelled even though the
                // token was just cleared.
                context.getSystemService(AlarmManager::class.java)?.cancel(restoreIntent(context))
            }
            trace("wireless RFCOMM phonebook priority restore completed=$restored")
        }

        /**
         * Reflective call; null when the method is missing, throws or returns no Int.
         */
        private fun priority(proxy: BluetoothProfile, device: BluetoothDevice): Int? =
            runCatching {
                proxy.javaClass.getMethod("getPriority", BluetoothDevice::class.java)
                    .invoke(proxy, device) as? Int
            }.getOrNull()

        private fun setPriority(
            proxy: BluetoothProfile,
            device: BluetoothDevice,
            priority: Int
        ): Boolean = runCatching {
            proxy.javaClass.getMethod(
                "setPriority", BluetoothDevice::class.java,
                Integer.TYPE
            ).invoke(proxy, device, priority) == true
        }.getOrDefault(false)

        /**
         * Blocks the calling thread for up to about 750 ms, polling every 50 ms.
         */
        internal fun requestProxy(
            context: Context,
            adapter: BluetoothAdapter,
            profileId: Int = PROFILE,
            cancelled: () -> Boolean
        ): BluetoothProfile? {
            val latch = CountDownLatch(1)
            val lock = Any()
            var proxy: BluetoothProfile? = null
            var expired = false
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, service: BluetoothProfile) {
                    synchronized(lock) {
                        // A proxy arriving after the wait ended has no taker, so it is closed at
                        // once.
                        if (expired) runCatching {
                            adapter.closeProfileProxy(profileId, service)
                        } else {
                            proxy = service
                        }
                        latch.countDown()
                    }
                }
                // A disconnect also ends the wait, leaving proxy null.
                override fun onServiceDisconnected(profile: Int) { latch.countDown() }
            }
            if (!runCatching {
                    @Suppress("DEPRECATION")
                    adapter.getProfileProxy(context, listener, profileId)
                }.getOrDefault(false)
            ) return null
            val deadline = SystemClock.elapsedRealtime() + 750
            try {
                while (!latch.await(50, TimeUnit.MILLISECONDS) &&
                    !cancelled() && SystemClock.elapsedRealtime() < deadline
                ) Unit
            } catch (_: InterruptedException) {
                // Keeps the interrupt flag set so the check below returns null.
                Thread.currentThread().interrupt()
            }
            return synchronized(lock) {
                // Setting expired under lock settles the race with a late callback: a proxy set
                // before this point is returned or closed here, otherwise the callback closes it.
                expired = true
                if (cancelled() || Thread.currentThread().isInterrupted) {
                    proxy?.let { runCatching { adapter.closeProfileProxy(profileId, it) } }
                    null
                } else {
                    proxy
                }
            }
        }

        /**
         * A fixed request code with FLAG_UPDATE_CURRENT keeps one alarm intent whose token extra
         * is refreshed from preferences on each call.
         */
        private fun restoreIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            1_701,
            Intent(context, PhonebookPriorityRestoreReceiver::class.java)
                .putExtra("lease_token", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("token", null)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        private fun scheduleRestore(context: Context, delayMs: Long): Boolean = runCatching {
            // ELAPSED_REALTIME does not wake the device, so the restore may run late; a missing
            // AlarmManager or a thrown error yields false.
            context.getSystemService(AlarmManager::class.java)?.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delayMs,
                restoreIntent(context)
            ) ?: return false
            true
        }.getOrDefault(false)
    }
}
