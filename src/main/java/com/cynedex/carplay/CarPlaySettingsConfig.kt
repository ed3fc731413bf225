/*
 * Moves a fixed allow-list of settings between two SharedPreferences files and a pretty-printed
 * JSON text file. export reads both preference files, keeps only allowed keys, overrides several
 * airplay entries with values from AirPlayPersistence, and encodes the result with type checks in
 * sorted order. parse checks the size, the format tag and every key, type and value, and returns a
 * Parsed. apply then replaces the allowed keys of each preference file with the parsed ones. The
 * read and save helpers move the text to and from Download/CarPlay/config.txt, using a plain file
 * before Android Q and a MediaStore Downloads entry from Q on, or read any content Uri the caller
 * supplies.
 */
package com.cynedex.carplay

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.cynedex.carplay.network.WifiP2pChannelSelection
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Portable app settings only. Only allow-listed keys are exported, so pairing
 * material, authentication data, tokens and Wi-Fi credentials stay on the device.
 */
object CarPlaySettingsConfig {
    const val FILE_NAME = "config.txt"
    /**
     * Used only in error messages; the real locations are built separately by legacyFile and
     * downloadUri, so a path change must be made in all three.
     */
    const val DISPLAY_PATH = "Download/CarPlay/$FILE_NAME"

    private const val AIRPLAY_PREFS = "xcertplay_airplay"
    private const val APP_PREFS = "diplay"
    /**
     * export writes this tag and parse requires an exact match, so a file with a different or
     * missing tag is rejected as a whole.
     */
    private const val FORMAT = "carplay-settings-v1"
    /**
     * 512 * 1024 = 524288 bytes. The same cap limits the stream reader and parse's UTF-8 length
     * check.
     */
    private const val MAX_BYTES = 512 * 1024

    /**
     * The exact airplay keys that are exported and accepted. A key added here also needs the right
     * type in booleanKeys or stringKeys, or it defaults to Integer in expectedType; otherwise
     * encode silently drops its values and decode rejects them.
     */
    private val airplayKeys = setOf(
        "display_scale_tenths",
        "main_corner_mask_enabled",
        "main_corner_radius_dp",
        "ui_scale_percent",
        "hevc_enabled",
        "xingrui_25_tuning",
        "hevc_software_decoder",
        "video_software_decoder",
        "video_decoder_avc",
        "video_decoder_hevc",
        "advanced_audio_channel_mapping",
        "microphone_gain_percent",
        "microphone_audio_source",
        "microphone_communication_mode",
        "call_echo_cancellation_enabled",
        "usb_charging_offer_ma",
        "wireless_enabled",
        "main_buffered_audio",
        "wireless_hotspot_mode",
        "wireless_high_performance",
        "wifi_p2p_channel",
        "p2p_system_hook",
        "p2p_station_isolation",
        "vehicle_data_enabled",
        "vehicle_profile_selection",
        "vehicle_data_features",
        "audio_format_profile",
        "fast_view_areas",
        "manual_hotspot_block_internet",
        "release_bluetooth_after_connect",
        "manual_hotspot_band",
        "manual_hotspot_channel",
        "manual_hotspot_security",
        "debug_logs_enabled",
        "manufacturer",
        "model",
        "oem_label",
        "display_fps",
        "cluster_enabled",
        "flyme_auto_hud_audio_tuning",
        "flyme_auto_wheel_control",
        "cluster_nav_widget",
        "cluster_direct_preview",
        "cluster_music_widget",
        "cluster_live2d",
        "cluster_live2d_x",
        "cluster_live2d_y",
        "cluster_live2d_scale",
        "cluster_live2d_model",
        "cluster_oem_lyrics",
        "cluster_fullscreen_lyrics",
        "cluster_fullscreen_lyrics_nav_priority",
        "cluster_fullscreen_lyrics_hue",
        "cluster_fullscreen_lyrics_size",
        "cluster_fullscreen_lyrics_density",
        "cluster_music_widget_x_percent",
        "cluster_music_widget_y_percent",
        "cluster_music_widget_scale_percent",
        "cluster_guidance_card",
        "cluster_guidance_card_x",
        "cluster_guidance_card_y",
        "cluster_guidance_card_scale",
        "cluster_guidance_card_font",
        "cluster_guidance_card_transparency",
        "cluster_rotation_degrees",
        "cluster_display_scale_percent",
        "cluster_video_mode",
        "cluster_pause_reference_map",
        "cluster_flyscreen_needs_navigation",
        "home_exit_button",
        "cluster_offset_x_percent",
        "cluster_offset_y_percent",
        "cluster_zoom_percent",
        "cluster_turn_map",
        "media_buffer_ms",
        "display_width_physical_mm",
        "display_physical_size_basis",
        "right_hand_drive",
        "hide_top_bar",
        "hide_bottom_bar",
        "include_nav_bar_in_video_size",
        "safe_area_draw_outside",
        "auto_start_on_boot",
        "hotspot_auto_start_on_boot",
        "media_keys_enabled",
        "wheel_key_fallback_enabled",
        "wheel_key_interception_enabled",
        "wheel_log_keys_enabled",
        "wheel_focus_grab_enabled",
        "call_key_code",
        "call_answer_binding",
        "call_hangup_binding",
        "key_diagnostics_enabled",
        "jallatec_call_key_broadcast",
        "media_key_custom",
        "media_key_source",
        "media_key_previous",
        "media_key_next",
        "media_key_play_pause",
        "local_logging_enabled",
        "media_exclusive_enabled",
        "carplay_audio_channel",
        "duck_music_for_prompts",
        "navigation_audio_channel",
        "navigation_audio_usage",
        "media_audio_channel",
        "media_audio_usage",
        "phone_audio_channel",
        "phone_audio_usage",
        "keep_in_foreground",
        "location_reporting_enabled",
        "wired_kernel_ncm",
        "airplay_keep_alive_enabled"
    )
    /**
     * Matches the whole key, so safe_area_1920x720 passes, but safe_area_123456x1 and
     * safe_area_1x1_old do not.
     */
    private val safeAreaKey = Regex("""safe_area_[0-9]{1,5}x[0-9]{1,5}""")
    /**
     * One or two digits only: wheel_log_template_7 and wheel_log_template_12 pass,
     * wheel_log_template_123 does not.
     */
    private val wheelTemplateKey =
        Regex("""wheel_log_template_[0-9]{1,2}""")
    /**
     * Shared by export, decode and apply, so these three always agree on which airplay keys take
     * part.
     */
    private fun allowedAirplayKey(key: String): Boolean =
        key in airplayKeys || safeAreaKey.matches(key) || wheelTemplateKey.matches(key)

