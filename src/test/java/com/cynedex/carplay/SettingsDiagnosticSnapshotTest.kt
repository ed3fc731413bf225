/*
 * SettingsDiagnosticSnapshot.appendTo adds a JSON block between its BEGIN and END markers to a
 * report. "saved" holds the raw preferences per file, leaving out pairing entries. "effective"
 * holds each setting's loaded value, with an error object for a loader that throws.
 */
package com.cynedex.carplay

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsDiagnosticSnapshotTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theReportHoldsStoredAndResolvedSettingsWithoutPairingEntries() {
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putString("manual_hotspot_ssid", "MyCar")
            .putString("pairing_identity", "kept-on-device")
            .putString("manual_hotspot_channel", "36") // stored under the wrong type
            .commit()
        // The report already starts with "head", so the block must be found by its markers rather
        // than by its position.
        val report = StringBuilder("head\n").also { SettingsDiagnosticSnapshot.appendTo(it, context) }.toString()

        val json = JSONObject(report.substringAfter(SettingsDiagnosticSnapshot.BEGIN)
            .substringBefore(SettingsDiagnosticSnapshot.END))
        // Raw entries appear under the preference file's short name, "airplay".
        val saved = json.getJSONObject("saved").getJSONObject("airplay")
        assertEquals("MyCar", saved.getString("manual_hotspot_ssid"))
        assertFalse(saved.has("pairing_identity"))
        val effective = json.getJSONObject("effective")
        // Effective values use the loaders' camel-case names, not the preference keys.
        assertEquals("MyCar", effective.getString("manualHotspotSsid"))
        // A loader that throws gives an error entry for that setting alone.
        assertEquals(listOf("manualHotspotChannel"), effective.keys().asSequence()
            .filter { (effective.get(it) as? JSONObject)?.has("error") == true }.toList())
    }
}
