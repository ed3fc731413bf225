/*
 * Starts recovery of station isolation on a single daemon worker thread by binding to
 * P2pSystemBridgeService and handing its binder to recoverStationIsolation. It proceeds only in
 * the system uid, when the experimental hook is supported, and when a journal file exists. A
 * failed attempt retries through recover thirty seconds later.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import android.util.Log
import com.cynedex.carplay.network.WifiP2pFirmwareGuard
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object StaIsolationRecovery {
    private const val TAG = "CarPlay-P2pSta"
    private val running = AtomicBoolean()
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "carplay-sta-recovery").apply { isDaemon = true }
    }

    fun recover(context: Context) {
        try {
            if (Process.myUid() == Process.SYSTEM_UID && WifiP2pFirmwareGuard.supportsExperimentalHook()) {
                val app = context.applicationContext
                // Checked as a file so no preferences are loaded; the .bak name is the backup the
                // preferences framework keeps while writing.
                val journal = File(
                    app.createDeviceProtectedStorageContext().dataDir,
                    "shared_prefs/carplay_p2p_sta_isolation.xml"
                )
                if (!journal.exists() && !File("${journal.path}.bak").exists()) return
                // Lets one attempt in at a time; the flag clears in requestRecovery's finally, so
                // calls made meanwhile return at once.
                if (!running.compareAndSet(false, true)) return
                worker.execute { requestRecovery(app) }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "STA recovery startup unavailable", error)
        }
    }

    private fun requestRecovery(app: Context) {
        // Any of the four callbacks releases the latch, so await also ends on disconnection, death
        // or a null binding; only onServiceConnected leaves a binder.
        val connected = CountDownLatch(1)
        val binder = AtomicReference<IBinder?>()
        var bound = false
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                binder.set(service); connected.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName) {
                binder.set(null); connected.countDown()
            }
            override fun onBindingDied(name: ComponentName) { connected.countDown() }
            override fun onNullBinding(name: ComponentName) { connected.countDown() }
        }
        try {
            bound = app.bindService(
                Intent(app, P2pSystemBridgeService::class.java),
                connection, Context.BIND_AUTO_CREATE
            )
            if (!bound || !connected.await(5, TimeUnit.SECONDS)) {
                throw IllegalStateException("STA recovery bridge not ready")
            }
            val ready = binder.get() ?: throw IllegalStateException("STA recovery bridge unavailable")
            val restored = P2pSystemBridgeService.recoverStationIsolation(ready)
            Log.i(TAG, "STA isolation startup $restored")
        } catch (error: Throwable) {
            Log.w(TAG, "STA recovery deferred to the system bridge", error)
            // Retrying through recover repeats the uid, hook and journal checks; the task runs on
            // this same thread after finally has cleared running.
            worker.schedule({ recover(app) }, 30, TimeUnit.SECONDS)
        } finally {
            // A false bindService result means there is nothing to unbind.
            if (bound) runCatching { app.unbindService(connection) }
            running.set(false)
        }
    }
}
