/*
 * Builds a diagnostic text block that holds the app's settings as indented JSON. appendTo places
 * the result of capture between the BEGIN and END marker lines in a report builder. capture
 * assembles one JSON object with two tag fields and three sections. The "saved" section holds raw
 * preference maps from three preference files. The "effective" section holds values returned by
 * loader functions, and the "wheelControl" section describes how steering-wheel log lines map to
 * key actions. Every value passes through the private json extension, which turns Kotlin values
 * and several app types into org.json values, sorting map keys and set elements so repeated
 * snapshots line up.
 */
package com.cynedex.carplay

import android.content.Context
import com.cynedex.carplay.media.VideoDisplayMode
import com.cynedex.carplay.theme.CarPlayTheme
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own, so every capture reads the preferences and loaders again at the
 * moment it is called.
 */
internal object SettingsDiagnosticSnapshot {
    /**
     * The two marker lines make the JSON easy to find by searching for BEGIN and END within a
     * longer report text.
     */
    const val BEGIN = "--- Settings JSON (original values, no redaction) ---"
    const val END = "--- End settings JSON ---"

    /**
     * Writes BEGIN, the multi-line JSON, END, and then one extra blank line, in that order, so the
     * next section of the report starts after a gap.
     */
    fun appendTo(report: StringBuilder, context: Context) {
        report.append(BEGIN).append('\n')
        report.append(capture(context)).append('\n')
        report.append(END).append('\n').append('\n')
    }

