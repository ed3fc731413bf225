/*
 * Reads and writes the app's settings in one private SharedPreferences file, and holds no state of
 * its own. Each load reads one key, or a small group of keys, and returns a fixed default when the
 * key is absent. A few loads also pass the value through a sanitizer or validity check from
 * another type. Private helpers cover booleans, ints, strings, enums stored by name, and
 * comma-separated number pairs. Each save ends with apply(), which updates the in-memory copy at
 * once and writes to disk later. Settings that belong together are written through a single editor
 * so they commit as one.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.SharedPreferences
import com.cynedex.carplay.airplay.AudioFormatProfile
import com.cynedex.carplay.airplay.CarPlayDisplayScale
import com.cynedex.carplay.media.MediaAudioChannel
import com.cynedex.carplay.media.MicrophoneGain
import com.cynedex.carplay.media.NavigationAudioChannel
import com.cynedex.carplay.media.PhoneAudioChannel
import com.cynedex.carplay.media.VideoDisplayMode
import com.cynedex.carplay.network.WifiP2pChannelSelection
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotDefaults
import com.cynedex.carplay.orchestration.ManualHotspotSecurity
import com.cynedex.carplay.orchestration.MfiTarget
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import java.io.File

/**
 * The app's settings in SharedPreferences "xcertplay_airplay". Keys and value types are the ones
 * CarPlaySettingsConfig exports and imports; enum settings are stored by name, and a stored value
 * that no longer parses reads as its default.
 */
object AirPlayPersistence {
    /**
     * Every accessor goes through this one file name, so renaming it leaves all previously stored
     * settings unread and every load falls back to its default.
     */
    private const val PREFS = "xcertplay_airplay"

