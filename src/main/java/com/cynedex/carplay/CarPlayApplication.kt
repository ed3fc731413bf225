/*
 * Sets up the app process, but returns at once in the system, transport, power and car helper
 * processes. In other processes it starts the log guard and crash reporter, then runs the
 * credential-protected startup, which finishStartupAfterUnlock defers while user storage is
 * locked. That method can be called again later: it returns false while storage stays locked or
 * the stored settings cannot be read, and the unlockedStartupDone flag stops its one-time steps
 * from running twice.
 */
package com.cynedex.carplay

import android.app.Application
import android.os.UserManager
import android.util.Log
import com.cynedex.carplay.network.P2pConnectivityScanPause
import com.cynedex.carplay.transport.BluetoothRfcommService

internal class CarPlayApplication : Application() {
    private var unlockedStartupDone = false

    override fun onCreate() {
        super.onCreate()
        // The system, transport, power and car helper processes skip the app startup work.
        if (P2pSystemBridgeService.isSystemProcess()
            || BluetoothRfcommService.isWorkerProcess()
            || LbsProjectionBridgeService.isPowerProcess()
            || LbsNavigationBridgeService.isCarProcess()
        ) return
        CarServiceLogGuard.start(this)
        Log.i(TAG, "Application start; package=$packageName ${CarPlayBuildVersion.logIdentity(this)}")
        runCatching { CarPlayCrashReporter.install(this) }
            .onFailure { error -> Log.w(TAG, "Crash reporter could not be installed", error) }
        // The first attempt may return false, and the deferred steps then wait for a later call.
        finishStartupAfterUnlock()
    }

    /**
     * Synchronized on the application instance, so two concurrent calls cannot both get past the
     * unlockedStartupDone check.
     */
    @Synchronized
    fun finishStartupAfterUnlock(): Boolean {
        if (!userUnlocked()) {
            Log.i(TAG, "User storage locked; deferring credential-protected startup")
            return false
        }
        // The log guard and STA recovery run on every unlocked call, even after the one-time
        // startup has finished.
        CarServiceLogGuard.start(this)
        StaIsolationRecovery.recover(this)
        if (unlockedStartupDone) return true
        P2pConnectivityScanPause.recover(this)
        restoreOemNavigation()
        runCatching { CarPlayLegacyMigration.migrate(this) }
            .onFailure { error ->
                Log.w(TAG, "Legacy settings could not be migrated", error)
            }
        // The flag is set only when these settings load, so a failure makes the next call repeat
        // the scan-pause recovery, navigation restore and migration as well.
        runCatching { AirPlayPersistence.loadClusterDirectPreview(this) }
            .onSuccess { enabled ->
                unlockedStartupDone = true
                AirPlayPersistence.syncLegacyFlymeAutoSettings(this)
                FlymeCallLinkBridge.restoreAfterProcessDeath(this)
                // When the direct cluster preview is off, the cluster display source is released.
                if (!enabled) {
                    runCatching { ClusterDimController.close(this, { line -> Log.i(TAG, line) }) }
                        .onFailure { error ->
                            Log.w(TAG, "Cluster display source could not be released", error)
                        }
                }
                runCatching { ClusterProjectionHost.dismiss() }
                    .onFailure { error ->
                        Log.w(TAG, "Cluster window could not be dismissed", error)
                    }
                ClusterLbsHook.refresh(this)
                FlymeAudioCardSource.refresh(this)
            }
            .onFailure { error ->
                Log.w(TAG, "Credential-protected settings unavailable; deferring startup", error)
                // onFailure is inline, so this returns false from finishStartupAfterUnlock itself.
                return false
            }
        return true
    }

    private fun restoreOemNavigation() {
        // The restore is queued on the guard rather than run inline, and any failure in it is
        // logged, not thrown.
        ClusterOemNavigationGuard.enqueue {
        runCatching {
            ClusterOemNavigationGuard.restore(this, true) { line -> Log.i(TAG, line) }
        }.onFailure { error ->
            Log.w(TAG, "OEM navigation service could not be restored", error)
        }
        }
    }

    /**
     * A missing UserManager is treated as unlocked.
     */
    private fun userUnlocked(): Boolean =
        getSystemService(UserManager::class.java)?.isUserUnlocked ?: true

    private companion object {
        const val TAG = "carplay-app"
    }
}