    /**
     * Returns the whole tree as a string indented by two spaces per level, which is why appendTo
     * emits several lines between the markers.
     */
    fun capture(context: Context): String =
        JSONObject().apply {
            // Tags the layout of the object so a reader of the report can tell which structure of
            // sections and keys to expect.
            put("format", "carplay-diagnostic-settings-v1")
            // The value is a constant, so the snapshot always reports itself as unredacted
            // whatever the sections contain.
            put("redacted", false)
            // Entries here appear as the preference files hold them, keyed by their stored names,
            // before any loader logic has parsed them or filled in defaults.
            put(
                "saved",
                JSONObject().apply {
                    // Only keys with an exact prefix are dropped; for example "pair_x" and
                    // "lockdown_a" are removed, but "pairingMode" stays because it lacks the
                    // underscore after "pairing".
                    put(
                        "airplay",
                        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                            .all
                            // Identity and pairing entries are left out of the snapshot.
                            .filterKeys {
                                !it.startsWith("identity_") &&
                                    !it.startsWith("pairing_") &&
                                    !it.startsWith("pair_") &&
                                    !it.startsWith("lockdown_")
                            }
                            .json()
                    )
                    // The "diplay" preference file is dumped in full with no key filter. Every
                    // type SharedPreferences can store (Boolean, Int, Long, Float, String, Set)
                    // has a branch in json, so this call does not reach the error branch.
                    put("app", context.getSharedPreferences("diplay", Context.MODE_PRIVATE).all.json())
                    // The quick-use preference file is also copied unfiltered. Unlike the
                    // effective section, a throw here is not caught and would abort the whole
                    // capture.
                    put(
                        "quickUse",
                        context.getSharedPreferences("carplay_quick_use_setup", Context.MODE_PRIVATE)
                            .all
                            .json()
                    )
                }
            )
            // Holds values as the loaders return them, so a key missing from the saved maps can
            // still appear here with whatever the loader returns in its place.
            put(
                "effective",
                JSONObject().apply {
                    // Both the loader call and its conversion run inside the try. A failing loader
                    // or an unsupported result type therefore only replaces that one key with
                    // {"error": class simple name, "message": message or ""}, and the other keys
                    // are still written. For example, a NumberFormatException with a null message
                    // yields {"error":"NumberFormatException","message":""}. Only Exception is
                    // caught, so an Error thrown by a loader still escapes capture.
                    fun setting(name: String, read: () -> Any?) {
                        put(
                            name,
                            try {
                                // A loader returning null is turned into JSONObject.NULL by json,
                                // so the key is still written with a JSON null rather than being
                                // left out.
                                read().json()
                            } catch (e: Exception) {
                                JSONObject()
                                    .put("error", e::class.java.simpleName)
                                    .put("message", e.message.orEmpty())
                            }
                        )
                    }
                    // Each line pairs one output key with one loader call. JSONObject.put replaces
                    // an earlier value under the same name, so each key name has to stay unique
                    // within this object or the earlier reading is lost.
                    setting("rememberedMainScreenSize") { AirPlayPersistence.loadRememberedMainScreenSize(context) }
                    setting("mainCornerMaskEnabled") { AirPlayPersistence.loadMainCornerMaskEnabled(context) }
                    setting("mainCornerRadiusDp") { AirPlayPersistence.loadMainCornerRadiusDp(context) }
                    setting("displayScalePercent") { AirPlayPersistence.loadDisplayScalePercent(context) }
                    setting("clusterDisplayScalePercent") { AirPlayPersistence.loadClusterDisplayScalePercent(context) }
                    setting("hevcEnabled") { AirPlayPersistence.loadHevcEnabled(context) }
                    setting("xingrui25Tuning") { AirPlayPersistence.loadXingrui25Tuning(context) }
                    setting("dexOptimizationStatus") { AirPlayPersistence.loadDexOptimizationStatus(context) }
                    setting("uiScalePercent") { AirPlayPersistence.loadUiScalePercent(context) }
                    setting("hevcSoftwareDecoderEnabled") { AirPlayPersistence.loadHevcSoftwareDecoderEnabled(context) }
                    setting("preferSoftwareVideoDecoder") { AirPlayPersistence.loadPreferSoftwareVideoDecoder(context) }
                    setting("advancedAudioChannelMapping") { AirPlayPersistence.loadAdvancedAudioChannelMapping(context) }
                    setting("wirelessEnabled") { AirPlayPersistence.loadWirelessEnabled(context) }
                    setting("releaseBluetoothAfterConnect") { AirPlayPersistence.loadReleaseBluetoothAfterConnect(context) }
                    setting("mfiTarget") { AirPlayPersistence.loadMfiTarget(context) }
                    setting("mfiI2cPath") { AirPlayPersistence.loadMfiI2cPath(context) }
                    setting("remoteMfiServer") { AirPlayPersistence.loadRemoteMfiServer(context) }
                    setting("remoteMfiToken") { AirPlayPersistence.loadRemoteMfiToken(context) }
                    setting("localMfiCertificateUri") { AirPlayPersistence.loadLocalMfiCertificateUri(context) }
                    setting("localMfiPrivateKeyUri") { AirPlayPersistence.loadLocalMfiPrivateKeyUri(context) }
                    setting("wirelessHotspotMode") { AirPlayPersistence.loadWirelessHotspotMode(context) }
                    setting("wirelessHighPerformance") { AirPlayPersistence.loadWirelessHighPerformance(context) }
                    setting("mainBufferedAudio") { AirPlayPersistence.loadMainBufferedAudio(context) }
                    setting("wifiP2pChannel") { AirPlayPersistence.loadWifiP2pChannel(context) }
                    setting("p2pSystemHook") { AirPlayPersistence.loadP2pSystemHook(context) }
                    setting("p2pStationIsolation") { AirPlayPersistence.loadP2pStationIsolation(context) }
                    setting("vehicleDataEnabled") { AirPlayPersistence.loadVehicleDataEnabled(context) }
                    setting("vehicleProfileSelection") { AirPlayPersistence.loadVehicleProfileSelection(context) }
                    setting("vehicleDataFeatures") { AirPlayPersistence.loadVehicleDataFeatures(context) }
                    setting("audioFormatProfile") { AirPlayPersistence.loadAudioFormatProfile(context) }
                    setting("fastViewAreas") { AirPlayPersistence.loadFastViewAreas(context) }
                    setting("savedSafeAreaSizes") { AirPlayPersistence.loadSavedSafeAreaSizes(context) }
                    setting("fastViewAreaCustomSizes") { AirPlayPersistence.loadFastViewAreaCustomSizes(context) }
                    setting("learnedFastViewAreaSizes") { AirPlayPersistence.loadLearnedFastViewAreaSizes(context) }
                    setting("manualHotspotShareInternet") { AirPlayPersistence.loadManualHotspotShareInternet(context) }
                    setting("existingWifiSsid") { AirPlayPersistence.loadExistingWifiSsid(context) }
                    setting("existingWifiPassphrase") { AirPlayPersistence.loadExistingWifiPassphrase(context) }
                    setting("manualHotspotSsid") { AirPlayPersistence.loadManualHotspotSsid(context) }
                    setting("manualHotspotPassphrase") { AirPlayPersistence.loadManualHotspotPassphrase(context) }
                    setting("manualHotspotBand") { AirPlayPersistence.loadManualHotspotBand(context) }
                    setting("manualHotspotChannel") { AirPlayPersistence.loadManualHotspotChannel(context) }
                    setting("manualHotspotInterface") { AirPlayPersistence.loadManualHotspotInterface(context) }
                    setting("manualHotspotSecurity") { AirPlayPersistence.loadManualHotspotSecurity(context) }
                    setting("debugLogsEnabled") { AirPlayPersistence.loadDebugLogsEnabled(context) }
                    setting("localLoggingEnabled") { AirPlayPersistence.loadLocalLoggingEnabled(context) }
                    setting("autoStartOnBoot") { AirPlayPersistence.loadAutoStartOnBoot(context) }
                    setting("hotspotAutoStartOnBoot") { AirPlayPersistence.loadHotspotAutoStartOnBoot(context) }
                    setting("hotspotBootStatus") { AirPlayPersistence.loadHotspotBootStatus(context) }
                    setting("locationReportingEnabled") { AirPlayPersistence.loadLocationReportingEnabled(context) }
                    setting("manufacturer") { AirPlayPersistence.loadManufacturer(context) }
                    setting("model") { AirPlayPersistence.loadModel(context) }
                    setting("oemLabel") { AirPlayPersistence.loadOemLabel(context) }
                    setting("fps") { AirPlayPersistence.loadFps(context) }
                    setting("clusterEnabled") { AirPlayPersistence.loadClusterEnabled(context) }
                    setting("flymeAutoHudAudioTuning") { AirPlayPersistence.loadFlymeAutoHudAudioTuning(context) }
                    setting("flymeAudioCardLyrics") { AirPlayPersistence.loadFlymeAudioCardLyrics(context) }
                    setting("flymeAutoWheelControl") { AirPlayPersistence.loadFlymeAutoWheelControl(context) }
                    setting("clusterNavWidget") { AirPlayPersistence.loadClusterNavWidget(context) }
                    setting("clusterDirectPreview") { AirPlayPersistence.loadClusterDirectPreview(context) }
                    setting("clusterMusicWidget") { AirPlayPersistence.loadClusterMusicWidget(context) }
                    setting("clusterLive2D") { AirPlayPersistence.loadClusterLive2D(context) }
                    setting("clusterLive2DPlacement") { AirPlayPersistence.loadClusterLive2DPlacement(context) }
                    setting("clusterLive2DModel") { AirPlayPersistence.loadClusterLive2DModel(context) }
                    setting("clusterOemLyrics") { AirPlayPersistence.loadClusterOemLyrics(context) }
                    setting("clusterFullScreenLyrics") { AirPlayPersistence.loadClusterFullScreenLyrics(context) }
                    setting("clusterFullScreenLyricsNavPriority") { AirPlayPersistence.loadClusterFullScreenLyricsNavPriority(context) }
                    setting("clusterFullScreenLyricsHue") { AirPlayPersistence.loadClusterFullScreenLyricsHue(context) }
                    setting("clusterFullScreenLyricsSize") { AirPlayPersistence.loadClusterFullScreenLyricsSize(context) }
                    setting("clusterFullScreenLyricsDensity") { AirPlayPersistence.loadClusterFullScreenLyricsDensity(context) }
                    setting("clusterMusicWidgetPosition") { AirPlayPersistence.loadClusterMusicWidgetPosition(context) }
                    setting("clusterMusicWidgetScale") { AirPlayPersistence.loadClusterMusicWidgetScale(context) }
                    setting("clusterGuidanceCard") { AirPlayPersistence.loadClusterGuidanceCard(context) }
                    setting("clusterGuidanceCardPlacement") { AirPlayPersistence.loadClusterGuidanceCardPlacement(context) }
                    setting("clusterGuidanceCardScale") { AirPlayPersistence.loadClusterGuidanceCardScale(context) }
                    setting("clusterGuidanceCardFont") { AirPlayPersistence.loadClusterGuidanceCardFont(context) }
                    setting("clusterGuidanceCardTransparency") { AirPlayPersistence.loadClusterGuidanceCardTransparency(context) }
                    setting("clusterRotation") { AirPlayPersistence.loadClusterRotation(context) }
                    setting("clusterFlyscreenNeedsNavigation") { AirPlayPersistence.loadClusterFlyscreenNeedsNavigation(context) }
                    setting("usbChargingOfferMa") { AirPlayPersistence.loadUsbChargingOfferMa(context) }
                    setting("clusterLbsHook") { AirPlayPersistence.loadClusterLbsHook(context) }
                    setting("homeExitButton") { AirPlayPersistence.loadHomeExitButton(context) }
                    setting("clusterDisplayId") { AirPlayPersistence.loadClusterDisplayId(context) }
                    setting("clusterVideoMode") { AirPlayPersistence.loadClusterVideoMode(context) }
                    setting("clusterVideoViewport") { AirPlayPersistence.loadClusterVideoViewport(context) }
                    setting("clusterTurnMap") { AirPlayPersistence.loadClusterTurnMap(context) }
                    setting("lastManeuverType") { AirPlayPersistence.loadLastManeuverType(context) }
                    setting("mediaBufferMillis") { AirPlayPersistence.loadMediaBufferMillis(context) }
                    setting("widthPhysicalMm") { AirPlayPersistence.loadWidthPhysicalMm(context) }
                    setting("physicalSizeBasis") { AirPlayPersistence.loadPhysicalSizeBasis(context) }
                    setting("maximumDetectedDisplay") { AirPlayPersistence.loadMaximumDetectedDisplay(context) }
                    setting("rightHandDrive") { AirPlayPersistence.loadRightHandDrive(context) }
                    setting("hideTopBar") { AirPlayPersistence.loadHideTopBar(context) }
                    setting("hideBottomBar") { AirPlayPersistence.loadHideBottomBar(context) }
                    setting("includeNavBarInVideoSize") { AirPlayPersistence.loadIncludeNavBarInVideoSize(context) }
                    setting("safeAreaDrawOutside") { AirPlayPersistence.loadSafeAreaDrawOutside(context) }
                    setting("customAirPlayIconFile") { AirPlayPersistence.loadCustomAirPlayIconFile(context) }
                    setting("mediaKeysEnabled") { AirPlayPersistence.loadMediaKeysEnabled(context) }
                    setting("wheelKeyInterceptionEnabled") { AirPlayPersistence.loadWheelKeyInterceptionEnabled(context) }
                    setting("wheelKeyFallbackEnabled") { AirPlayPersistence.loadWheelKeyFallbackEnabled(context) }
                    setting("wheelFocusGrabEnabled") { AirPlayPersistence.loadWheelFocusGrabEnabled(context) }
                    setting("wheelLogTemplates") { AirPlayPersistence.loadWheelLogTemplates(context) }
                    setting("mediaKeySource") { AirPlayPersistence.loadMediaKeySource(context) }
                    setting("mediaKeyMapping") { AirPlayPersistence.loadMediaKeyMapping(context) }
                    setting("callKeyCode") { AirPlayPersistence.loadCallKeyCode(context) }
                    setting("callAnswerBinding") { AirPlayPersistence.loadCallAnswerBinding(context) }
                    setting("callHangupBinding") { AirPlayPersistence.loadCallHangupBinding(context) }
                    setting("keyDiagnosticsEnabled") { AirPlayPersistence.loadKeyDiagnosticsEnabled(context) }
                    setting("jallatecCallKeyBroadcast") { AirPlayPersistence.loadJallatecCallKeyBroadcast(context) }
                    setting("lastMediaKey") { AirPlayPersistence.loadLastMediaKey(context) }
                    setting("mediaExclusiveEnabled") { AirPlayPersistence.loadMediaExclusiveEnabled(context) }
                    setting("carPlayAudioChannel") { AirPlayPersistence.loadCarPlayAudioChannel(context) }
                    setting("navigationAudioChannel") { AirPlayPersistence.loadNavigationAudioChannel(context) }
                    setting("navigationAudioUsage") { AirPlayPersistence.loadNavigationAudioUsage(context) }
                    setting("mediaAudioChannel") { AirPlayPersistence.loadMediaAudioChannel(context) }
                    setting("mediaAudioUsage") { AirPlayPersistence.loadMediaAudioUsage(context) }
                    setting("phoneAudioChannel") { AirPlayPersistence.loadPhoneAudioChannel(context) }
                    setting("phoneAudioUsage") { AirPlayPersistence.loadPhoneAudioUsage(context) }
                    setting("duckMusicForPrompts") { AirPlayPersistence.loadDuckMusicForPrompts(context) }
                    setting("microphoneGainPercent") { AirPlayPersistence.loadMicrophoneGainPercent(context) }
                    setting("microphoneAudioSource") { AirPlayPersistence.loadMicrophoneAudioSource(context) }
                    setting("microphoneCommunicationMode") { AirPlayPersistence.loadMicrophoneCommunicationMode(context) }
                    setting("callEchoCancellationEnabled") { AirPlayPersistence.loadCallEchoCancellationEnabled(context) }
                    setting("wiredKernelNcm") { AirPlayPersistence.loadWiredKernelNcm(context) }
                    setting("keepAliveEnabled") { AirPlayPersistence.loadKeepAliveEnabled(context) }
                    setting("keepAliveLastAtMillis") { AirPlayPersistence.loadKeepAliveLastAtMillis(context) }
                    setting("keyInterceptionStatus") { AirPlayPersistence.loadKeyInterceptionStatus(context) }
                    setting("keepInForeground") { AirPlayPersistence.loadKeepInForeground(context) }
                    // The same loader is asked twice with different MIME type strings, giving
                    // separate keys for the AVC and HEVC decoder overrides.
                    setting("videoDecoderAvc") { AirPlayPersistence.loadVideoDecoderOverride(context, "video/avc") }
                    setting("videoDecoderHevc") { AirPlayPersistence.loadVideoDecoderOverride(context, "video/hevc") }
                    // Both keys read the same loader and differ only in the display mode passed
                    // in. Any CarPlayWebDisplayConfig returned is flattened by its dedicated
                    // branch in json.
                    setting("webDisplay110") { AirPlayPersistence.loadWebDisplay(context, VideoDisplayMode.MAIN) }
                    setting("webDisplay111") { AirPlayPersistence.loadWebDisplay(context, VideoDisplayMode.CLUSTER) }
                    // The last six entries come from DiPlayPreferences, CarPlayTheme and
                    // QuickUseSetup instead of AirPlayPersistence, but they pass through the same
                    // error capture.
                    setting("autoConnect") { DiPlayPreferences.autoConnect(context) }
                    setting("phoneAddress") { DiPlayPreferences.phoneAddress(context) }
                    setting("phoneName") { DiPlayPreferences.phoneName(context) }
                    setting("themeMode") { CarPlayTheme.mode(context) }
                    setting("quickUseCompleted") { QuickUseSetup.completed(context) }
                    setting("quickUseSystem") { QuickUseSetup.selectedSystem(context) }
                }
            )
            // Groups the wheel-control view, which combines the key mapping and log templates per
            // index instead of listing them as separate settings.
            put(
                "wheelControl",
                JSONObject().apply {
                    // The helper is declared again here because its unqualified put resolves to
                    // the receiver of the enclosing apply. This copy writes into the wheelControl
                    // object, while the earlier one writes into effective.
                    fun setting(name: String, read: () -> Any?) {
                        put(
                            name,
                            try {
                                read().json()
                            } catch (e: Exception) {
                                JSONObject()
                                    .put("error", e::class.java.simpleName)
                                    .put("message", e.message.orEmpty())
                            }
                        )
                    }
                    // The logcat command is read through the helper, so a throw from it becomes an
                    // error object under this key only.
                    setting("logcatCommand") { WheelLogMonitor.logcatCommand() }
                    // A fixed descriptive string is put directly, outside the helper, since
                    // nothing here can throw.
                    put("templateMatch", "log_body_contains_template")
                    // The mapping and templates are loaded once before the loop, and each index
                    // reuses them. An exception anywhere in this block replaces the whole actions
                    // value with a single error object instead of a partial list.
                    setting("actions") {
                        val mapping = AirPlayPersistence.loadMediaKeyMapping(context)
                        val templates = AirPlayPersistence.loadWheelLogTemplates(context)
                        // The result is a List, so the Iterable branch keeps the order of
                        // WHEEL_LOG_INDEXES. Each element's keys are re-sorted by the Map branch
                        // to customKeyCode, forwardKeyCode, index, label, logTemplate. A templates
                        // lookup that yields null is written as JSON null.
                        MediaKeys.WHEEL_LOG_INDEXES.map { index ->
                            mapOf(
                                "index" to index,
                                "label" to MediaKeys.labelForIndex(index),
                                "customKeyCode" to mapping.codeFor(index),
                                "forwardKeyCode" to MediaKeys.standardCodeForIndex(index),
                                "logTemplate" to templates[index]
                            )
                        }
                    }
                }
            )
        }.toString(2)

