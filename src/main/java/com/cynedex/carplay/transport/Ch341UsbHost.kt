/*
 * Lists the USB devices that match one vendor and product id pair, checks or requests permission
 * through a broadcast PendingIntent, and opens a device for transfers. start registers the
 * receiver that turns each permission broadcast carrying a device into a PermissionResult for
 * onPermission. Answers that arrive before start or after stop go unseen, so start must come
 * before requestPermission.
 */
package com.cynedex.carplay.transport

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

/**
 * The CH341 USB-to-I2C bridges on the USB host port, any of which may carry the MFi coprocessor:
 * finds them, asks permission (reported while started) and opens them.
 */
class Ch341UsbHost(
    private val context: Context,
    private val onPermission: (PermissionResult) -> Unit,
) {
    data class PermissionResult(val device: UsbDevice, val granted: Boolean)

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Broadcasts without a device extra are dropped, and a missing grant extra counts as denied.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.usbDevice() ?: return
            onPermission(PermissionResult(device, intent.permissionGranted()))
        }
    }

    fun start() = registerUsbReceiver(context, receiver, ACTION_PERMISSION)

    fun stop() {
        runCatching { context.unregisterReceiver(receiver) }
    }

    /**
     * Returns every matching device in the manager's map order, or an empty list when none
     * matches.
     */
    fun find(): List<UsbDevice> =
        usbManager.deviceList.values.filter { it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID }

    fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    fun requestPermission(device: UsbDevice) =
        usbManager.requestPermission(device, usbPermissionIntent(context, ACTION_PERMISSION))

    fun open(device: UsbDevice): UsbDeviceConnection? = usbManager.openDevice(device)

    companion object {
        const val ACTION_PERMISSION = "com.cynedex.carplay.CH341_USB_PERMISSION"
        private const val VENDOR_ID = 0x1A86
        private const val PRODUCT_ID = 0x5512
    }
}
