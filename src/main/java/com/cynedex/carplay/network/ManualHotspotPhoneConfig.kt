/*
 * Turns manual hotspot settings into the channel and security values that the iAP2 wireless setup
 * uses.
 */
package com.cynedex.carplay.network

import com.cynedex.carplay.orchestration.ManualHotspotSecurity
import com.cynedex.carplay.transport.Iap2WirelessSecurity
import java.io.IOException

// A channel of 0 means the channel is not known; the observed channel wins when set.
internal fun manualHotspotChannel(observed: Int, configured: Int): Int {
    // Channels outside 0..196 throw IllegalArgumentException before any comparison.
    require(observed in 0..196 && configured in 0..196)
    // Two known channels that differ fail instead of advertising the wrong one; observed 6 with
    // configured 0 returns 6.
    if (observed > 0 && configured > 0 && observed != configured) {
        throw IOException("The hotspot is on channel $observed, but CarPlay is configured for channel $configured")
    }
    return observed.takeIf { it > 0 } ?: configured
}

internal fun ManualHotspotSecurity.toIap2Security(): Iap2WirelessSecurity = when (this) {
    ManualHotspotSecurity.OPEN -> Iap2WirelessSecurity.NONE
    ManualHotspotSecurity.WPA2 -> Iap2WirelessSecurity.WPA_WPA2
    ManualHotspotSecurity.WPA3_TRANSITION -> Iap2WirelessSecurity.WPA3_TRANSITION
    ManualHotspotSecurity.WPA3 -> Iap2WirelessSecurity.WPA3_ONLY
}
