/*
 * Holds the channel of one P2P group this device owns: started records it when the frequency is
 * valid, starting and removed clear it, and read returns it only for a matching interface and
 * SSID.
 */
package com.cynedex.carplay

import kotlin.text.isNullOrBlank

class P2pObservedFrequency {
    @Volatile private var group: Group? = null

    fun starting() { group = null }

    fun started(iface: String?, owner: Boolean, ssid: String?, mhz: Int) {
        group = null
        // Non-owner or unnamed groups leave nothing stored, so read returns null.
        if (!owner || iface.isNullOrBlank() || ssid.isNullOrBlank()) return
        // Only keep frequencies that are valid 2.4 GHz or 5 GHz channel centers
        val mhz2g = mhz in 2412..2472 && (mhz - 2407) % 5 == 0 || mhz == 2484
        // For example, 5180 passes because 180 is a multiple of 5.
        val mhz5g = mhz in 5160..5895 && (mhz - 5000) % 5 == 0
        if (!mhz2g && !mhz5g) return
        group = Group(iface, ssid, mhz)
    }

    fun removed(iface: String?) {
        if (group?.iface == iface) group = null
    }

    fun read(iface: String, ssid: String): Int? =
            group?.takeIf { it.iface == iface && it.ssid == ssid }?.mhz

    private data class Group(val iface: String, val ssid: String, val mhz: Int)
}
