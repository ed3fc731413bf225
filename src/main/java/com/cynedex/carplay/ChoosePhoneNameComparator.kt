/*
 * Orders Bluetooth devices by comparing their reported name strings, with a missing name treated
 * as empty so unnamed devices sort first.
 */
package com.cynedex.carplay

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import java.util.Comparator

internal class ChoosePhoneNameComparator : Comparator<BluetoothDevice> {
    @SuppressLint("MissingPermission")
    override fun compare(left: BluetoothDevice, right: BluetoothDevice): Int = compareValues(left.name.orEmpty(), right.name.orEmpty())
}