    /**
     * Converts a value into something JSONObject and JSONArray accept, recursing into containers.
     * Maps are sorted by the string form of each key, and keys are written as strings, so Int key
     * 3 becomes "3". Sets are sorted by toString, so {9, 10} becomes [10, 9], because "10" sorts
     * before "9" as text. The Set branch comes before Iterable so that sets are sorted while lists
     * and other iterables keep their order. Pair and Triple become two- and three-element arrays.
     * The app data types are rebuilt as Maps and converted again, so their fields also come out
     * key-sorted. Any other type reaches error(), which throws IllegalStateException naming the
     * class. Inside setting, that exception is turned into an error entry.
     */
    private fun Any?.json(): Any = when (this) {
        // org.json's put with a Kotlin null removes the key, so null is mapped to JSONObject.NULL
        // to keep the key present with a JSON null value.
        null -> JSONObject.NULL
        is Boolean, is Number, is String -> this
        is Enum<*> -> name
        is File -> absolutePath
        is Map<*, *> -> JSONObject().also { target ->
            entries.sortedBy { entry -> entry.key.toString() }.forEach { (key, value) ->
                target.put(key.toString(), value.json())
            }
        }
        is Set<*> -> JSONArray(sortedBy { it.toString() }.map { it.json() })
        is Iterable<*> -> JSONArray(map { it.json() })
        is Pair<*, *> -> JSONArray(listOf(first.json(), second.json()))
        is Triple<*, *, *> -> JSONArray(listOf(first.json(), second.json(), third.json()))
        is MediaKeyMapping -> mapOf(
            "custom" to custom,
            "previous" to previous,
            "next" to next,
            "playPause" to playPause
        ).json()
        is CarPlayWebDisplayConfig -> mapOf(
            "enabled" to enabled,
            "preview" to preview,
            "width" to width,
            "height" to height
        ).json()
        is ClusterVideoViewport -> mapOf(
            "offsetXPercent" to offsetXPercent,
            "offsetYPercent" to offsetYPercent,
            "zoomPercent" to zoomPercent
        ).json()
        is RememberedMainScreenSize -> mapOf(
            "width" to width,
            "height" to height,
            "physicalWidth" to physicalWidth,
            "physicalHeight" to physicalHeight,
            "hideTopBar" to hideTopBar,
            "hideBottomBar" to hideBottomBar,
            "includeNavBar" to includeNavBar
        ).json()
        else -> error("Unsupported diagnostic setting type: ${javaClass.simpleName}")
    }
}
