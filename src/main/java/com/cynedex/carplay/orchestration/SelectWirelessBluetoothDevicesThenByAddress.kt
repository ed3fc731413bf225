package com.cynedex.carplay.orchestration

import android.bluetooth.BluetoothDevice

internal class SelectWirelessBluetoothDevicesThenByAddress(
    private val primaryOrder: Comparator<BluetoothDevice>,
) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val primary = primaryOrder.compare(a, b)
        // Devices that primaryOrder ranks equal are then ordered by their address string.
        return if (primary != 0) primary else compareValues(a.address, b.address)
    }
}
