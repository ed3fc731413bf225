/*
 * Tracks the devices on the USB host port whose vendor id equals APPLE_VENDOR_ID, and holds the
 * USB helpers that Ch341UsbHost also uses. One receiver, registered by start, turns attach, detach
 * and permission broadcasts into the three callbacks, and only devices that pass isIphone get
 * through it. Callers first call find, then check hasPermission, and otherwise call
 * requestPermission. The answer then arrives through onPermission while the receiver is
 * registered.
 */
package com.cynedex.carplay.transport

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * The iPhone on the head unit's USB host port (Apple's vendor id): finds it, asks the user for
 * permission, and while started reports attaches, permission results and detaches.
 */
class IphoneUsbHost(
    private val context: Context,
    private val onAttached: (UsbDevice) -> Unit,
    private val onPermission: (PermissionResult) -> Unit,
    private val onDetached: () -> Unit,
) {
    data class PermissionResult(val device: UsbDevice, val granted: Boolean)

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a device, or one about any other device, is ignored, so
            // onDetached fires only when a matching device goes away.
            val device = intent.usbDevice()?.takeIf(::isIphone) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> onAttached(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> onDetached()
                ACTION_PERMISSION -> onPermission(PermissionResult(device, intent.permissionGranted()))
            }
        }
    }

    fun start() = registerUsbReceiver(
        context, receiver,
        UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED, ACTION_PERMISSION,
    )

    fun stop() {
        runCatching { context.unregisterReceiver(receiver) }
    }

    /**
     * When several devices match, the one with the lexically smallest path wins, e.g.
     * /dev/bus/usb/001/004 before /dev/bus/usb/002/001. Returns null when none matches.
     */
    fun find(): UsbDevice? = usbManager.deviceList.values.filter(::isIphone).minByOrNull { it.deviceName }

    fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    fun requestPermission(device: UsbDevice) =
        usbManager.requestPermission(device, usbPermissionIntent(context, ACTION_PERMISSION))

    companion object {
        const val ACTION_PERMISSION = "com.cynedex.carplay.IPHONE_USB_PERMISSION"
        private const val APPLE_VENDOR_ID = 0x05AC

        fun isIphone(device: UsbDevice): Boolean = device.vendorId == APPLE_VENDOR_ID
    }
}

@Suppress("DEPRECATION")
internal fun Intent.usbDevice(): UsbDevice? = getParcelableExtra(UsbManager.EXTRA_DEVICE)

/**
 * A missing extra reads as denied.
 */
internal fun Intent.permissionGranted(): Boolean = getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)

/** The system fills in the device and the answer, so the intent must stay mutable. */
internal fun usbPermissionIntent(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
    context, 0, Intent(action).setPackage(context.packageName),
    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
)

/**
 * From API 33 the receiver is registered as not exported, so other apps' broadcasts can't reach
 * it. Older releases use the plain overload.
 */
internal fun registerUsbReceiver(context: Context, receiver: BroadcastReceiver, vararg actions: String) {
    val filter = IntentFilter().apply { actions.forEach(::addAction) }
    if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    else context.registerReceiver(receiver, filter)
}
