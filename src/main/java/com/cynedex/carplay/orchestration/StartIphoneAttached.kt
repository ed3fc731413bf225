/*
 * Adapts controller.onIphoneAttached into a UsbDevice callback, forwarding each device it
 * receives.
 */
package com.cynedex.carplay.orchestration

import android.hardware.usb.UsbDevice

internal class StartIphoneAttached(
    private val controller: CarPlayController,
) : (UsbDevice) -> Unit {
    override fun invoke(device: UsbDevice) {
        controller.onIphoneAttached(device)
    }
}
