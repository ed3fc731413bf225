/*
 * Pauses Wi-Fi Direct connectivity scans while a caller holds a lease, and restores them when the
 * lease is closed or on a later recovery. Every lease, release and recovery action is queued onto
 * one daemon worker thread, which lazily builds a single WifiScanPauseSession backed by a
 * pending-restore flag in device-protected preferences. After each action, if a restore is still
 * pending, one 30-second recovery retry is scheduled; otherwise any scheduled retry is cancelled.
 * The session flips the switch through setEnabled, which reaches the system Wi-Fi service by
 * reflection.
 */
package com.cynedex.carplay.network

import android.content.Context
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal object P2pConnectivityScanPause {
    private const val TAG = "CarPlayP2pScans"
    private const val PREFS = "carplay_p2p_scan_lease"
    private const val KEY = "restore_pending"
    private const val RECOVERY_SECONDS = 30L
    /**
     * A single thread runs all tasks in order, so state and retry are only touched here and need
     * no locking.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "carplay-p2p-scans").apply { isDaemon = true }
    }
    private var state: WifiScanPauseSession? = null
    private var retry: ScheduledFuture<*>? = null

    fun acquire(context: Context, current: () -> Boolean, log: (String) -> Unit): Closeable {
        val app = context.applicationContext
        // A fresh identity token, so release drops just this lease and not another caller's.
        val owner = Any()
        val released = AtomicBoolean()
        enqueue(app) { session ->
            val result = session.acquire(owner) { !released.get() && current() }
            log(
                "Wi-Fi Direct connectivity scans paused=${result.paused} reason=${result.reason}",
            )
        }
        return Closeable {
            // Makes close idempotent: a second close enqueues no second release.
            if (released.compareAndSet(false, true)) {
                enqueue(app) { session ->
                    log("Wi-Fi Direct scan lease released restored=${session.release(owner)}")
                }
            }
        }
    }

    fun recover(context: Context) {
        val app = context.applicationContext
        enqueue(app) { session ->
            if (session.recoveryPending()) {
                Log.i(TAG, "scan recovery restored=${session.recover()}")
            }
        }
    }

    // All session work runs on the single worker thread; while a restore is still pending,
    // a recovery attempt is kept scheduled.
    private fun enqueue(app: Context, action: (WifiScanPauseSession) -> Unit) {
        worker.execute {
            val session = state ?: createState(app).also { state = it }
            // Failures are logged and swallowed so the retry bookkeeping below still runs and the
            // worker keeps serving later tasks.
            runCatching { action(session) }
                .onFailure { Log.w(TAG, "scan lease operation failed", it) }
            if (session.recoveryPending()) {
                if (retry == null) {
                    retry = worker.schedule({
                        // Cleared before recover is queued, so that task can schedule a new retry
                        // if the restore is still pending. For example, a failed restore at 0 s is
                        // retried at 30 s, then at 60 s.
                        retry = null
                        recover(app)
                    }, RECOVERY_SECONDS, TimeUnit.SECONDS)
                }
            } else {
                // false lets a retry that is already running finish.
                retry?.cancel(false)
                retry = null
            }
        }
    }

    private fun createState(app: Context): WifiScanPauseSession {
        // Device-protected storage is readable before the user unlocks the device.
        val storage = app.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val journal = WifiScanPauseJournal(
            storage.getBoolean(KEY, false),
            { storage.edit().putBoolean(KEY, it).commit() },
        )
        return WifiScanPauseSession(::setEnabled, { journal.pending }, journal::save)
    }

    // Toggles the hidden IWifiManager connectivity manager; only reachable as the system uid on API 27-29.
    private fun setEnabled(enabled: Boolean): WifiScanSwitchResult {
        if (Process.myUid() != Process.SYSTEM_UID) return WifiScanSwitchResult.UNSUPPORTED
        if (Build.VERSION.SDK_INT !in 27..29) return WifiScanSwitchResult.UNSUPPORTED
        return try {
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            // A missing or non-binder service reports UNSUPPORTED, not an error.
            val service = getService.invoke(null, Context.WIFI_SERVICE) as? IBinder
                ?: return WifiScanSwitchResult.UNSUPPORTED
            val stub = Class.forName("android.net.wifi.IWifiManager\$Stub")
            val asInterface = stub.getMethod("asInterface", IBinder::class.java)
            val wifi = asInterface.invoke(null, service) ?: return WifiScanSwitchResult.UNSUPPORTED
            val api = Class.forName("android.net.wifi.IWifiManager")
            setLegacyWifiConnectivityManager(wifi, api, enabled)
            WifiScanSwitchResult.DONE
        } catch (error: Throwable) {
            // Unwraps reflection so a SecurityException thrown inside the remote call maps to
            // DENIED, not UNSUPPORTED.
            val cause = if (error is InvocationTargetException) error.targetException else error
            when (cause) {
                is SecurityException -> WifiScanSwitchResult.DENIED
                is ReflectiveOperationException -> WifiScanSwitchResult.UNSUPPORTED
                else -> WifiScanSwitchResult.UNKNOWN
            }
        }
    }
}
