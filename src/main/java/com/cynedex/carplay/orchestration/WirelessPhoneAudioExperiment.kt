/*
 * Checks whether one phone is connected on each of five Bluetooth profiles and reports one line of
 * text per profile through the caller's callback. inspectProfiles first requires the connect
 * permission, an enabled adapter and a well-formed address, and otherwise reports once and
 * returns. It then asks the adapter for a proxy per profile; the system hands each proxy to that
 * profile's listener, which queries it on a new thread. Results therefore arrive after
 * inspectProfiles has returned, possibly on several threads and in any order.
 */
package com.cynedex.carplay.orchestration

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Read-only Bluetooth profile diagnostics for the wireless coexistence trial.
 *
 * Every proxy callback is scheduled to a background daemon thread before consulting the phone or
 * closing the proxy. Failures, denied permissions and unavailable proxies are reported without
 * throwing.
 */
object WirelessPhoneAudioExperiment {

    /** Value of android.bluetooth.BluetoothProfile.A2DP_SINK. */
    private const val A2DP_SINK = 11

    fun inspectProfiles(
        context: Context,
        phoneAddress: String,
        report: (String) -> Unit,
    ) {
        // The application context serves both the permission check and every getProfileProxy call,
        // so the asynchronous proxy binding does not depend on the lifetime of the caller's
        // context.
        val appContext = context.applicationContext
        // BLUETOOTH_CONNECT only exists from Android 12 (S), so older releases skip the runtime
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            report("Phone Bluetooth diagnostic: permission missing")
            return
        }
        val adapter = appContext.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled ||
            !BluetoothAdapter.checkBluetoothAddress(phoneAddress)
        ) {
            report("Phone Bluetooth diagnostic: adapter off or phone unavailable")
            return
        }
        // AVRCP controller (12) and HFP client (16) are not exposed in the public SDK.
        val requested = listOf(
            A2DP_SINK to "A2DP sink",
            BluetoothProfile.A2DP to "A2DP source",
            12 to "AVRCP controller",
            16 to "HFP client",
            BluetoothProfile.HEADSET to "HFP headset",
        )
        // Each profile gets its own listener. A true return from getProfileProxy only means
        // binding has started, and the result is reported later from onServiceConnected.
        requested.forEach { (profile, label) ->
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profileId: Int, profileProxy: BluetoothProfile) {
                    // The thread is a daemon so it does not keep the process alive. Its name
                    // carries the profile number, for example "carplay-bt-observe-11" for the A2DP
                    // sink.
                    Thread(
                        {
                            try {
                                // The addresses are compared ignoring case, so "aa:bb:…" and
                                // "AA:BB:…" count as the same phone.
                                val connected = profileProxy.connectedDevices.any {
                                    it.address.equals(phoneAddress, ignoreCase = true)
                                }
                                report("Phone Bluetooth diagnostic $label connected=$connected")
                            } catch (_: SecurityException) {
                                report("Phone Bluetooth diagnostic $label denied")
                            } catch (e: RuntimeException) {
                                report("Phone Bluetooth diagnostic $label failed=${e.javaClass.simpleName}")
                            } finally {
                                // The finally block releases the proxy whether the query
                                // succeeded, was denied or failed. runCatching keeps a failure
                                // while closing from escaping the thread.
                                runCatching { adapter.closeProfileProxy(profileId, profileProxy) }
                            }
                        },
                        "carplay-bt-observe-$profile",
                    ).apply { isDaemon = true }.start()
                }

                // A disconnect needs no handling, because each proxy is closed right after its
                // single query.
                override fun onServiceDisconnected(profileId: Int) {}
            }
            // If getProfileProxy returns false or throws, no listener call follows for that
            // profile, so this report is the only one it gets.
            val available = try {
                adapter.getProfileProxy(appContext, listener, profile)
            } catch (_: RuntimeException) {
                false
            }
            if (!available) report("Phone Bluetooth diagnostic $label proxy unavailable")
        }
    }
}
