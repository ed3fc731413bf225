/*
 * Orders USB devices alphabetically by comparing their deviceName strings with compareValues.
 */
package com.cynedex.carplay.orchestration

import android.hardware.usb.UsbDevice

internal class CheckCh341MfiSortedByDeviceName : Comparator<UsbDevice> {
    override fun compare(a: UsbDevice, b: UsbDevice) = compareValues(a.deviceName, b.deviceName)
}
