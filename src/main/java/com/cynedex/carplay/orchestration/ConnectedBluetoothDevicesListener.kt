/*
 * Collects the connected devices of one Bluetooth profile into a shared set, then counts down a
 * latch so a waiting thread can continue.
 */
package com.cynedex.carplay.orchestration

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log
import java.util.concurrent.CountDownLatch

internal class ConnectedBluetoothDevicesListener(
    private val profileClass: Class<*>,
    private val devices: MutableSet<BluetoothDevice>,
    private val adapter: BluetoothAdapter,
    private val latch: CountDownLatch,
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
        try {
            if (profileClass.isInstance(proxy)) {
                // Only a proxy of the expected profile class adds devices, and a null device list
                // adds nothing.
                devices.addAll(proxy.connectedDevices.orEmpty())
            }
        } catch (exception: SecurityException) {
            Log.w("xcertplay-usb", "Could not read connected Bluetooth devices", exception)
        } finally {
            // This runs even after a SecurityException, so the proxy is still closed and the latch
            // still counted down.
            adapter.closeProfileProxy(profileId, proxy)
            latch.countDown()
        }
    }

    override fun onServiceDisconnected(profileId: Int) = latch.countDown()
}
