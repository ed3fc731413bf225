/*
 * Pairs a chosen hotspot interface name with the evidence behind the choice.
 */
package com.cynedex.carplay.network

internal data class ManualHotspotInterfaceSelection(
    val name: String,
    val evidence: ManualHotspotInterfaceEvidence,
)
