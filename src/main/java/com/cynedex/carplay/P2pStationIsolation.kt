/*
 * Disables the WiFi station network that is connected while at least one live binder owner reports
 * its P2P group as active, and re-enables it once no owner remains. Each disabled network id goes
 * into a journal before it is disabled, so a later restore or recover() can re-enable it.
 * acquire() and release() change the owner map under one lock, while a repeating recheck disables
 * any network that has reconnected meanwhile. When the last owner goes, the restore runs at once;
 * if it fails, it is retried every grace period. A generation counter lets a recheck that read
 * WiFi outside the lock drop its result when owners changed in the meantime.
 */
package com.cynedex.carplay

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import java.io.Closeable

private const val TAG = "CarPlay-P2pSta"
private const val PACKAGE = "com.cynedex.carplay"
/**
 * Delay of 30 seconds before a scheduled restore runs, and also the interval between retries of a
 * failed restore.
 */
private const val GRACE_MILLIS = 30L * 1000L
/**
 * Interval of 5 seconds between rechecks while any owner is held.
 */
private const val CHECK_MILLIS = 5L * 1000L

class P2pStationIsolation internal constructor(
    private val wifi: StaWifiControl,
    private val journal: StaIsolationJournal,
    private val scheduler: StaScheduler,
    private val graceMillis: Long = GRACE_MILLIS,
    private val checkMillis: Long = CHECK_MILLIS,
) : Closeable {

    private val lock = Any()
    private val owners = LinkedHashMap<IBinder, Owner>()
    /**
     * The pending restore runnable, or null when none is scheduled; the runnable checks its own
     * identity against this field so one that was replaced does nothing.
     */
    private var restore: Runnable? = null
    private var closed = false
    /**
     * Incremented on every change to owners and on close, so that code reading WiFi outside the
     * lock can tell whether its snapshot is still valid.
     */
    private var generation = 0L

    /**
     * The predicate is replaced when the same token acquires again, and the death recipient is
     * kept so it can be unlinked later.
     */
    private class Owner(
        var current: () -> Boolean,
        val died: IBinder.DeathRecipient,
    )

    @SuppressLint("MissingPermission")
    fun acquire(token: IBinder, current: () -> Boolean): String {
        synchronized(lock) {
            if (closed) return "sta=closed"
            // Only a live token whose group is currently active may become an owner.
            if (!token.isBinderAlive || !runCatching { current() }.getOrDefault(false)) {
                return "sta=inactive-group"
            }
            pruneInvalidOwnersLocked()

            // A new or refreshed owner keeps isolation active, so any pending restore is cancelled
            // before anything else happens.
            cancelRestoreLocked()
            if (!owners.containsKey(token)) {
                lateinit var owner: Owner
                // The owner is captured through lateinit, so onOwnerDied can compare by identity
                // and ignore a stale recipient from an earlier registration of the same token.
                val recipient = IBinder.DeathRecipient { onOwnerDied(token, owner) }
                owner = Owner(current, recipient)
                try {
                    token.linkToDeath(recipient, 0)
                } catch (_: Throwable) {
                    // With no other owner left, nobody else would trigger a restore, so journaled
                    // networks are restored here.
                    if (owners.isEmpty()) restoreOrRetryLocked()
                    return "sta=owner-dead"
                }
                owners[token] = owner
                generation++
                // The owner process may have died right after linkToDeath returned.
                if (!token.isBinderAlive) {
                    owners.remove(token)
                    generation++
                    runCatching { token.unlinkToDeath(recipient, 0) }
                    if (owners.isEmpty()) restoreOrRetryLocked()
                    return "sta=owner-dead"
                }
            } else {
                owners.getValue(token).current = current
                generation++
            }

            return runCatching {
                val netId = wifi.connectedNetworkId()
                // Owners are pruned again after the read, since a predicate may have turned false
                // while connectedNetworkId ran; a negative id means no network is connected.
                if (!pruneInvalidOwnersLocked()) {
                    "sta=inactive-group"
                } else if (netId >= 0) {
                    isolateLocked(netId)
                } else {
                    "sta=idle"
                }
            }.getOrElse { "sta=read-failed ${it.javaClass.simpleName}" }.also {
                // The recheck is scheduled whenever an owner remains, even after a failed read.
                if (owners.isNotEmpty()) scheduler.schedule(recheck, checkMillis)
            }
        }
    }

    fun release(token: IBinder): String = synchronized(lock) {
        val owner = owners.remove(token) ?: return "sta=no-owner"
        generation++
        runCatching { token.unlinkToDeath(owner.died, 0) }
        pruneInvalidOwnersLocked()
        if (owners.isNotEmpty()) return "sta=other-owners"
        scheduler.cancel(recheck)
        scheduleRestoreLocked()
        "sta=restore-pending"
    }

    /**
     * Re-enables networks left in the journal when no owner is active and no restore is pending,
     * for example after the process restarts; if the restore fails, it is scheduled for later.
     */
    fun recover(): String = synchronized(lock) {
        if (closed) return "sta=closed"
        if (pruneInvalidOwnersLocked()) return "sta=active-owner"
        if (restore != null) return "sta=restore-pending"
        if (runCatching { journal.load() }.getOrDefault(emptySet()).isEmpty()) {
            return "sta=clean"
        }
        if (restoreNowLocked()) {
            "sta=recovered"
        } else {
            scheduleRestoreLocked()
            "sta=recovery-pending"
        }
    }

    @SuppressLint("MissingPermission")
    private val recheck: Runnable = Runnable {
        val generationAtCheck: Long
        // The generation is captured under the lock, and the WiFi read happens outside it so other
        // callers are not blocked.
        synchronized(lock) {
            if (closed || !pruneInvalidOwnersLocked()) return@Runnable
            generationAtCheck = generation
        }
        val result = runCatching { wifi.connectedNetworkId() }
        // A read error leaves the current WiFi state as it is.
        result.exceptionOrNull()?.let {
            Log.w(TAG, "STA recheck failed; leaving WiFi untouched", it)
        }
        val netId = result.getOrNull()
        synchronized(lock) {
            // If release or a death changed the owners during the read, the generation differs and
            // the stale id is dropped instead of being disabled.
            if (!closed && generation == generationAtCheck && pruneInvalidOwnersLocked()) {
                if (netId != null && netId >= 0) isolateLocked(netId)
            }
            // Keep checking while an owner remains, even after a failed read.
            if (!closed && owners.isNotEmpty()) {
                scheduler.schedule(recheck, checkMillis)
            }
        }
    }

    private fun hasCurrentOwnerLocked(): Boolean {
        if (owners.isEmpty()) return false
        return owners.any { (token, owner) ->
            token.isBinderAlive && runCatching { owner.current() }.getOrDefault(false)
        }
    }

    /**
     * Removes owners that are dead or whose predicate is false or throws, and returns whether any
     * owner remains; removing the last one starts a restore.
     */
    private fun pruneInvalidOwnersLocked(): Boolean {
        val stale = owners.filter { (token, owner) ->
            !token.isBinderAlive ||
                !runCatching { owner.current() }.getOrDefault(false)
        }
        stale.forEach { (token, owner) ->
            owners.remove(token)
            runCatching { token.unlinkToDeath(owner.died, 0) }
        }
        if (stale.isNotEmpty()) {
            generation++
            if (owners.isEmpty()) restoreOrRetryLocked()
        }
        return owners.isNotEmpty()
    }

    @SuppressLint("MissingPermission")
    private fun isolateLocked(netId: Int): String {
        if (!pruneInvalidOwnersLocked()) return "sta=inactive-group"
        val previous = runCatching { journal.load() }.getOrDefault(emptySet())
        // The id is journaled before the disable call, so a disable that takes effect is always
        // recorded; adding an id already in the set leaves the set unchanged.
        if (!runCatching { journal.save(previous + netId) }.getOrDefault(false)) {
            return "sta=journal-failed netId=$netId"
        }
        // If no owner is current any more, undo the journal write and do nothing.
        if (!hasCurrentOwnerLocked()) {
            runCatching { journal.save(previous) }
            pruneInvalidOwnersLocked()
            return "sta=inactive-group"
        }
        val disabled = runCatching { wifi.disableNetwork(netId) }
        // If the disable call throws, the id stays in the journal, so a later restore will still
        // try to enable it.
        if (disabled.isFailure) return "sta=disable-failed netId=$netId"
        if (!disabled.getOrThrow()) {
            runCatching { journal.save(previous) }
            return "sta=disable-rejected netId=$netId"
        }
        // Skip the disconnect if the group has gone away meanwhile.
        if (!pruneInvalidOwnersLocked()) return "sta=inactive-group"
        runCatching { wifi.disconnect() }
        return "sta=isolated netId=$netId"
    }

    private fun restoreNowLocked(): Boolean {
        val saved = runCatching { journal.load() }.getOrDefault(emptySet())
        if (saved.isEmpty()) return true
        // For example, with a saved set of {3, 7}, if enabling 7 fails, the journal becomes {7}
        // and false makes the caller retry after the grace period.
        val stillDisabled = saved.filterNot { netId ->
            runCatching { wifi.enableNetwork(netId) }.getOrDefault(false)
        }.toSet()
        if (stillDisabled.isNotEmpty()) {
            runCatching { journal.save(stillDisabled) }
            return false
        }
        // If the journal cannot be cleared, this counts as a failure so the restore is retried and
        // reconnect is not called.
        if (!runCatching { journal.save(emptySet()) }.getOrDefault(false)) {
            return false
        }
        // Reconnect only once the journal is cleared.
        runCatching { wifi.reconnect() }
        return true
    }

    private fun scheduleRestoreLocked() {
        cancelRestoreLocked()
        lateinit var runnable: Runnable
        runnable = Runnable {
            synchronized(lock) {
                // A runnable that was replaced, or that runs after close or after a new owner
                // appeared, exits without restoring.
                if (restore !== runnable || closed || owners.isNotEmpty()) return@Runnable
                restore = null
                scheduler.cancel(recheck)
                // On failure it reschedules itself, so it keeps retrying every graceMillis until a
                // restore succeeds, an owner appears, or close runs.
                if (!restoreNowLocked()) scheduleRestoreLocked()
            }
        }
        restore = runnable
        scheduler.schedule(runnable, graceMillis)
    }

    private fun restoreOrRetryLocked() {
        cancelRestoreLocked()
        // No current owner exists, so a pending recheck has nothing to verify.
        scheduler.cancel(recheck)
        if (!restoreNowLocked()) scheduleRestoreLocked()
    }

    private fun cancelRestoreLocked() {
        val pending = restore ?: return
        scheduler.cancel(pending)
        restore = null
    }

    private fun onOwnerDied(token: IBinder, owner: Owner) {
        synchronized(lock) {
            // If the token was released and acquired again, the map holds a different Owner, so a
            // death report for the old one is ignored.
            if (owners[token] !== owner) return
            owners.remove(token)
            generation++
            if (owners.isEmpty()) restoreOrRetryLocked()
        }
    }

    /**
     * Bumps the generation so an in-flight recheck discards its read, drops all owners without
     * scheduling anything, and makes one immediate restore attempt.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            generation++
            owners.forEach { (binder, owner) ->
                runCatching { binder.unlinkToDeath(owner.died, 0) }
            }
            owners.clear()
            cancelRestoreLocked()
            scheduler.cancel(recheck)
            // Restore the station on close instead of leaving it disabled.
            restoreNowLocked()
        }
    }

    companion object {
        /**
         * Wires the production WiFi control, a journal backed by SharedPreferences, and a
         * scheduler on the given handler.
         */
        fun create(context: Context, handler: Handler): P2pStationIsolation =
            P2pStationIsolation(
                wifi = SystemStaWifiControl(),
                journal = SharedPrefsStaIsolationJournal(context),
                scheduler = HandlerStaScheduler(handler),
            )

        fun newHandler(): Handler {
            // Runs the handler on its own started HandlerThread, so scheduled rechecks and
            // restores run off the caller's thread.
            val thread = HandlerThread("carplay-p2p-sta")
            thread.start()
            return Handler(thread.looper)
        }
    }
}
