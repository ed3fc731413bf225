/*
 * Answers single-scan start messages on the system Wi-Fi scanner's client handler with a failure
 * reply, instead of dispatching them, while at least one registered owner reports itself current.
 * create() finds the handler, the failure-reply method and the command code by reflection, then
 * attach() installs a Handler.Callback on the handler's own thread and waits for that to finish.
 * Owners are added per binder token by acquire() and removed by release(), by binder death or by
 * close(), all under one lock that onMessage also takes when it checks owners.
 */
package com.cynedex.carplay

import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import java.io.Closeable
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Hooks the system Wi-Fi scanner's client handler and rejects STA single-scan
 * requests while any registered P2P owner is still current.
 */
class P2pStationScanGuard private constructor(
    private val handler: Handler,
    private val startSingleScan: Int,
    private val reject: (Message) -> Unit,
) : Closeable {
    /**
     * Taken both by scanner-thread dispatch in onMessage and by threads calling acquire, release
     * and close.
     */
    private val lock = Any()
    /**
     * Keyed by binder token, so a token acquired twice keeps its first owner and predicate.
     */
    private val owners = LinkedHashMap<IBinder, Owner>()
    /**
     * Total rejections across all owners, used here only to throttle logging.
     */
    private val rejected = AtomicLong()
    /**
     * Once set, onMessage stops rejecting and acquire throws.
     */
    private val closed = AtomicBoolean()
    /**
     * Handler's private callback slot, which Handler.dispatchMessage consults before
     * handleMessage.
     */
    private val callbackField = Handler::class.java
        .getDeclaredField("mCallback")
        .apply { isAccessible = true }
    private val callback = Handler.Callback(::onMessage)

    /**
     * Returning true consumes the message so the handler's handleMessage never sees it; false lets
     * normal dispatch continue. Other message codes skip the owner check entirely.
     */
    private fun onMessage(message: Message): Boolean {
        val activeOwners = if (
            message.what == startSingleScan && !closed.get()
        ) activeOwners() else emptyList()
        if (activeOwners.isEmpty()) return false
        // reject runs first, so if it throws, no counter is incremented and the message falls
        // through to normal dispatch.
        return runCatching {
            reject(message)
            activeOwners.forEach { it.rejected.incrementAndGet() }
            val count = rejected.incrementAndGet()
            // Logs the first rejection and then every tenth, e.g. counts 1, 10, 20.
            if (count == 1L || count % 10L == 0L) {
                Log.i(TAG, "P2P active: rejected STA single scans=$count")
            }
            true
        }.getOrElse {
            Log.w(TAG, "Could not reject STA scan; preserving normal dispatch", it)
            false
        }
    }

    /**
     * A predicate that throws counts as not current instead of propagating into the scanner's
     * dispatch.
     */
    private fun activeOwners(): List<Owner> = synchronized(lock) {
        owners.values.filter { runCatching { it.current() }.getOrDefault(false) }
    }

    /**
     * The predicate is checked once here under the lock, then again on every single-scan message.
     */
    fun acquire(token: IBinder, current: () -> Boolean) {
        synchronized(lock) {
            // Throws IllegalStateException when the guard is closed or the owner is already not
            // current.
            check(!closed.get() && current()) { "P2P scan owner is no longer current" }
            // A repeated token returns without replacing its owner or predicate.
            if (owners.containsKey(token)) return
            // lateinit lets the death recipient capture the owner that is created right after it.
            lateinit var owner: Owner
            val recipient = IBinder.DeathRecipient { onOwnerDied(token, owner) }
            owner = Owner(current, recipient)
            token.linkToDeath(recipient, 0)
            owners[token] = owner
            // Handles a token whose process died around linking: the entry is removed again and an
            // error is raised.
            if (!token.isBinderAlive) {
                owners.remove(token)
                runCatching { token.unlinkToDeath(recipient, 0) }
                error("P2P scan owner process exited")
            }
        }
    }

    /**
     * The identity check stops a stale recipient from removing a newer owner registered under the
     * same token after release and re-acquire.
     */
    private fun onOwnerDied(binder: IBinder, ref: Owner) {
        synchronized(lock) {
            if (owners[binder] === ref) owners.remove(binder)
        }
    }

    /**
     * Returns how many scans were rejected while this owner was current, or 0 when the token is
     * not registered.
     */
    fun release(token: IBinder): Long {
        val owner = synchronized(lock) { owners.remove(token) } ?: return 0L
        runCatching { token.unlinkToDeath(owner.died, 0) }
        return owner.rejected.get()
    }

    /**
     * Refuses handler classes that override dispatchMessage, because only Handler's own dispatch
     * consults the callback slot.
     */
    private fun attach() {
        check(
            handler.javaClass.getMethod("dispatchMessage", Message::class.java)
                .declaringClass == Handler::class.java,
        )
        // Tells a runnable that runs late that the caller has already given up.
        val stopped = AtomicBoolean()
        val ready = CountDownLatch(1)
        val failure = AtomicReference<Throwable?>()
        val attach = Runnable {
            try {
                if (!stopped.get()) {
                    // Refuses to replace a callback someone else installed.
                    check(callbackField.get(handler) == null) {
                        "STA scanner already has a dispatch callback"
                    }
                    callbackField.set(handler, callback)
                    check(callbackField.get(handler) === callback)
                }
            } catch (t: Throwable) {
                failure.set(t)
            }
            // If the caller already stopped waiting, the callback is taken out again so none is
            // left behind.
            runCatching {
                if (stopped.get() && callbackField.get(handler) === callback) {
                    callbackField.set(handler, null)
                }
            }
            ready.countDown()
        }
        // On the handler's own thread the runnable runs inline, since a posted one could not run
        // while this thread waits on the latch.
        if (Looper.myLooper() == handler.looper) attach.run()
        else check(handler.post(attach)) {
            "STA scanner handler is unavailable"
        }
        try {
            // Waits up to two seconds; a timeout or a recorded failure stops and closes the guard
            // and rethrows.
            check(ready.await(2, TimeUnit.SECONDS)) {
                "STA scanner callback installation timed out"
            }
            failure.get()?.let { throw it }
        } catch (t: Throwable) {
            // Set before close so a runnable still queued skips installation or removes the
            // callback.
            stopped.set(true)
            close()
            throw t
        }
    }

    override fun close() {
        // Only the first call does anything; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Owners are copied and cleared under the lock, and unlinked outside it.
        val active = synchronized(lock) {
            owners.toMap().also { owners.clear() }
        }
        for ((token, owner) in active) {
            runCatching { token.unlinkToDeath(owner.died, 0) }
        }
        val clear = Runnable {
            runCatching {
                if (callbackField.get(handler) === callback) callbackField.set(handler, null)
            }.onFailure { Log.w(TAG, "STA scanner callback cleanup failed", it) }
        }
        // From another thread the clear is posted and may run after close returns.
        if (Looper.myLooper() == handler.looper) clear.run() else handler.post(clear)
    }

    private class Owner(
        val current: () -> Boolean,
        val died: IBinder.DeathRecipient,
    ) {
        /**
         * Counted only while this owner was current; returned by release.
         */
        val rejected = AtomicLong()
    }

    companion object {
        private const val TAG = "CarPlay-P2pScans"

        /**
         * Works only when the scanner service is a local Binder in this process; otherwise it
         * raises an error before reading private fields.
         */
        fun create(): P2pStationScanGuard {
            val service = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
                .invoke(null, "wifiscanner") as? Binder
                ?: error("STA scanner is not local to the system process")
            check(service.javaClass.name ==
                "com.android.server.wifi.scanner.WifiScanningServiceImpl")
            val handler = service.javaClass
                .getDeclaredField("mClientHandler")
                .apply { isAccessible = true }
                .get(service) as? Handler ?: error("STA scanner handler is not ready")
            val replyFailed = service.javaClass.getDeclaredMethod(
                "replyFailed",
                Message::class.java,
                Int::class.javaPrimitiveType,
                String::class.java,
            ).apply { isAccessible = true }
            val scanner = Class.forName("android.net.wifi.WifiScanner")
            val startSingleScan = scanner
                .getDeclaredField("CMD_START_SINGLE_SCAN")
                .apply { isAccessible = true }
                .getInt(null)
            // The reject action binds the failure reply to this service instance.
            return attach(handler, startSingleScan) {
                rejectMessage(replyFailed, service, it)
            }
        }

        private fun rejectMessage(
            method: Method,
            binder: Binder,
            message: Message,
        ) {
            method.invoke(binder, message, -1, "CarPlay P2P group is active")
        }

        /**
         * Builds a guard from a handler and reject action directly, without the service lookup; it
         * is returned only once the callback is installed.
         */
        internal fun attach(
            handler: Handler,
            startSingleScan: Int,
            reject: (Message) -> Unit,
        ): P2pStationScanGuard = P2pStationScanGuard(handler, startSingleScan, reject)
            .also { it.attach() }
    }
}
