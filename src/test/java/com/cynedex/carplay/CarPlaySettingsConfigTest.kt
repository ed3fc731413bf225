/*
 * Round-trips the app's settings through CarPlaySettingsConfig's JSON text. export reads two
 * SharedPreferences files ("xcertplay_airplay" and "diplay"), parse turns the text back into a
 * config, and apply writes it back. The tests cover a restore into wiped preferences, a refused
 * import with a wrongly typed value that leaves every stored value as it was, and a save followed
 * by a read through the Downloads file.
 */
package com.cynedex.carplay

import android.content.Context
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotDefaults
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarPlaySettingsConfigTest {
    private val context = RuntimeEnvironment.getApplication()
    private val airplay = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
    private val app = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)

    @Test
    fun exportThenImportIntoFreshPreferencesRestoresTheSettings() {
        // Covers string, int and boolean values; the passphrase is set only to show that it does
        // not survive the round trip.
        airplay.edit()
            .putString("call_answer_binding", IndependentCallKey.flyme(1)!!.token)
            .putString("call_hangup_binding", IndependentCallKey.media(5)!!.token)
            .putString("manual_hotspot_band", "GHZ_2_4")
            .putInt("wifi_p2p_channel", 36)
            .putBoolean("flyme_auto_hud_audio_tuning", true)
            .putString("manual_hotspot_passphrase", "kept-on-device")
            .commit()
        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.MANUAL)
        app.edit().putBoolean("auto_connect", true).commit()
        // Both files are wiped after export, so every value checked below can only have come from
        // the exported text.
        val text = CarPlaySettingsConfig.export(context)
        airplay.edit().clear().commit()
        app.edit().clear().commit()

        CarPlaySettingsConfig.apply(context, CarPlaySettingsConfig.parse(text))

        // IndependentCallKey tokens take the form kind:number, e.g. flyme(1) gives "flyme:1" and
        // media(5) gives "media:5".
        assertEquals("flyme:1", AirPlayPersistence.loadCallAnswerBinding(context))
        assertEquals("media:5", AirPlayPersistence.loadCallHangupBinding(context))
        assertEquals(WirelessHotspotMode.MANUAL, AirPlayPersistence.loadWirelessHotspotMode(context))
        assertEquals(ManualHotspotBand.GHZ_2_4, AirPlayPersistence.loadManualHotspotBand(context))
        assertEquals(36, AirPlayPersistence.loadWifiP2pChannel(context))
        // The import's sync lets the Flyme Auto wheel control follow the HUD flag the file holds.
        assertTrue(AirPlayPersistence.loadFlymeAutoWheelControl(context))
        assertTrue(DiPlayPreferences.autoConnect(context))
        // Wi-Fi credentials are not exported.
        assertEquals(ManualHotspotDefaults.PASSPHRASE, AirPlayPersistence.loadManualHotspotPassphrase(context))
    }

    @Test
    fun importWithAValueOfTheWrongTypeIsRefusedAndChangesNothing() {
        airplay.edit().putBoolean("cluster_enabled", true).commit()
        val before = airplay.all
        val text = """{"format":"carplay-settings-v1","app":{},
            "airplay":{"cluster_enabled":false,"call_answer_binding":4}}"""

        assertThrows(IllegalArgumentException::class.java) {
            CarPlaySettingsConfig.apply(context, CarPlaySettingsConfig.parse(text))
        }
        // Compares full snapshots of the file, so any partial write before the failure shows up as
        // a difference.
        assertEquals(before, airplay.all)
        assertTrue(AirPlayPersistence.loadClusterEnabled(context))
    }

    @Test
    fun settingsGoOutAndComeBackThroughTheDownloadsFile() {
        airplay.edit().putString("call_answer_binding", IndependentCallKey.flyme(1)!!.token).commit()
        CarPlaySettingsConfig.saveToDownloads(context, CarPlaySettingsConfig.export(context))
        // A shorter export overwrites the file with no tail of the old one left.
        airplay.edit().clear().putInt("wifi_p2p_channel", 36).commit()
        CarPlaySettingsConfig.saveToDownloads(context, CarPlaySettingsConfig.export(context))
        airplay.edit().clear().commit()

        CarPlaySettingsConfig.apply(context,
            CarPlaySettingsConfig.parse(CarPlaySettingsConfig.readFromDownloads(context)))

        assertEquals(36, AirPlayPersistence.loadWifiP2pChannel(context))
        assertFalse(airplay.contains("call_answer_binding"))
    }
}
