/*
 * Picks the network interface of a manually started hotspot by trying evidence in a fixed order:
 * user choice, public tethering report, legacy tethered names, then name-based guesses. The first
 * source that is present decides, even when it yields null, so weaker sources are never consulted
 * after it.
 */
package com.cynedex.carplay.network

internal fun isWifiInterfaceName(name: String): Boolean =
    name.startsWith("ap", ignoreCase = true) ||
        name.contains("softap", ignoreCase = true) ||
        name.startsWith("wlan", ignoreCase = true) ||
        name.startsWith("swlan", ignoreCase = true) ||
        name.startsWith("wifi", ignoreCase = true)

private fun isDedicatedApInterfaceName(name: String): Boolean =
    name.startsWith("ap", ignoreCase = true) ||
        name.contains("softap", ignoreCase = true)

internal fun selectManualHotspotInterface(
    candidateNames: List<String>,
    preferredName: String?,
    publicTetheringObserved: Boolean,
    publicTetheredName: String?,
    legacyTetheredNames: Set<String>?,
    apEnabled: Boolean?,
    stationNames: Set<String>,
): ManualHotspotInterfaceSelection? {
    // Duplicates are dropped so that singleOrNull below counts each name once.
    val candidates = candidateNames.distinct()
    val requested = preferredName?.takeIf { it.isNotBlank() }
    if (requested != null) {
        // A station interface is only accepted when it is reported as tethered.
        if (requested in stationNames &&
            requested != publicTetheredName &&
            requested !in legacyTetheredNames.orEmpty()
        ) {
            return null
        }
        // A requested name missing from the candidates gives null rather than falling through to
        // other sources.
        return candidates.firstOrNull { it == requested }
            ?.let { ManualHotspotInterfaceSelection(it, ManualHotspotInterfaceEvidence.USER_SELECTED) }
    }

    if (publicTetheringObserved) {
        // A null or unlisted tethered name gives null here, and the legacy and name-based guesses
        // are skipped.
        return candidates.firstOrNull { it == publicTetheredName }
            ?.let {
                ManualHotspotInterfaceSelection(
                    it,
                    ManualHotspotInterfaceEvidence.PUBLIC_TETHERING,
                )
            }
    }

    val tetheredWifi = legacyTetheredNames.orEmpty().filter(::isWifiInterfaceName).takeIf { it.isNotEmpty() }
    if (tetheredWifi != null) {
        // Exactly one candidate must match; two tethered Wi-Fi candidates are ambiguous and give
        // null.
        return candidates.filter { it in tetheredWifi }
            .singleOrNull()
            ?.let { ManualHotspotInterfaceSelection(it, ManualHotspotInterfaceEvidence.LEGACY_TETHERING) }
    }

    // Without tethering information, fall back to Wi-Fi interfaces that are not in station mode.
    val filtered = candidates
        .filter { it !in stationNames && isWifiInterfaceName(it) }
    val dedicated = filtered.filter(::isDedicatedApInterfaceName)
    dedicated.singleOrNull()?.let {
        // A null legacy set means no legacy data, which is enough on its own; an empty set needs
        // apEnabled to be true.
        if (apEnabled == true || legacyTetheredNames == null) {
            return ManualHotspotInterfaceSelection(it, ManualHotspotInterfaceEvidence.DEDICATED)
        }
    }

    // Example: with candidates wlan0 and swlan0 and wlan0 in stationNames, swlan0 remains and is
    // chosen only if apEnabled is true and no ap or softap name remains.
    return filtered.singleOrNull()
        ?.takeIf { apEnabled == true && dedicated.isEmpty() }
        ?.let { ManualHotspotInterfaceSelection(it, ManualHotspotInterfaceEvidence.AP_STATE) }
}