    /**
     * The preferences object is looked up on each call; Android caches it per name, so repeated
     * lookups return the same instance rather than reopening the file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * getBoolean and getInt throw ClassCastException when the key holds a value of another type,
     * for example an int written as a string by an import.
     */
    private fun bool(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)
    private fun int(context: Context, key: String, default: Int) = prefs(context).getInt(key, default)
    /**
     * The lookup uses a null default and substitutes afterwards, so the fallback covers an absent
     * key and a stored null alike. A stored empty string is returned as it is, not replaced by the
     * default.
     */
    private fun string(context: Context, key: String, default: String = "") = prefs(context).getString(key, null) ?: default
    /**
     * Each of these overloads opens its own editor, so several settings saved by separate calls
     * are not written together as one group.
     */
    private fun put(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
    private fun put(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()
    private fun put(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    /**
     * Matching is by exact constant name. An absent key, a renamed or removed constant, or a name
     * in a different case all give the default: "WIFI_P2P" matches, while "wifi_p2p" does not.
     */
    private inline fun <reified T : Enum<T>> enum(context: Context, key: String, default: T): T {
        val name = prefs(context).getString(key, null)
        return enumValues<T>().firstOrNull { it.name == name } ?: default
    }

    // "1280x720,800x480" or "3:12,4:13" to a list of number pairs; malformed entries are skipped.
    private fun pairs(context: Context, key: String, separator: Char): List<Pair<Int, Int>> =
        string(context, key).split(',').mapNotNull { entry ->
            val parts = entry.trim().split(separator)
            // Parsing examples: "1280x720" gives (1280, 720). "1280x" gives a second part of ""
            // and is skipped. " 1280 x 720" keeps the inner spaces after trim, so toIntOrNull
            // fails and the entry is skipped.
            val first = parts.getOrNull(0)?.toIntOrNull()
            val second = parts.getOrNull(1)?.toIntOrNull()
            // An entry must have exactly two parts, so "1x2x3" is dropped. An absent or empty key
            // splits into a single "" entry and yields an empty list.
            if (parts.size == 2 && first != null && second != null) first to second else null
        }

    // Main screen and video.
    fun loadRememberedMainScreenSize(context: Context): RememberedMainScreenSize? {
        // Only the width key decides whether a size was remembered. If width is stored but the
        // other keys are missing, they read as 0 or false rather than giving null.
        val prefs = prefs(context)
        if (!prefs.contains("remembered_main_width")) return null
        return RememberedMainScreenSize(
            width = prefs.getInt("remembered_main_width", 0),
            height = prefs.getInt("remembered_main_height", 0),
            physicalWidth = prefs.getInt("remembered_main_physical_width", 0),
            physicalHeight = prefs.getInt("remembered_main_physical_height", 0),
            hideTopBar = prefs.getBoolean("remembered_main_hide_top_bar", false),
            hideBottomBar = prefs.getBoolean("remembered_main_hide_bottom_bar", false),
            includeNavBar = prefs.getBoolean("remembered_main_include_nav_bar", false),
        )
    }
    fun loadMainCornerMaskEnabled(context: Context) = bool(context, "main_corner_mask_enabled", false)
    fun saveMainCornerMaskEnabled(context: Context, enabled: Boolean) = put(context, "main_corner_mask_enabled", enabled)
    /**
     * A radius of 0 is the default; the mask's visibility is governed separately by the enabled
     * flag, and CarPlayHostActivity reapplies both on each resume.
     */
    fun loadMainCornerRadiusDp(context: Context) = int(context, "main_corner_radius_dp", 0)
    fun saveMainCornerRadiusDp(context: Context, value: Int) = put(context, "main_corner_radius_dp", value)
    /**
     * Unlike the display scale just below, this percentage is returned as stored, with no
     * sanitizing.
     */
    fun loadUiScalePercent(context: Context) = int(context, "ui_scale_percent", 100)
    // display_scale_tenths keeps its old name; CarPlayDisplayScale migrates values stored in tenths.
    fun loadDisplayScalePercent(context: Context) =
        CarPlayDisplayScale.sanitize(int(context, "display_scale_tenths", CarPlayDisplayScale.DEFAULT_PERCENT))
    /**
     * The percentage is written unchanged under the old key; the sanitizing happens only on load.
     * CarPlayHostActivity also calls this to step the scale down after a high-resolution session
     * drops quickly.
     */
    fun saveDisplayScalePercent(context: Context, percent: Int) = put(context, "display_scale_tenths", percent)
    /**
     * The cluster scale has its own key but shares the main scale's default and sanitizer.
     */
    fun loadClusterDisplayScalePercent(context: Context) =
        CarPlayDisplayScale.sanitize(int(context, "cluster_display_scale_percent", CarPlayDisplayScale.DEFAULT_PERCENT))
    fun loadAudioFormatProfile(context: Context) = enum(context, "audio_format_profile", AudioFormatProfile.STANDARD)
    fun loadHevcEnabled(context: Context) = bool(context, "hevc_enabled", false)
    fun loadXingrui25Tuning(context: Context) = bool(context, "xingrui_25_tuning", false)
    fun loadHevcSoftwareDecoderEnabled(context: Context) = bool(context, "hevc_software_decoder", false)
    fun loadPreferSoftwareVideoDecoder(context: Context) = bool(context, "video_software_decoder", false)
    /**
     * Only the AVC and HEVC MIME types have an override key. Any other type, and a blank stored
     * name such as "  " for "video/hevc", both yield null. CarPlayHostActivity puts only the
     * non-null results into the sink's override map.
     */
    fun loadVideoDecoderOverride(context: Context, mime: String): String? = when (mime) {
        "video/avc" -> string(context, "video_decoder_avc")
        "video/hevc" -> string(context, "video_decoder_hevc")
        else -> ""
    }.takeIf { it.isNotBlank() }
    /**
     * Like the decoder and audio settings, this is read only when CarPlayHostActivity builds a new
     * media sink. That happens only when the display size changes, so a change made during a
     * session waits for the next sink.
     */
    fun loadFps(context: Context) = int(context, "display_fps", 60)
    /**
     * The state is stored by its enum name and read back through the enum helper, so an absent or
     * unrecognized name reads as UNKNOWN.
     */
    internal fun loadDexOptimizationStatus(context: Context) =
        enum(context, "dex_optimization_status", DexOptimization.State.UNKNOWN)
    internal fun saveDexOptimizationStatus(context: Context, state: DexOptimization.State) =
        put(context, "dex_optimization_status", state.name)
    fun loadFastViewAreas(context: Context) = bool(context, "fast_view_areas", false)
    /**
     * The custom and learned lists share the "WxH,WxH" format. CarPlayHostActivity joins them and
     * removes duplicates, and only when fast view areas are turned on.
     */
    fun loadFastViewAreaCustomSizes(context: Context) = pairs(context, "fast_view_area_custom_sizes", 'x')
    fun loadLearnedFastViewAreaSizes(context: Context) = pairs(context, "learned_fast_view_area_sizes", 'x')
    /**
     * This is the inverse of pairs(): (1280, 720) and (800, 480) are stored as "1280x720,800x480".
     * An empty list stores "", which reads back as an empty list.
     */
    fun saveLearnedFastViewAreaSizes(context: Context, sizes: List<Pair<Int, Int>>) =
        put(context, "learned_fast_view_area_sizes", sizes.joinToString(",") { "${it.first}x${it.second}" })
    /** Saved safe areas by screen size ("1920x720"), from the safe_area_WxH keys. */
    fun loadSavedSafeAreaSizes(context: Context): Map<String, String> =
        prefs(context).all.mapNotNull { (key, value) ->
            Regex("""safe_area_([0-9]+x[0-9]+)""").matchEntire(key)?.let { match ->
                (value as? String)?.let { match.groupValues[1] to it }
            }
        }.toMap()
    /**
     * 0 is the default when no physical width has been stored.
     */
    fun loadWidthPhysicalMm(context: Context) = int(context, "display_width_physical_mm", 0)
    fun loadPhysicalSizeBasis(context: Context) = string(context, "display_physical_size_basis")
    /**
     * Only the first well-formed pair counts: "1920x720" gives (1920, 720). An absent or malformed
     * value gives null.
     */
    fun loadMaximumDetectedDisplay(context: Context): Pair<Int, Int>? =
        pairs(context, "maximum_detected_display", 'x').firstOrNull()
    fun loadRightHandDrive(context: Context) = bool(context, "right_hand_drive", false)
    fun loadHideTopBar(context: Context) = bool(context, "hide_top_bar", false)
    fun loadHideBottomBar(context: Context) = bool(context, "hide_bottom_bar", false)
    fun loadIncludeNavBarInVideoSize(context: Context) = bool(context, "include_nav_bar_in_video_size", false)
    fun loadSafeAreaDrawOutside(context: Context) = bool(context, "safe_area_draw_outside", false)
    fun loadHomeExitButton(context: Context) = bool(context, "home_exit_button", false)
    /**
     * The icon is a fixed-name file in app-private storage, not a preference entry. The result is
     * null unless a regular file exists there.
     */
    fun loadCustomAirPlayIconFile(context: Context): File? =
        File(context.filesDir, "custom-airplay-icon.png").takeIf { it.isFile }
    /**
     * The keys are built from the display id: id 2 reads "web_display_2_enabled" and so on. A
     * display with nothing stored comes back disabled, without preview, at 1920×720.
     */
    fun loadWebDisplay(context: Context, displayId: Int) = CarPlayWebDisplayConfig(
        enabled = bool(context, "web_display_${displayId}_enabled", false),
        preview = bool(context, "web_display_${displayId}_preview", false),
        width = int(context, "web_display_${displayId}_width", 1920),
        height = int(context, "web_display_${displayId}_height", 720),
    )

    // Audio and microphone; defaults as AndroidMediaSink's.
    fun loadAdvancedAudioChannelMapping(context: Context) = bool(
        context,
        "advanced_audio_channel_mapping",
        context.resources.getBoolean(R.bool.config_advanced_audio_channel_mapping),
    )
    /**
     * This flag and the buffer length below are read together with the other audio settings when a
     * media sink is constructed.
     */
    fun loadMainBufferedAudio(context: Context) = bool(context, "main_buffered_audio", false)
    fun loadMediaBufferMillis(context: Context) = int(context, "media_buffer_ms", 300)
    /**
     * CarPlayHostActivity compares this to BLUETOOTH on every read of bluetoothAudioActive, so a
     * change applies immediately without a new sink.
     */
    internal fun loadCarPlayAudioChannel(context: Context) =
        enum(context, "carplay_audio_channel", CarPlayAudioChannel.CARPLAY)
    fun loadNavigationAudioChannel(context: Context) =
        enum(context, "navigation_audio_channel", NavigationAudioChannel.NAVIGATION)
    /**
     * Unlike the other channels, the raw string goes to MediaAudioChannel.of, which decides the
     * fallback for an empty or unknown value; an absent key arrives as "".
     */
    fun loadMediaAudioChannel(context: Context) = MediaAudioChannel.of(string(context, "media_audio_channel"))
    fun loadPhoneAudioChannel(context: Context) = enum(context, "phone_audio_channel", PhoneAudioChannel.CALL)
    /**
     * -1 is the default for each of these usage overrides. They are passed to the media sink as
     * its custom usages.
     */
    fun loadNavigationAudioUsage(context: Context) = int(context, "navigation_audio_usage", -1)
    fun loadMediaAudioUsage(context: Context) = int(context, "media_audio_usage", -1)
    fun loadPhoneAudioUsage(context: Context) = int(context, "phone_audio_usage", -1)
    fun loadDuckMusicForPrompts(context: Context) = bool(context, "duck_music_for_prompts", true)
    fun loadMediaExclusiveEnabled(context: Context) = bool(context, "media_exclusive_enabled", true)
    /**
     * The stored percentage is passed through MicrophoneGain.sanitize, the same way the display
     * scale is.
     */
    fun loadMicrophoneGainPercent(context: Context) =
        MicrophoneGain.sanitize(int(context, "microphone_gain_percent", MicrophoneGain.DEFAULT_PERCENT))
    fun loadMicrophoneAudioSource(context: Context) = int(context, "microphone_audio_source", -1)
    fun loadMicrophoneCommunicationMode(context: Context) = bool(context, "microphone_communication_mode", true)
    fun loadCallEchoCancellationEnabled(context: Context) = bool(context, "call_echo_cancellation_enabled", true)

    // Connection.
    fun loadWirelessEnabled(context: Context) = bool(context, "wireless_enabled", true)
    fun loadWirelessHotspotMode(context: Context) =
        enum(context, "wireless_hotspot_mode", WirelessHotspotMode.WIFI_P2P)
    fun saveWirelessHotspotMode(context: Context, mode: WirelessHotspotMode) =
        put(context, "wireless_hotspot_mode", mode.name)
    fun loadWirelessHighPerformance(context: Context) = bool(context, "wireless_high_performance", false)
    fun saveWirelessHighPerformance(context: Context, enabled: Boolean) =
        put(context, "wireless_high_performance", enabled)
    /**
     * A stored channel is kept only when WifiP2pChannelSelection.isValid accepts it. Any other
     * stored number reads as DEFAULT_CHANNEL, so a bad value can never reach the caller.
     */
    fun loadWifiP2pChannel(context: Context) =
        int(context, "wifi_p2p_channel", WifiP2pChannelSelection.DEFAULT_CHANNEL)
            .takeIf(WifiP2pChannelSelection::isValid) ?: WifiP2pChannelSelection.DEFAULT_CHANNEL
    fun loadP2pSystemHook(context: Context) = bool(context, "p2p_system_hook", false)
    fun saveP2pSystemHook(context: Context, enabled: Boolean) = put(context, "p2p_system_hook", enabled)
    fun loadP2pStationIsolation(context: Context) = bool(context, "p2p_station_isolation", false)
    fun loadReleaseBluetoothAfterConnect(context: Context) = bool(context, "release_bluetooth_after_connect", false)
    fun loadWiredKernelNcm(context: Context) = bool(context, "wired_kernel_ncm", false)
    fun loadUsbChargingOfferMa(context: Context) = int(context, "usb_charging_offer_ma", 1000)
    fun loadKeepAliveEnabled(context: Context) = bool(context, "airplay_keep_alive_enabled", false)
    fun saveKeepAliveEnabled(context: Context, enabled: Boolean) = put(context, "airplay_keep_alive_enabled", enabled)
    /**
     * This is the only Long setting. The typed helpers cover only Boolean, Int and String, so it
     * reads and writes the preferences directly.
     */
    fun loadKeepAliveLastAtMillis(context: Context) = prefs(context).getLong("keep_alive_last_at_millis", 0L)
    fun saveKeepAliveLastAtMillis(context: Context, millis: Long) =
        prefs(context).edit().putLong("keep_alive_last_at_millis", millis).apply()
    /**
     * Both default to an empty string when unset.
     */
    fun loadExistingWifiSsid(context: Context) = string(context, "existing_wifi_ssid")
    fun loadExistingWifiPassphrase(context: Context) = string(context, "existing_wifi_passphrase")
    fun saveExistingWifiSsid(context: Context, ssid: String) = put(context, "existing_wifi_ssid", ssid)
    fun saveExistingWifiPassphrase(context: Context, passphrase: String) = put(context, "existing_wifi_passphrase", passphrase)
    /**
     * The defaults apply only when the key is absent. A saved empty SSID or passphrase is returned
     * as empty, not replaced.
     */
    fun loadManualHotspotSsid(context: Context) = string(context, "manual_hotspot_ssid", ManualHotspotDefaults.SSID)
    fun loadManualHotspotPassphrase(context: Context) =
        string(context, "manual_hotspot_passphrase", ManualHotspotDefaults.PASSPHRASE)
    fun saveManualHotspotSsid(context: Context, ssid: String) = put(context, "manual_hotspot_ssid", ssid)
    fun saveManualHotspotPassphrase(context: Context, passphrase: String) = put(context, "manual_hotspot_passphrase", passphrase)
    /**
     * The band and security fall back to ManualHotspotDefaults when the stored name does not match
     * a constant.
     */
    fun loadManualHotspotBand(context: Context): ManualHotspotBand =
        enum(context, "manual_hotspot_band", ManualHotspotDefaults.BAND)
    fun loadManualHotspotSecurity(context: Context): ManualHotspotSecurity =
        enum(context, "manual_hotspot_security", ManualHotspotDefaults.SECURITY)
    /** 0 is the automatic channel. */
    fun loadManualHotspotChannel(context: Context) = int(context, "manual_hotspot_channel", 0)
    /** Null lets the hotspot interface be chosen automatically. */
    fun loadManualHotspotInterface(context: Context): String? =
        string(context, "manual_hotspot_interface").takeIf { it.isNotBlank() }
    /**
     * The key records blocking, so the result is inverted: an absent key reads as false, and
     * sharing is on.
     */
    fun loadManualHotspotShareInternet(context: Context) = !bool(context, "manual_hotspot_block_internet", false)
    /**
     * The boot receiver reads this flag to decide whether to open the CarPlay screen. The hotspot
     * flag below is rechecked while the hotspot is being applied at boot.
     */
    fun loadAutoStartOnBoot(context: Context) = bool(context, "auto_start_on_boot", false)
    fun loadHotspotAutoStartOnBoot(context: Context) = bool(context, "hotspot_auto_start_on_boot", false)
    fun saveAutoStartOnBoot(context: Context, enabled: Boolean) = put(context, "auto_start_on_boot", enabled)
    fun saveHotspotAutoStartOnBoot(context: Context, enabled: Boolean) = put(context, "hotspot_auto_start_on_boot", enabled)
    /**
     * Null means no status has ever been saved, which callers can tell apart from an empty saved
     * text.
     */
    fun loadHotspotBootStatus(context: Context): String? = prefs(context).getString("hotspot_boot_status", null)
    fun saveHotspotBootStatus(context: Context, text: String) = put(context, "hotspot_boot_status", text)
    fun loadLocationReportingEnabled(context: Context) = bool(context, "location_reporting_enabled", false)
    fun loadVehicleDataEnabled(context: Context) = bool(context, "vehicle_data_enabled", false)
    fun loadVehicleProfileSelection(context: Context) = string(context, "vehicle_profile_selection")
    /**
     * SharedPreferences does not allow the returned set to be modified, so a copy is returned. An
     * absent key gives an empty set.
     */
    fun loadVehicleDataFeatures(context: Context): Set<String> =
        prefs(context).getStringSet("vehicle_data_features", null).orEmpty().toSet()
    fun loadManufacturer(context: Context) = string(context, "manufacturer")
    fun loadModel(context: Context) = string(context, "model")
    fun loadOemLabel(context: Context) = string(context, "oem_label")

    // MFi authentication: device-local, never exported.
    fun loadMfiTarget(context: Context) = enum(context, "mfi_target", MfiTarget.USB_CH341)
    /**
     * These three default to an empty string when unset.
     */
    fun loadMfiI2cPath(context: Context) = string(context, "mfi_i2c_path")
    fun loadRemoteMfiServer(context: Context) = string(context, "remote_mfi_server")
    fun loadRemoteMfiToken(context: Context) = string(context, "remote_mfi_token")
    /**
     * These two return null when never saved, unlike the string() loads, so "never chosen" stays
     * distinct from an empty value.
     */
    fun loadLocalMfiCertificateUri(context: Context): String? =
        prefs(context).getString("local_mfi_certificate_uri", null)
    fun loadLocalMfiPrivateKeyUri(context: Context): String? =
        prefs(context).getString("local_mfi_private_key_uri", null)
    /**
     * Saves write exactly what they are given; nothing here validates a path, server, token or
     * URI.
     */
    fun saveMfiTarget(context: Context, target: MfiTarget) = put(context, "mfi_target", target.name)
    fun saveMfiI2cPath(context: Context, path: String) = put(context, "mfi_i2c_path", path)
    fun saveRemoteMfiServer(context: Context, server: String) = put(context, "remote_mfi_server", server)
    fun saveRemoteMfiToken(context: Context, token: String) = put(context, "remote_mfi_token", token)
    fun saveLocalMfiCertificateUri(context: Context, uri: String) = put(context, "local_mfi_certificate_uri", uri)
    fun saveLocalMfiPrivateKeyUri(context: Context, uri: String) = put(context, "local_mfi_private_key_uri", uri)

    // Logs.
    fun loadDebugLogsEnabled(context: Context) = bool(context, "debug_logs_enabled", false)
    /**
     * The local logging flag is read by CarPlayHostActivity for every log line it writes, so
     * turning it off stops file logging at once.
     */
    fun saveDebugLogsEnabled(context: Context, enabled: Boolean) = put(context, "debug_logs_enabled", enabled)
    fun loadLocalLoggingEnabled(context: Context) = bool(context, "local_logging_enabled", false)
    fun loadKeepInForeground(context: Context) = bool(context, "keep_in_foreground", false)

    // Flyme Auto: one preset held in two flags.
    fun loadFlymeAutoHudAudioTuning(context: Context) = bool(context, "flyme_auto_hud_audio_tuning", false)
    fun loadFlymeAutoWheelControl(context: Context) = bool(context, "flyme_auto_wheel_control", false)
    /**
     * Both flags are written with the same value in one editor, so a save keeps them equal.
     */
    fun saveFlymeAutoSettings(context: Context, enabled: Boolean) = prefs(context).edit()
        .putBoolean("flyme_auto_hud_audio_tuning", enabled)
        .putBoolean("flyme_auto_wheel_control", enabled)
        .apply()
    /** Settings from an older version or file may hold only one of the two flags: the other follows it. */
    fun syncLegacyFlymeAutoSettings(context: Context) {
        val prefs = prefs(context)
        // This acts only when exactly one of the two keys exists. When both exist or neither does,
        // nothing is written.
        if (prefs.contains("flyme_auto_hud_audio_tuning") != prefs.contains("flyme_auto_wheel_control")) {
            // Both flags are set to the OR of the two values. Example: only the audio key is
            // stored, as true; the missing wheel key reads as its default false; the OR is true,
            // so both are now stored as true.
            saveFlymeAutoSettings(context, loadFlymeAutoHudAudioTuning(context) || loadFlymeAutoWheelControl(context))
        }
    }
    fun loadFlymeAudioCardLyrics(context: Context) = bool(context, "flyme_audio_card_lyrics", false)
    fun saveFlymeAudioCardLyrics(context: Context, enabled: Boolean) =
        put(context, "flyme_audio_card_lyrics", enabled)

    // Keys.
    fun loadMediaKeysEnabled(context: Context) = bool(context, "media_keys_enabled", true)
    /**
     * CarPlayHostActivity starts its wheel-log reader only when this equals
     * MediaKeys.SOURCE_WHEEL_LOG and at least one template is saved.
     */
    fun loadMediaKeySource(context: Context) = int(context, "media_key_source", MediaKeys.SOURCE_VENDOR)
    fun saveMediaKeySource(context: Context, source: Int) = put(context, "media_key_source", source)
    /**
     * With nothing stored, the mapping is not custom and every key code is -1.
     */
    fun loadMediaKeyMapping(context: Context) = MediaKeyMapping(
        custom = bool(context, "media_key_custom", false),
        previous = int(context, "media_key_previous", -1),
        next = int(context, "media_key_next", -1),
        playPause = int(context, "media_key_play_pause", -1),
    )
    /**
     * The four fields are written in one editor, so a mapping is never half-saved.
     */
    fun saveMediaKeyMapping(context: Context, mapping: MediaKeyMapping) = prefs(context).edit()
        .putBoolean("media_key_custom", mapping.custom)
        .putInt("media_key_previous", mapping.previous)
        .putInt("media_key_next", mapping.next)
        .putInt("media_key_play_pause", mapping.playPause).apply()
    fun loadLastMediaKey(context: Context) = int(context, "last_media_key", -1)
    fun loadWheelKeyInterceptionEnabled(context: Context) = bool(context, "wheel_key_interception_enabled", false)
    fun loadWheelKeyFallbackEnabled(context: Context) = bool(context, "wheel_key_fallback_enabled", false)
    fun loadWheelFocusGrabEnabled(context: Context) = bool(context, "wheel_focus_grab_enabled", false)
    fun loadKeyInterceptionStatus(context: Context): String? =
        prefs(context).getString("key_interception_status", null)
    /** HID index to the log text that marks that wheel key (wheel_log_template_N). */
    fun loadWheelLogTemplates(context: Context): Map<Int, String> =
        prefs(context).all.mapNotNull { (key, value) ->
            val index = key.removePrefix("wheel_log_template_").takeIf { it != key }?.toIntOrNull()
            // The index is taken from the key's suffix: "wheel_log_template_3" gives 3. A key
            // without the prefix is left unchanged by removePrefix and is then dropped by takeIf.
            // A non-numeric suffix, a non-string value or a blank value is skipped.
            if (index != null && value is String && value.isNotBlank()) index to value else null
        }.toMap()
    /**
     * Saving a blank template keeps the key, but the load above ignores it.
     */
    fun saveWheelLogTemplate(context: Context, index: Int, template: String) = put(context, "wheel_log_template_$index", template)
    fun loadCallKeyCode(context: Context) = int(context, "call_key_code", -1)
    /** An IndependentCallKey token, or null when no valid key was learned. */
    fun loadCallAnswerBinding(context: Context): String? = callBinding(context, "call_answer_binding")
    /**
     * The hang-up binding goes through the same validation as the answer binding.
     */
    fun loadCallHangupBinding(context: Context): String? = callBinding(context, "call_hangup_binding")
    /**
     * These saves store the token without checking it. A token that IndependentCallKey.parse
     * rejects is stored, but reads back as null.
     */
    fun saveCallAnswerBinding(context: Context, token: String) = put(context, "call_answer_binding", token)
    fun saveCallHangupBinding(context: Context, token: String) = put(context, "call_hangup_binding", token)
    /**
     * The parse result is used only as a validity test; the stored string itself is what gets
     * returned.
     */
    private fun callBinding(context: Context, key: String) =
        prefs(context).getString(key, null)?.takeIf { IndependentCallKey.parse(it) != null }
    fun loadKeyDiagnosticsEnabled(context: Context) = bool(context, "key_diagnostics_enabled", false)
    fun loadJallatecCallKeyBroadcast(context: Context) = bool(context, "jallatec_call_key_broadcast", false)

    // Instrument cluster.
    fun loadClusterEnabled(context: Context) = bool(context, "cluster_enabled", false)
    fun saveClusterEnabled(context: Context, enabled: Boolean) = put(context, "cluster_enabled", enabled)
    /**
     * The LBS hook setting is read and written by LbsInterceptionSettings against this same
     * preferences file, so its key is not named here.
     */
    fun loadClusterLbsHook(context: Context) = LbsInterceptionSettings.load(prefs(context))
    fun saveClusterLbsHook(context: Context, enabled: Boolean) = LbsInterceptionSettings.save(prefs(context), enabled)
    fun loadClusterDirectPreview(context: Context) = bool(context, "cluster_direct_preview", false)
    fun loadClusterNavWidget(context: Context) = bool(context, "cluster_nav_widget", false)
    fun loadClusterFlyscreenNeedsNavigation(context: Context) = bool(context, "cluster_flyscreen_needs_navigation", false)
    /** -1 finds the cluster display by name. */
    fun loadClusterDisplayId(context: Context) = int(context, "cluster_display_id", -1)
    /**
     * The mode is stored as an int and mapped through VideoDisplayMode.fromValue, with 0 read when
     * unset.
     */
    fun loadClusterVideoMode(context: Context) = VideoDisplayMode.fromValue(int(context, "cluster_video_mode", 0))
    /**
     * The three stored values are passed through normalized() before they are returned. The save
     * below writes the viewport's fields as they are given.
     */
    fun loadClusterVideoViewport(context: Context) = ClusterVideoViewport(
        offsetXPercent = int(context, "cluster_offset_x_percent", 0),
        offsetYPercent = int(context, "cluster_offset_y_percent", 0),
        zoomPercent = int(context, "cluster_zoom_percent", 100),
    ).normalized()
    fun saveClusterVideoViewport(context: Context, viewport: ClusterVideoViewport) = prefs(context).edit()
        .putInt("cluster_offset_x_percent", viewport.offsetXPercent)
        .putInt("cluster_offset_y_percent", viewport.offsetYPercent)
        .putInt("cluster_zoom_percent", viewport.zoomPercent).apply()
    fun loadClusterRotation(context: Context) = int(context, "cluster_rotation_degrees", 0)
    /** Calibrated iPhone maneuver type to cluster turn id, stored as "type:id,type:id". */
    fun loadClusterTurnMap(context: Context): Map<Int, Int> = pairs(context, "cluster_turn_map", ':').toMap()
    /**
     * -1 is read when no maneuver type has been saved.
     */
    fun loadLastManeuverType(context: Context) = int(context, "last_maneuver_type", -1)
    fun saveLastManeuverType(context: Context, type: Int) = put(context, "last_maneuver_type", type)
    fun loadClusterMusicWidget(context: Context) = bool(context, "cluster_music_widget", false)
    fun saveClusterMusicWidget(context: Context, enabled: Boolean) = put(context, "cluster_music_widget", enabled)
    fun loadClusterMusicWidgetPosition(context: Context) =
        int(context, "cluster_music_widget_x_percent", 50) to int(context, "cluster_music_widget_y_percent", 50)
    /**
     * The x and y percentages are written in one editor, so a position is stored as a whole.
     */
    fun saveClusterMusicWidgetPosition(context: Context, xPercent: Int, yPercent: Int) = prefs(context).edit()
        .putInt("cluster_music_widget_x_percent", xPercent).putInt("cluster_music_widget_y_percent", yPercent).apply()
    fun loadClusterMusicWidgetScale(context: Context) = int(context, "cluster_music_widget_scale_percent", 100)
    fun loadClusterLive2D(context: Context) = bool(context, "cluster_live2d", false)
    /**
     * The Triple holds x, y and scale in that order.
     */
    fun loadClusterLive2DPlacement(context: Context) = Triple(
        int(context, "cluster_live2d_x", 50),
        int(context, "cluster_live2d_y", 50),
        int(context, "cluster_live2d_scale", 100),
    )
    /** The imported model's path for ClusterLive2DModelStore.importedFile; empty for the built-in model. */
    fun loadClusterLive2DModel(context: Context) = string(context, "cluster_live2d_model")
    fun loadClusterOemLyrics(context: Context) = bool(context, "cluster_oem_lyrics", false)
    fun loadClusterFullScreenLyrics(context: Context) = bool(context, "cluster_fullscreen_lyrics", false)
    fun saveClusterFullScreenLyrics(context: Context, enabled: Boolean) = put(context, "cluster_fullscreen_lyrics", enabled)
    /**
     * Navigation priority is on by default, so full-screen lyrics give way to guidance unless the
     * user turns it off.
     */
    fun loadClusterFullScreenLyricsNavPriority(context: Context) =
        bool(context, "cluster_fullscreen_lyrics_nav_priority", true)
    fun loadClusterFullScreenLyricsHue(context: Context) = int(context, "cluster_fullscreen_lyrics_hue", 200)
    fun loadClusterFullScreenLyricsSize(context: Context) = int(context, "cluster_fullscreen_lyrics_size", 100)
    fun saveClusterFullScreenLyricsSize(context: Context, percent: Int) = put(context, "cluster_fullscreen_lyrics_size", percent)
    fun loadClusterFullScreenLyricsDensity(context: Context) = int(context, "cluster_fullscreen_lyrics_density", 100)
    fun saveClusterFullScreenLyricsDensity(context: Context, percent: Int) = put(context, "cluster_fullscreen_lyrics_density", percent)
    /** Full-screen lyrics give way to active guidance when navigation has priority. */
    fun shouldShowClusterFullScreenLyrics(context: Context, guidanceActive: Boolean) =
        loadClusterFullScreenLyrics(context) &&
            !(guidanceActive && loadClusterFullScreenLyricsNavPriority(context))
    fun loadClusterGuidanceCard(context: Context) = bool(context, "cluster_guidance_card", false)
    /**
     * The placement pair holds x first, then y; each defaults to 50.
     */
    fun loadClusterGuidanceCardPlacement(context: Context) =
        int(context, "cluster_guidance_card_x", 50) to int(context, "cluster_guidance_card_y", 50)
    fun loadClusterGuidanceCardScale(context: Context) = int(context, "cluster_guidance_card_scale", 100)
    fun loadClusterGuidanceCardFont(context: Context) = int(context, "cluster_guidance_card_font", 100)
    fun loadClusterGuidanceCardTransparency(context: Context) = int(context, "cluster_guidance_card_transparency", 0)
}