    private val appKeys = setOf(
        "auto_connect",
        "theme_mode",
        "connection_animation_enabled"
    )

    /**
     * Holds keys from both sections (auto_connect and connection_animation_enabled come from the
     * app prefs), because expectedType serves both sections.
     */
    private val booleanKeys = setOf(
        "main_corner_mask_enabled",
        "hevc_enabled",
        "xingrui_25_tuning",
        "hevc_software_decoder",
        "video_software_decoder",
        "advanced_audio_channel_mapping",
        "microphone_communication_mode",
        "call_echo_cancellation_enabled",
        "wireless_enabled",
        "wireless_high_performance",
        "p2p_system_hook",
        "p2p_station_isolation",
        "main_buffered_audio",
        "vehicle_data_enabled",
        "fast_view_areas",
        "manual_hotspot_block_internet",
        "release_bluetooth_after_connect",
        "debug_logs_enabled",
        "cluster_enabled",
        "flyme_auto_hud_audio_tuning",
        "flyme_auto_wheel_control",
        "cluster_nav_widget",
        "cluster_direct_preview",
        "cluster_music_widget",
        "cluster_live2d",
        "cluster_oem_lyrics",
        "cluster_fullscreen_lyrics",
        "cluster_fullscreen_lyrics_nav_priority",
        "cluster_guidance_card",
        "cluster_pause_reference_map",
        "cluster_flyscreen_needs_navigation",
        "home_exit_button",
        "right_hand_drive",
        "hide_top_bar",
        "hide_bottom_bar",
        "include_nav_bar_in_video_size",
        "safe_area_draw_outside",
        "auto_start_on_boot",
        "hotspot_auto_start_on_boot",
        "media_keys_enabled",
        "wheel_key_fallback_enabled",
        "wheel_key_interception_enabled",
        "wheel_log_keys_enabled",
        "wheel_focus_grab_enabled",
        "key_diagnostics_enabled",
        "jallatec_call_key_broadcast",
        "media_key_custom",
        "local_logging_enabled",
        "media_exclusive_enabled",
        "duck_music_for_prompts",
        "keep_in_foreground",
        "location_reporting_enabled",
        "wired_kernel_ncm",
        "airplay_keep_alive_enabled",
        "auto_connect",
        "connection_animation_enabled"
    )

