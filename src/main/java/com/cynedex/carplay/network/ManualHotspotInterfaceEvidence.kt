/*
 * A fixed set of five evidence kinds for a manual hotspot interface.
 */
package com.cynedex.carplay.network

internal enum class ManualHotspotInterfaceEvidence {
    USER_SELECTED,
    PUBLIC_TETHERING,
    LEGACY_TETHERING,
    DEDICATED,
    AP_STATE,
}
