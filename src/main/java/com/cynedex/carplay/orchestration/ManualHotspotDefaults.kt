/*
 * Holds default values for a manual hotspot. Validation and the security choice pass straight to
 * ManualHotspotValidation.
 */
package com.cynedex.carplay.orchestration

internal object ManualHotspotDefaults {
    const val SSID = "FS11_WIFI"
    const val PASSPHRASE = "12345678"
    val BAND: ManualHotspotBand = ManualHotspotBand.GHZ_5
    val SECURITY: ManualHotspotSecurity = ManualHotspotSecurity.WPA2
    const val MAX_CONNECTIONS = 8

    /**
     * Returns BAND, 5 GHz, whatever band is passed in.
     */
    fun bandForWrite(band: ManualHotspotBand): ManualHotspotBand = BAND

    fun securityFor(passphrase: String): ManualHotspotSecurity =
        ManualHotspotValidation.securityFor(passphrase)

    fun validate(ssid: String, passphrase: String): String? =
        ManualHotspotValidation.validate(ssid, passphrase)
}