    private val stringKeys = setOf(
        "video_decoder_avc",
        "video_decoder_hevc",
        "wireless_hotspot_mode",
        "vehicle_profile_selection",
        "audio_format_profile",
        "manual_hotspot_band",
        "manual_hotspot_security",
        "manufacturer",
        "model",
        "oem_label",
        "cluster_live2d_model",
        "cluster_turn_map",
        "display_physical_size_basis",
        "carplay_audio_channel",
        "navigation_audio_channel",
        "media_audio_channel",
        "phone_audio_channel",
        "call_answer_binding",
        "call_hangup_binding"
    )

    /**
     * Branch order matters because the first match wins. Any key in no list, such as theme_mode or
     * manual_hotspot_channel, is treated as Integer. The boxed java.lang classes are needed here:
     * Kotlin's Boolean::class.java is the primitive class, whose isInstance is false for every
     * boxed value.
     */
    private fun expectedType(key: String): Class<*> = when {
        key in booleanKeys -> java.lang.Boolean::class.java
        key in stringKeys || safeAreaKey.matches(key) ||
            wheelTemplateKey.matches(key) -> String::class.java
        key == "vehicle_data_features" -> Set::class.java
        else -> java.lang.Integer::class.java
    }

    fun export(context: Context): String {
        // Takes all stored entries, keeps only allowed keys, and makes the map mutable so the
        // overrides below can replace entries.
        val airplay = context.getSharedPreferences(AIRPLAY_PREFS, Context.MODE_PRIVATE)
            .all
            .filterKeys { allowedAirplayKey(it) }
            .toMutableMap()
        // These overrides write the loader's result even when the key was never stored, so those
        // settings are always exported when encode accepts their type. Enum results are stored by
        // name to match their String entry in stringKeys.
        airplay["wireless_hotspot_mode"] =
            AirPlayPersistence.loadWirelessHotspotMode(context).name
        airplay["wifi_p2p_channel"] =
            AirPlayPersistence.loadWifiP2pChannel(context)
        airplay["p2p_system_hook"] =
            AirPlayPersistence.loadP2pSystemHook(context)
        airplay["p2p_station_isolation"] =
            AirPlayPersistence.loadP2pStationIsolation(context)
        airplay["wireless_high_performance"] =
            AirPlayPersistence.loadWirelessHighPerformance(context)
        airplay["main_buffered_audio"] =
            AirPlayPersistence.loadMainBufferedAudio(context)
        airplay["call_echo_cancellation_enabled"] =
            AirPlayPersistence.loadCallEchoCancellationEnabled(context)
        airplay["manual_hotspot_band"] =
            AirPlayPersistence.loadManualHotspotBand(context).name
        airplay["manual_hotspot_channel"] =
            AirPlayPersistence.loadManualHotspotChannel(context)
        val app = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
            .all
            .filterKeys { it in appKeys }
        // parse reads only format, airplay and app, so the human-readable note is written for
        // people and ignored on import.
        val root = JSONObject().apply {
            put("format", FORMAT)
            put("说明", "可分享的应用设置；不含配对身份、认证材料、令牌、Wi-Fi 密码及本机运行记录。")
            put("airplay", encode(airplay))
            put("app", encode(app))
        }
        // An indent of two spaces and a trailing newline keep the text file easy to read and edit
        // by hand.
        return root.toString(2) + "\n"
    }

