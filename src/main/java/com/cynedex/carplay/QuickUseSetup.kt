/*
 * Saves a one-time choice of in-car system and turns it into a fixed set of stored settings.
 * show() offers the choices in a non-dismissible dialog; picking one calls apply() and then
 * onApplied, while the secondary button only calls onSkipped and saves nothing. completed() and
 * selectedSystem() read back what apply() wrote.
 */
package com.cynedex.carplay

import android.app.Dialog
import android.content.Context
import com.cynedex.carplay.orchestration.WirelessHotspotMode

object QuickUseSetup {
    const val EXTRA_SKIPPED = "com.cynedex.carplay.QUICK_USE_SKIPPED"
    private const val PREFS = "carplay_quick_use_setup"

    fun completed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("completed", false)

    /**
     * Returns null when nothing was saved or the saved name matches no current entry.
     */
    fun selectedSystem(context: Context): QuickUseSystem? {
        val name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("system", null)
        return QuickUseSystem.entries.firstOrNull { it.name == name }
    }

    /**
     * Every system gets P2P hotspot mode, the system hook and high performance; cluster options
     * are on only for GALAXY_OS and Flyme options only for FLYME_AUTO, so OTHER turns both off.
     */
    fun apply(context: Context, system: QuickUseSystem) {
        AirPlayPersistence.saveWirelessHotspotMode(context, WirelessHotspotMode.WIFI_P2P)
        AirPlayPersistence.saveP2pSystemHook(context, true)
        AirPlayPersistence.saveWirelessHighPerformance(context, true)
        val galaxy = system == QuickUseSystem.GALAXY_OS
        val flyme = system == QuickUseSystem.FLYME_AUTO
        AirPlayPersistence.saveClusterEnabled(context, galaxy)
        AirPlayPersistence.saveClusterLbsHook(context, galaxy)
        AirPlayPersistence.saveFlymeAutoSettings(context, flyme)
        AirPlayPersistence.saveFlymeAudioCardLyrics(context, flyme)
        // Marked completed only after all settings above are saved.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("system", system.name).putBoolean("completed", true).apply()
    }

    fun show(context: Context, onApplied: (QuickUseSystem) -> Unit, onSkipped: () -> Unit): Dialog =
        CarPlayDialog(context)
            .title("请选择你的车机系统")
            .buttonList(QuickUseSystem.entries.map { it.label }) { index ->
                val system = QuickUseSystem.entries[index]
                apply(context, system)
                onApplied(system)
            }
            .secondary("暂不设置", onSkipped)
            .dismissible(false)
            .show()
}
