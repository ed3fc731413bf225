/*
 * Reads the hotspot configuration saved in the system settings. On Android 11 and later it uses
 * the SoftApConfiguration getters, found by reflection. When that path yields nothing or throws,
 * it falls back to the older WifiConfiguration from getWifiApConfiguration. Both paths map the
 * system's security and band codes onto ManualHotspotSecurity and ManualHotspotBand, and leave
 * null for codes they do not know.
 */
package com.cynedex.carplay.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotSecurity

/** The hotspot configuration saved in the system settings, as far as the system lets it be read. */
object SystemWirelessConfig {
    /**
     * A field is null where the system gives no value that the code can map.
     */
    data class ApConfig(
        val ssid: String?,
        /** Empty where the system keeps no passphrase or hides it. */
        val passphrase: String,
        val security: ManualHotspotSecurity?,
        val band: ManualHotspotBand?,
        val channel: Int?,
    )

    @SuppressLint("DiscouragedPrivateApi", "MissingPermission")
    fun readAccessPoint(context: Context): ApConfig? {
        val manager = context.getSystemService(WifiManager::class.java) ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any failure, or a null configuration, falls through to the legacy path below instead
            // of returning null.
            runCatching {
                val config = WifiManager::class.java.getMethod("getSoftApConfiguration")
                    .invoke(manager) ?: return@runCatching null
                val clazz = config.javaClass
                // Each getter is looked up and invoked on its own, so a missing or failing getter
                // leaves only its own field null.
                fun str(name: String) = runCatching {
                    clazz.getMethod(name).invoke(config) as? String
                }.getOrNull()
                fun int(name: String) = runCatching {
                    (clazz.getMethod(name).invoke(config) as? Number)?.toInt()
                }.getOrNull()
                // These are the SoftApConfiguration security type codes; any other type gives
                // null.
                val security = when (int("getSecurityType")) {
                    0 -> ManualHotspotSecurity.OPEN
                    1 -> ManualHotspotSecurity.WPA2
                    2 -> ManualHotspotSecurity.WPA3_TRANSITION
                    3 -> ManualHotspotSecurity.WPA3
                    else -> null
                }
                // Only a single band bit maps, so a mask that names several bands gives null.
                val band = when (int("getBand")) {
                    0x1 -> ManualHotspotBand.GHZ_2_4
                    0x2 -> ManualHotspotBand.GHZ_5
                    else -> null
                }
                ApConfig(str("getSsid"), str("getPassphrase").orEmpty(), security, band, int("getChannel"))
            }.getOrNull()?.let { return it }
        }
        /**
         * The cast fails on a null configuration, which makes the whole result null.
         */
        return runCatching {
            val config = WifiManager::class.java.getMethod("getWifiApConfiguration")
                .invoke(manager) as WifiConfiguration
            val band = runCatching {
                WifiConfiguration::class.java.getField("apBand").getInt(config)
            }.getOrNull()
            val channel = runCatching {
                WifiConfiguration::class.java.getField("apChannel").getInt(config)
            }.getOrNull()
            // Key management is checked strongest first, so a configuration that allows both SAE
            // and WPA2-PSK is reported as WPA3.
            val security = when {
                config.allowedKeyManagement.get(SAE) -> ManualHotspotSecurity.WPA3
                config.allowedKeyManagement.get(WPA2_PSK) || config.allowedKeyManagement.get(WPA_PSK) ->
                    ManualHotspotSecurity.WPA2
                config.allowedKeyManagement.get(NONE) -> ManualHotspotSecurity.OPEN
                else -> null
            }
            ApConfig(
                ssid = config.SSID?.trim(*charArrayOf()),
                passphrase = config.preSharedKey?.trim(*charArrayOf()).orEmpty(),
                security = security,
                band = when (band) {
                    // The legacy apBand uses 0 for 2.4 GHz and 1 for 5 GHz; any other value, or a
                    // missing field, gives null.
                    0 -> ManualHotspotBand.GHZ_2_4
                    1 -> ManualHotspotBand.GHZ_5
                    else -> null
                },
                channel = channel,
            )
        }.getOrNull()
    }

    // WifiConfiguration.KeyMgmt bit indices
    private const val NONE = 0
    private const val WPA_PSK = 1
    private const val WPA2_PSK = 4
    private const val SAE = 8
}
