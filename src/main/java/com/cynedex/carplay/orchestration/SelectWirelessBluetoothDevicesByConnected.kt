/*
 * Comparator that places Bluetooth devices whose address is connected ahead of all others.
 */
package com.cynedex.carplay.orchestration

import android.bluetooth.BluetoothDevice

/** Orders devices whose address is already connected first. */
internal class SelectWirelessBluetoothDevicesByConnected(
    private val connectedAddresses: Set<String>,
) : Comparator<BluetoothDevice> {
    /**
     * The arguments are swapped so a connected device (true) sorts before an unconnected one
     * (false).
     */
    override fun compare(a: BluetoothDevice, b: BluetoothDevice) =
        compareValues(b.address in connectedAddresses, a.address in connectedAddresses)
}