    fun parse(text: String): Parsed {
        // Counts UTF-8 bytes, not characters. For example, 200,000 CJK characters take about
        // 600,000 bytes and are rejected. A malformed body then fails in the JSONObject
        // constructor.
        require(
            text.toByteArray(Charsets.UTF_8).size <=
                MAX_BYTES
        ) { "配置文件过大" }
        val root = JSONObject(text)
        // optString yields an empty string when format is absent, so a file with no tag also fails
        // this check.
        require(root.optString("format") == FORMAT) { "不是受支持的 CarPlay 配置文件" }
        // getJSONObject throws when a section is missing or is not an object, so both sections are
        // required, even if empty.
        val airplay = decode(root.getJSONObject("airplay")) { allowedAirplayKey(it) }
        // Rejects only when both bindings are present and equal. If the answer binding is absent,
        // or the hangup binding is absent while the answer binding is set, the check passes.
        require(
            airplay["call_answer_binding"] == null ||
                airplay["call_answer_binding"] != airplay["call_hangup_binding"]
        ) { "接听键和挂断键不能使用同一个按键" }
        val app = decode(root.getJSONObject("app")) { it in appKeys }
        return Parsed(airplay, app)
    }

    /**
     * The airplay section is committed before the app section, and there is no rollback if the
     * second commit fails.
     */
    fun apply(context: Context, parsed: Parsed) {
        val airplayPrefs =
            context.getSharedPreferences(AIRPLAY_PREFS, Context.MODE_PRIVATE)
        val appPrefs =
            context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
        // Passes the currently stored allowed keys for removal, so a setting missing from the
        // imported file reverts to its default. Keys outside the allow-list are never touched.
        applySection(
            airplayPrefs,
            parsed.airplay,
            airplayPrefs.all.keys.filter { allowedAirplayKey(it) }
        )
        // Runs after the airplay commit and before the app section, so it sees the newly imported
        // airplay values.
        AirPlayPersistence.syncLegacyFlymeAutoSettings(context)
        applySection(
            appPrefs,
            parsed.app,
            appPrefs.all.keys.filter { it in appKeys }
        )
    }

    /**
     * toSortedMap gives alphabetical key order, so the same settings always produce the same text.
     * Non-string set items are dropped, and the rest are sorted.
     */
    private fun encode(values: Map<String, Any?>): JSONObject =
        JSONObject().apply {
            values.toSortedMap().forEach { (key, value) ->
                val encoded = when (value) {
                    is Boolean -> value
                    is Int -> value
                    is Long -> value
                    is String -> value
                    is Set<*> -> JSONArray(value.filterIsInstance<String>().sorted())
                    else -> null
                }
                // Both conditions must hold. For example, an Int stored under a boolean key is
                // encodable but fails expectedType, so it is skipped without error.
                if (encoded != null && expectedType(key).isInstance(value)) put(key, encoded)
            }
        }

    private fun decode(
        values: JSONObject,
        allowed: (String) -> Boolean
    ): Map<String, Any?> {
        // A linked map keeps the keys in the order they appear in the file.
        val result = linkedMapOf<String, Any>()
        val names = values.keys()
        while (names.hasNext()) {
            val key = names.next()
            // One unknown key fails the whole import instead of being skipped.
            require(allowed(key)) { "配置中有不支持的设置：$key" }
            // A JSON null (org.json's NULL object) or a nested object falls to the else branch and
            // is rejected.
            val value: Any = when (val raw = values.get(key)) {
                is Boolean -> raw
                is String -> {
                    require(raw.length <= 4096) { "设置值过长：$key" }
                    raw
                }
                is Number -> raw.toString().toIntOrNull()
                    ?: throw IllegalArgumentException("设置数字无效：$key")
                is JSONArray -> {
                    // A linked set keeps the file order and merges duplicates, so ["a","a"] is
                    // stored as one item.
                    val strings = linkedSetOf<String>()
                    require(raw.length() <= 128) { "设置列表过长：$key" }
                    for (index in 0 until raw.length()) {
                        val item = raw.get(index)
                        require(item is String && item.length <= 256) {
                            "设置列表内容无效：$key"
                        }
                        strings.add(item)
                    }
                    strings
                }
                else -> throw IllegalArgumentException("设置类型无效：$key")
            }
            // Checked after conversion. The string "true" under a boolean key fails, and so does
            // the number 1.
            require(expectedType(key).isInstance(value)) {
                "设置类型与项目不符：$key"
            }
            if (key == "wifi_p2p_channel") {
                // The cast is sound because the type check above has already confirmed an Integer.
                // Channel validity is left to WifiP2pChannelSelection.isValid.
                require(WifiP2pChannelSelection.isValid(value as Int)) {
                    "Wi-Fi Direct 5 GHz 信道无效：$value"
                }
            }
            if (
                key == "call_answer_binding" ||
                key == "call_hangup_binding"
            ) {
                // Each binding string must parse through IndependentCallKey.parse to a non-null
                // result, so the stored text stays readable by that parser.
                require(IndependentCallKey.parse(value as String) != null) {
                    "电话键学习配置无效：$key"
                }
            }
            result[key] = value
        }
        return result
    }

