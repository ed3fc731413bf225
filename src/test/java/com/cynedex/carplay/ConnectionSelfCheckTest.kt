/*
 * Checks that ConnectionSelfCheck.run compares the app's saved manual hotspot settings with the
 * system soft-AP configuration and reports each field as OK or ISSUE. The test saves MANUAL mode
 * plus an SSID and passphrase, then sets a system configuration with a different SSID but the same
 * passphrase, WPA2 security and 5 GHz band. So one ISSUE line, for the name, is expected among the
 * OK lines.
 */
package com.cynedex.carplay

import android.content.Context
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import com.cynedex.carplay.ConnectionSelfCheck.Level
import com.cynedex.carplay.ConnectionSelfCheck.Result
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionSelfCheckTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theAppsHotspotSettingsAreComparedWithTheSystemHotspot() {
        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.MANUAL)
        // commit() writes synchronously, so the stored name and passphrase are settled before run
        // reads them.
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putString("manual_hotspot_ssid", "MyCar").putString("manual_hotspot_passphrase", "secret-pass")
            .commit()
        context.getSystemService(WifiManager::class.java)!!.setSoftApConfiguration(
            SoftApConfiguration.Builder().setSsid("Other")
                .setPassphrase("secret-pass", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .setBand(SoftApConfiguration.BAND_5GHZ).build())

        val results = ConnectionSelfCheck.run(context)

        val path = "车机 设置 → WLAN/个人热点"
        // containsAll ignores order and extra results; the whole list is the failure message, so a
        // mismatch shows everything run reported.
        assertTrue(results.toString(), results.containsAll(listOf(
            Result("", Level.ISSUE, "与系统设置不一致。请到 $path → 热点名称"),
            Result("", Level.OK, "与系统设置一致。"),
            Result("", Level.OK, "与系统设置一致：WPA2"),
            Result("", Level.OK, "与系统设置一致：GHZ_5"),
        )))
        // The passphrase is compared, but its text must not appear in any detail line, even when
        // it matches.
        assertTrue(results.none { "secret-pass" in it.detail })
    }
}
