package com.cynedex.carplay.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.TetheringManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Starts the hotspot saved in the system settings as it stands, through the system's tethering
 * request: "callback=0" once the system reports it started, "request accepted; callback pending"
 * while it has not answered yet, anything else when it refused or failed.
 */
object SavedHotspotStarter {
    private const val CALLBACK_WAIT_MILLIS = 3_000L

    /** Android 8 to 10 start it for an app that may modify system settings. */
    fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.Q && Settings.System.canWrite(context)

    /** Android 8 to 10: ConnectivityManager.startTethering. */
    @Suppress("DEPRECATION")
    fun request(context: Context): String {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return "no ConnectivityManager"
        return await { answer ->
            connectivity.startTethering(
                ConnectivityManager.TETHERING_WIFI,
                false,
                object : ConnectivityManager.OnStartTetheringCallback() {
                    override fun onTetheringStarted() = answer("callback=0")
                    override fun onTetheringFailed() = answer("callback=failed")
                },
                Handler(Looper.getMainLooper()),
            )
        }
    }

    /** Android 11 and later: TetheringManager.startTethering. */
    fun requestModern(context: Context): String {
        val tethering = context.getSystemService(TetheringManager::class.java) ?: return "no TetheringManager"
        return await { answer ->
            tethering.startTethering(
                TetheringManager.TetheringRequest.Builder(TetheringManager.TETHERING_WIFI).build(),
                { it.run() },
                object : TetheringManager.StartTetheringCallback {
                    override fun onTetheringStarted() = answer("callback=0")
                    override fun onTetheringFailed(error: Int) = answer("callback=$error")
                },
            )
        }
    }

    private fun await(start: (answer: (String) -> Unit) -> Unit): String {
        val result = AtomicReference<String>()
        val answered = CountDownLatch(1)
        try {
            start { result.compareAndSet(null, it); answered.countDown() }
        } catch (error: Exception) {
            return "error=${error.javaClass.simpleName}: ${error.message}"
        }
        answered.await(CALLBACK_WAIT_MILLIS, TimeUnit.MILLISECONDS)
        return result.get() ?: "request accepted; callback pending"
    }
}