    private fun applySection(
        prefs: SharedPreferences,
        values: Map<String, Any?>,
        existing: List<String>
    ) {
        // Removals are issued before puts on the same editor, so an imported key overrides its own
        // removal and ends up with the new value.
        prefs.edit().apply {
            existing.forEach(::remove)
            values.forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is String -> putString(key, value)
                    is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
        }.let { check(it.commit()) { "保存配置失败" } }
    }

    /**
     * A null stream from the resolver becomes an IOException. use closes the stream even when the
     * size limit throws.
     */
    fun read(context: Context, uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.use {
            readLimitedBytes(it).toString(Charsets.UTF_8)
        } ?: throw IOException("无法读取配置文件")

    fun readFromDownloads(context: Context): String {
        // Before Q, the file is read directly from the public Downloads directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = legacyFile()
            if (!file.isFile) throw IOException("未找到 $DISPLAY_PATH")
            return file.inputStream().use {
                readLimitedBytes(it).toString(Charsets.UTF_8)
            }
        }
        // From Q on, the file is found through a MediaStore query on name and folder; when no row
        // matches, the message tells the user to pick the file manually instead.
        val uri = downloadUri(context)
            ?: throw IOException("未找到 $DISPLAY_PATH，请用“选择 TXT 导入”")
        return read(context, uri)
    }

    fun saveToDownloads(context: Context, text: String) {
        // Before Q, the folder is created if needed and any existing file is overwritten.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = legacyFile()
            val directory = file.parentFile ?: throw IOException("无法访问下载目录")
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("无法创建下载目录")
            }
            file.writeText(text, Charsets.UTF_8)
            return
        }
        val resolver = context.contentResolver
        // When a matching row exists, it is truncated and rewritten in "wt" mode. A thrown error
        // and a null stream both end in the same IOException.
        downloadUri(context)?.let { uri ->
            runCatching {
                resolver.openOutputStream(uri, "wt")?.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                }
            }.onFailure {
                throw IOException("已有 config.txt 无法覆盖，请删除旧文件后重试")
            }.getOrNull() ?: throw IOException("已有 config.txt 无法覆盖，请删除旧文件后重试")
            return
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/CarPlay/"
            )
            // IS_PENDING set to 1 hides the new row from other apps until the write finishes and
            // it is set back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法在下载目录创建配置文件")
        try {
            resolver.openOutputStream(uri, "w")?.use {
                it.write(text.toByteArray(Charsets.UTF_8))
            } ?: throw IOException("无法写入配置文件")
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
        } catch (error: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw error
        }
    }

    private fun legacyFile(): File = File(
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "CarPlay"
        ),
        FILE_NAME
    )

    /**
     * The size is checked before each chunk is added. A stream of exactly 524288 bytes passes, but
     * one more byte throws before it is buffered, so memory stays bounded.
     */
    private fun readLimitedBytes(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            if (output.size() + count > MAX_BYTES) throw IOException("配置文件过大")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    private fun downloadUri(context: Context): Uri? {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        // RELATIVE_PATH is matched with its trailing slash, the same form saveToDownloads inserts.
        // Otherwise a file saved by this code would not be found again.
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME}=? AND " +
            "${MediaStore.MediaColumns.RELATIVE_PATH}=?"
        val arguments = arrayOf(FILE_NAME, "${Environment.DIRECTORY_DOWNLOADS}/CarPlay/")
        context.contentResolver.query(
            collection,
            projection,
            selection,
            arguments,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Column 0 is _ID because the projection asks only for that column. When several
                // rows match, only the first one is used.
                return ContentUris.withAppendedId(collection, cursor.getLong(0))
            }
        }
        return null
    }

    /**
     * Holds the checked values from decode, ready for apply. count is the total number of settings
     * in both sections; for example, 40 airplay entries plus 2 app entries gives 42.
     */
    data class Parsed(
        val airplay: Map<String, Any?>,
        val app: Map<String, Any?>
    ) {
        val count: Int
            get() = airplay.size + app.size
    }
}
