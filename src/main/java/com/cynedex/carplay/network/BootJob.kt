/*
 * Bundles the inputs for a hotspot setup task: target SSID, passphrase, band and security, plus a
 * stillNeeded check and a log sink.
 */
package com.cynedex.carplay.network

import android.content.Context
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotSecurity

private data class BootJob(
    val context: Context,
    val ssid: String,
    val passphrase: String,
    val band: ManualHotspotBand,
    val security: ManualHotspotSecurity,
    val stillNeeded: () -> Boolean,
    val logger: (String) -> Unit,
)
