/*
 * Builds the whole settings home screen in code. rebuild applies the day/night palette and fills a
 * vertical page with section cards inside a ScrollView, then restores the earlier scroll offset
 * after layout. Most controls read and write AirPlayPersistence directly, and choices, imports and
 * key learning call rebuild afterwards so every row shows current values. Slow work runs through
 * background, which returns results to the UI thread only while the activity is alive. Key events
 * go first to any media-key or call-key learning session and then to the normal dispatch.
 */
package com.cynedex.carplay

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.cynedex.carplay.airplay.AirPlayDisplayConfig
import com.cynedex.carplay.airplay.CarPlayDisplayScale
import com.cynedex.carplay.device.DiPlayRefreshHook
import com.cynedex.carplay.media.MicrophoneLevelMeter
import com.cynedex.carplay.media.VideoDecoderCapabilities
import com.cynedex.carplay.network.CarHotspotController
import com.cynedex.carplay.network.HotspotCapability
import com.cynedex.carplay.orchestration.ExistingWifiCredentials
import com.cynedex.carplay.orchestration.ManualHotspotValidation
import com.cynedex.carplay.orchestration.MfiTarget
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import com.cynedex.carplay.theme.CarPlayPalette
import com.cynedex.carplay.theme.CarPlayTheme
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * 首页与设置：连接 CarPlay、选择 iPhone、无线连接方式、主屏缩放与圆角、仪表画面与组件位置、主题、
 * 连接动画和快速设置。界面用代码搭建；主题或设置变化时整页重建，并保持滚动位置。
 */
class DiPlayActivity : Activity() {
    val handler = Handler(Looper.getMainLooper())
    private var scroll: ScrollView? = null
    /**
     * A single lambda instance, so DiPlayRefreshHook.remove in onDestroy gets the same object that
     * was added.
     */
    private val refresh: () -> Unit = { rebuild() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiPlayBootstrap.ensure(this)
        rebuild()
        // Headlight or day/night changes rebuild the page in the new palette.
        DiPlayRefreshHook.add(refresh)
        val acknowledged = getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE).getBoolean(NOTICE_ACKNOWLEDGED, false)
        // On the first run the notice is shown. Quick setup is offered only after acknowledgement,
        // either here or from the notice's button.
        if (acknowledged) offerQuickUseSetup() else showFirstInstallNotice()
    }

    override fun onDestroy() {
        DiPlayRefreshHook.remove(refresh)
        super.onDestroy()
    }

    /**
     * Opens the CarPlay screen. In Wi-Fi Direct mode a group still held on the head unit is offered
     * for reset first; [reset] is true once that group is gone.
     */
    fun connect(reset: Boolean) {
        // Only wireless use in Wi-Fi Direct mode checks for a leftover group. Wired use, other
        // hotspot modes and reset = true go straight to the host activity.
        if (!reset && AirPlayPersistence.loadWirelessEnabled(this) &&
            AirPlayPersistence.loadWirelessHotspotMode(this) == WirelessHotspotMode.WIFI_P2P
        ) {
            val manager = getSystemService(WifiP2pManager::class.java)
            val channel = manager?.initialize(this, mainLooper, null)
            // If the P2P manager or channel is missing, the check is skipped and the host opens
            // directly.
            if (manager != null && channel != null) {
                // requestGroupInfo answers asynchronously. A null group means nothing is held, so
                // the channel is closed and connect runs again with reset = true, which skips this
                // check.
                manager.requestGroupInfo(channel) { group ->
                    if (group == null) {
                        channel.close()
                        connect(true)
                    } else {
                        CarPlayDialog(this)
                            .title("Wi-Fi Direct 被占用")
                            .message("车机上已有 Wi-Fi Direct 网络「${group.networkName}」，可能来自其他投屏应用。重置后才能建立无线 CarPlay。")
                            .negative("取消") { channel.close() }
                            .positive("重置并连接") {
                                // The removal result goes to ResetWirelessGroupActionListener,
                                // which is given the manager, the channel and this activity.
                                manager.removeGroup(channel, ResetWirelessGroupActionListener(manager, channel, this))
                            }
                            .dismissible(false)
                            .show()
                    }
                }
                // Returns here so the host is not started until the group check has answered.
                return
            }
        }
        startActivity(Intent(this, CarPlayHostActivity::class.java))
    }

    /** A key pressed while the settings are open goes first to a media-key or call-key learning session. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        MediaKeyLearning.capture(event.keyCode) || callKeyCaptured(event.keyCode) || super.dispatchKeyEvent(event)

    /**
     * The key code is turned into an IndependentCallKey using the saved media key mapping before
     * the call-key session sees it.
     */
    private fun callKeyCaptured(keyCode: Int) =
        IndependentCallKeyLearning.capture(IndependentCallKey.fromKey(keyCode, AirPlayPersistence.loadMediaKeyMapping(this)))

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    fun zoomText(zoom: Int) = "画面缩放：$zoom%"

    private fun showFirstInstallNotice() {
        CarPlayDialog(this)
            .title("使用须知")
            .message("本应用在车机上接入 iPhone 的 CarPlay：有线连接使用 USB，无线连接使用蓝牙和 Wi-Fi。行驶中请勿操作设置，并遵守交通法规。")
            .positive("我已了解") {
                // The acknowledgement is stored before quick setup is offered, so the notice is
                // shown only until it is accepted.
                getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(NOTICE_ACKNOWLEDGED, true).apply()
                offerQuickUseSetup()
            }
            .dismissible(false)
            .show()
    }

    private fun offerQuickUseSetup() {
        // Setup is not offered once it is completed, or when this activity's intent carries the
        // skipped extra.
        if (QuickUseSetup.completed(this) || intent.getBooleanExtra(QuickUseSetup.EXTRA_SKIPPED, false)) return
        // Skipping writes the extra into this activity's intent, so later calls on the same
        // instance do not offer setup again.
        QuickUseSetup.show(this, ::quickUseApplied) { intent.putExtra(QuickUseSetup.EXTRA_SKIPPED, true) }
    }

    private fun quickUseApplied(system: QuickUseSystem) {
        toast("已按「${system.label}」应用推荐设置")
        rebuild()
    }

    private fun rebuild() {
        // The offset is read from the old ScrollView before it is replaced; the first build has
        // none and uses 0.
        val y = scroll?.scrollY ?: 0
        // The palette is applied before any view is built, because every builder reads
        // CarPlayPalette colours.
        CarPlayPalette.apply(CarPlayTheme.isNight(this))
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(24), dp(32), dp(40))
        }
        buildHome(page)
        buildWireless(page)
        buildMfi(page)
        buildDisplay(page)
        buildCluster(page)
        buildAppearance(page)
        buildKeys(page)
        buildTools(page)
        val view = ScrollView(this).apply {
            setBackgroundColor(CarPlayPalette.bg)
            addView(page)
        }
        scroll = view
        setContentView(view)
        // Restoring waits for a global layout, because the new ScrollView has no measured content
        // to scroll within until then.
        if (y > 0) view.viewTreeObserver.addOnGlobalLayoutListener(RestoreScrollListener(view, y))
    }

    private fun buildHome(page: LinearLayout) {
        page.addView(text("CarPlay", 30f, CarPlayPalette.text, bold = true))
        page.addView(text("用 USB 连接 iPhone，或按下方无线方式连接", 16f, CarPlayPalette.muted))
        page.addView(text("连接 CarPlay", 19f, CarPlayPalette.bg, bold = true).apply {
            gravity = Gravity.CENTER
            minHeight = dp(60)
            background = GradientDrawable().apply { setColor(CarPlayPalette.accent); cornerRadius = dp(30).toFloat() }
            // Passing false makes connect check for a Wi-Fi Direct group first.
            setOnClickListener { connect(false) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
        val card = section(page, "iPhone")
        // A blank saved name shows the same not-chosen text as a missing name.
        row(card, "无线连接的 iPhone", DiPlayPreferences.phoneName(this)?.ifBlank { null } ?: "未选择") { choosePhone() }
        row(card, "快速设置", QuickUseSetup.selectedSystem(this)?.label ?: "未设置") {
            QuickUseSetup.show(this, ::quickUseApplied) {}
        }
        toggle(card, "开机自动启动", AirPlayPersistence.loadAutoStartOnBoot(this)) { AirPlayPersistence.saveAutoStartOnBoot(this, it) }
        toggle(card, "后台保活", AirPlayPersistence.loadKeepAliveEnabled(this)) { AirPlayPersistence.saveKeepAliveEnabled(this, it) }
    }

    @SuppressLint("MissingPermission")
    private fun choosePhone() {
        // A missing Bluetooth service or adapter gives an empty set, which leads to the
        // no-paired-devices toast.
        val devices = getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
            .sortedWith(ChoosePhoneNameComparator())
        if (devices.isEmpty()) {
            toast("没有已配对的蓝牙设备。请先在车机蓝牙设置中配对 iPhone。")
            return
        }
        CarPlayDialog(this)
            .title("选择 iPhone")
            .itemList(devices.map { it.name ?: it.address }) { index ->
                DiPlayPreferences.savePhone(this, devices[index].address, devices[index].name.orEmpty())
                rebuild()
            }
            .show()
    }

    private fun buildWireless(page: LinearLayout) {
        val card = section(page, "无线连接")
        val mode = AirPlayPersistence.loadWirelessHotspotMode(this)
        row(card, "连接方式", WirelessHotspotModeGuide.title(mode)) {
            val modes = WirelessHotspotMode.entries
            // The dialog list is built from entries in order, so mode.ordinal preselects the
            // current mode.
            choose("无线连接方式", modes.map(WirelessHotspotModeGuide::title), mode.ordinal) {
                AirPlayPersistence.saveWirelessHotspotMode(this, modes[it])
            }
        }
        // The row shows only the guide text up to its first Chinese full stop, with the stop added
        // back. A text without one is shown whole, plus a stop.
        row(card, "连接方式说明", WirelessHotspotModeGuide.message(mode).substringBefore('。') + "。") {
            CarPlayDialog(this).title(WirelessHotspotModeGuide.title(mode)).message(WirelessHotspotModeGuide.message(mode)).show()
        }
        if (mode == WirelessHotspotMode.EXISTING_WIFI) {
            field(card, "局域网 Wi-Fi 名称", AirPlayPersistence.loadExistingWifiSsid(this), secret = false,
                ExistingWifiSsidErrorFunction(ExistingWifiCredentials)) { AirPlayPersistence.saveExistingWifiSsid(this, it) }
            field(card, "局域网 Wi-Fi 密码", AirPlayPersistence.loadExistingWifiPassphrase(this), secret = true,
                ExistingWifiPassphraseErrorFunction(ExistingWifiCredentials)) { AirPlayPersistence.saveExistingWifiPassphrase(this, it) }
        }
        if (mode == WirelessHotspotMode.MANUAL) {
            // The manual hotspot fields also pass applyHotspot as settled. A valid name or
            // passphrase is then sent to the car hotspot once typing pauses or focus leaves.
            field(card, "热点名称", AirPlayPersistence.loadManualHotspotSsid(this), secret = false,
                ManualHotspotValidation::ssidError, ::applyHotspot) { AirPlayPersistence.saveManualHotspotSsid(this, it) }
            field(card, "热点密码", AirPlayPersistence.loadManualHotspotPassphrase(this), secret = true,
                ManualHotspotValidation::passphraseError, ::applyHotspot) { AirPlayPersistence.saveManualHotspotPassphrase(this, it) }
            row(card, "申请无线权限", HotspotCapability.diagnose(this).advice) {
                val missing = HotspotCapability.diagnose(this).missingRuntime
                // Only runtime permissions still missing are requested. The result handler
                // rebuilds the page.
                if (missing.isEmpty()) toast("无线权限已全部允许") else requestPermissions(missing.toTypedArray(), REQUEST_WIRELESS)
            }
            toggle(card, "开机自动开启热点", AirPlayPersistence.loadHotspotAutoStartOnBoot(this)) {
                AirPlayPersistence.saveHotspotAutoStartOnBoot(this, it)
                // Turning the toggle off cancels any scheduled boot hotspot job; turning it on
                // schedules nothing here.
                if (!it) BootHotspotJobService.cancel(this)
                rebuild()
            }
            // A saved boot status line is shown under the toggle only when one exists.
            AirPlayPersistence.loadHotspotBootStatus(this)?.let { card.addView(text(it, 15f, CarPlayPalette.muted)) }
        }
    }

    /** Writes the saved hotspot name and passphrase to the car's hotspot, off the main thread, and shows the result. */
    private fun applyHotspot() {
        // Values are reloaded from storage, so the hotspot gets what field last saved as valid,
        // not whatever text is in the box.
        background({
            CarHotspotController(this).apply(
                AirPlayPersistence.loadManualHotspotSsid(this), AirPlayPersistence.loadManualHotspotPassphrase(this),
                AirPlayPersistence.loadManualHotspotBand(this), AirPlayPersistence.loadManualHotspotSecurity(this),
            )
        }) { toast(it.message) }
    }

    /**
     * Any permission result, granted or refused, rebuilds the page so the permission advice row is
     * refreshed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = rebuild()

    private fun buildMfi(page: LinearLayout) {
        val card = section(page, "MFi 认证")
        val target = AirPlayPersistence.loadMfiTarget(this)
        row(card, "MFi 协处理器", mfiTargetText(target)) {
            val targets = MfiTarget.entries
            choose("MFi 协处理器", targets.map(::mfiTargetText), target.ordinal) { AirPlayPersistence.saveMfiTarget(this, targets[it]) }
        }
        // Each target shows only its own inputs; CH341 needs none.
        when (target) {
            MfiTarget.USB_CH341 -> Unit
            // I2C and the local path share one stored path value and differ only in the title.
            MfiTarget.I2C, MfiTarget.LOCAL_PATH -> field(card, if (target == MfiTarget.I2C) "I2C 设备路径" else "本地路径",
                AirPlayPersistence.loadMfiI2cPath(this), secret = false, { null }) { AirPlayPersistence.saveMfiI2cPath(this, it) }
            MfiTarget.REMOTE -> {
                field(card, "远程服务地址", AirPlayPersistence.loadRemoteMfiServer(this), secret = false, { null }) {
                    AirPlayPersistence.saveRemoteMfiServer(this, it)
                }
                field(card, "远程服务令牌", AirPlayPersistence.loadRemoteMfiToken(this), secret = true, { null }) {
                    AirPlayPersistence.saveRemoteMfiToken(this, it)
                }
            }
            MfiTarget.LOCAL_FILES -> {
                // The row shows the stored URI string as it is, or the not-chosen text.
                row(card, "证书文件", AirPlayPersistence.loadLocalMfiCertificateUri(this) ?: "未选择") { pickFile(PICK_MFI_CERTIFICATE) }
                row(card, "私钥文件", AirPlayPersistence.loadLocalMfiPrivateKeyUri(this) ?: "未选择") { pickFile(PICK_MFI_PRIVATE_KEY) }
            }
        }
    }

    /**
     * The picker result comes back to onActivityResult under requestCode. The type narrows the
     * files offered, and "text/plain" is used for settings.
     */
    private fun pickFile(requestCode: Int, type: String = "*/*") =
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type), requestCode)

    /** A choice among [options] confirmed with 确定; the page is rebuilt after [onChosen]. */
    private fun choose(title: String, options: List<String>, checked: Int, onChosen: (Int) -> Unit) {
        // rebuild runs after onChosen, so the row text shows the new choice.
        CarPlayDialog(this).title(title).radioList(options, checked) { onChosen(it); rebuild() }.negative("取消").positive("确定").show()
    }

    private fun buildDisplay(page: LinearLayout) {
        val card = section(page, "主屏显示")
        val steps = CarPlayDisplayScale.sliderSteps
        val scale = AirPlayPersistence.loadDisplayScalePercent(this)
        val scaleLabel = label(card, "CarPlay 画面比例：${CarPlayDisplayScale.label(scale)}")
        // The slider works in step indices. It starts at the step nearest the saved percent: with
        // steps 80, 90, 100 and a saved 93, the distances 13, 3 and 7 pick index 1.
        slider(card, steps.lastIndex, steps.indices.minBy { abs(steps[it] - scale) }, StepSliderSeekBarListener(
            steps, scaleLabel, { "CarPlay 画面比例：${CarPlayDisplayScale.label(it)}" },
        ) { AirPlayPersistence.saveDisplayScalePercent(this, it) })
        toggle(card, "主屏圆角遮罩", AirPlayPersistence.loadMainCornerMaskEnabled(this)) {
            AirPlayPersistence.saveMainCornerMaskEnabled(this, it)
        }
        val radius = AirPlayPersistence.loadMainCornerRadiusDp(this)
        val radiusLabel = label(card, "内圆角半径：$radius dp")
        // The radius slider runs from 0 to 96 dp and starts at the saved radius.
        slider(card, 96, radius, CornerRadiusSliderListener(radiusLabel, this))
    }

    private fun buildCluster(page: LinearLayout) {
        val card = section(page, "仪表画面")
        toggle(card, "仪表音乐组件", AirPlayPersistence.loadClusterMusicWidget(this)) { AirPlayPersistence.saveClusterMusicWidget(this, it) }
        toggle(card, "仪表全屏歌词", AirPlayPersistence.loadClusterFullScreenLyrics(this)) { AirPlayPersistence.saveClusterFullScreenLyrics(this, it) }
        // Ref holders let the editor callback and the zoom listener share one current viewport and
        // one editor, and replace them.
        val current = Ref.ObjectRef<ClusterVideoViewport>()
        current.element = AirPlayPersistence.loadClusterVideoViewport(this)
        val preview = Ref.ObjectRef<ClusterViewportEditor?>()
        val readout = text(viewportText(current.element), 15f, CarPlayPalette.muted)
        // The updater holds the preview ref, which is still empty while the editor is being built.
        // It is filled here so later updates reach the editor.
        preview.element = ClusterViewportEditor(this, current.element, ClusterViewportUpdater(current, preview, readout))
        label(card, "拖动预览调整仪表画面位置")
        card.addView(preview.element)
        card.addView(readout)
        val zoomLabel = label(card, zoomText(current.element.zoomPercent))
        // The zoom slider is offset: progress p means MIN_ZOOM_PERCENT + p, and the maximum
        // progress is the size of the zoom range.
        slider(card, ClusterVideoViewport.MAX_ZOOM_PERCENT - ClusterVideoViewport.MIN_ZOOM_PERCENT,
            current.element.zoomPercent - ClusterVideoViewport.MIN_ZOOM_PERCENT,
            ClusterViewportZoomListener(zoomLabel, this, current, preview, readout))

        val (x, y) = AirPlayPersistence.loadClusterMusicWidgetPosition(this)
        // IntRefs let each axis listener save both coordinates using the other axis's latest
        // value.
        val currentX = Ref.IntRef().apply { element = x }
        val currentY = Ref.IntRef().apply { element = y }
        val position = label(card, musicWidgetText(x, y))
        slider(card, 100, x, ClusterMusicWidgetXSliderListener(currentX, position, currentY))
        slider(card, 100, y, ClusterMusicWidgetYSliderListener(currentY, position, currentX))

        lyricsSlider(card, "全屏歌词字号", AirPlayPersistence.loadClusterFullScreenLyricsSize(this)) {
            AirPlayPersistence.saveClusterFullScreenLyricsSize(this, it)
        }
        lyricsSlider(card, "全屏歌词密度", AirPlayPersistence.loadClusterFullScreenLyricsDensity(this)) {
            AirPlayPersistence.saveClusterFullScreenLyricsDensity(this, it)
        }
        row(card, "全屏歌词预览", "在本屏预览仪表的全屏歌词") {
            startActivity(Intent(this, ClusterFullScreenLyricsPreviewActivity::class.java))
        }
    }

    private fun lyricsSlider(card: LinearLayout, title: String, value: Int, save: (Int) -> Unit) {
        label(card, title)
        val valueLabel = label(card, "$value%")
        // Progress is offset by 50, so progress 0 means 50% and the maximum, 100, means 150%. A
        // saved 120 starts at progress 70.
        slider(card, LYRICS_MAX - LYRICS_MIN, value - LYRICS_MIN, ClusterLyricsSliderListener(LYRICS_MIN, valueLabel, save))
    }

    private fun buildAppearance(page: LinearLayout) {
        val card = section(page, "外观")
        val mode = CarPlayTheme.mode(this)
        row(card, "主题：${CarPlayTheme.label(mode)}", CarPlayTheme.status(this)) {
            // This list sets both the order shown and the index passed back to save.
            val modes = listOf(CarPlayTheme.FOLLOW_CAR, CarPlayTheme.FOLLOW_HEADLIGHTS, CarPlayTheme.LIGHT, CarPlayTheme.DARK)
            choose("主题", modes.map(CarPlayTheme::label), modes.indexOf(mode)) { CarPlayTheme.save(this, modes[it]) }
        }
        val icon = CarPlayAppIcon.current(this)
        row(card, "桌面图标", icon.title) {
            val icons = CarPlayAppIcon.values().toList()
            // A failed icon switch is reported by toast, and choose still rebuilds the page.
            choose("桌面图标", icons.map { it.title }, icons.indexOf(icon)) { index ->
                runCatching { icons[index].apply(this) }.onFailure { toast("图标切换失败：${it.message}") }
            }
        }
        toggle(card, "连接动画", ConnectionIntroStore.enabled(this)) { ConnectionIntroStore.setEnabled(this, it) }
        val clip = ConnectionIntroStore.selected(this)
        // The clip length is shown in whole seconds: 2500 ms shows as 2.
        row(card, "连接视频", clip?.let { "自定义 MP4（${it.durationMs / 1000} 秒）" } ?: "默认动效") {
            CarPlayDialog(this)
                .title("连接视频")
                .message("导入 ${ConnectionIntroStore.DISPLAY_PATH} 作为等待连接时的画面。")
                .neutral("使用默认动效") { ConnectionIntroStore.useDefault(this); rebuild() }
                .positive("导入") { importIntroClip() }
                .show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without a URI are ignored.
        val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
        when (requestCode) {
            IMPORT_SETTINGS -> importSettings { CarPlaySettingsConfig.read(this, uri) }
            PICK_MFI_CERTIFICATE, PICK_MFI_PRIVATE_KEY -> {
                // The file stays readable after a restart.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (requestCode == PICK_MFI_CERTIFICATE) AirPlayPersistence.saveLocalMfiCertificateUri(this, uri.toString())
                else AirPlayPersistence.saveLocalMfiPrivateKeyUri(this, uri.toString())
                rebuild()
            }
        }
    }

    private fun importSettings(read: () -> String) {
        background({
            // Reading, parsing and applying all run off the main thread. Any exception becomes a
            // failed Result, which the toast reports.
            runCatching { CarPlaySettingsConfig.parse(read()).also { CarPlaySettingsConfig.apply(this, it) } }
        }) {
            toast(it.fold({ parsed -> "已导入 ${parsed.count} 项设置" }, { error -> "导入失败：${error.message}" }))
            rebuild()
        }
    }

    private fun importIntroClip() {
        // The clip is imported from ConnectionIntroStore's default location and then saved as the
        // selection. A failure's message replaces the success toast.
        background({ runCatching { ConnectionIntroStore.save(this, ConnectionIntroStore.import(this, ConnectionIntroStore.defaultUri(this))) } }) {
            toast(it.exceptionOrNull()?.message ?: "已导入连接视频")
            rebuild()
        }
    }

    private fun buildKeys(page: LinearLayout) {
        val card = section(page, "按键")
        val mapping = AirPlayPersistence.loadMediaKeyMapping(this)
        toggle(card, "自定义媒体键", mapping.custom) {
            AirPlayPersistence.saveMediaKeyMapping(this, AirPlayPersistence.loadMediaKeyMapping(this).copy(custom = it))
        }
        // There is one learn row per wheel-log index. A stored code of 0 or less counts as not
        // learned.
        for (index in MediaKeys.WHEEL_LOG_INDEXES) {
            val label = MediaKeys.labelForIndex(index)
            row(card, "学习「$label」键", mapping.codeFor(index).takeIf { it > 0 }?.let { "keyCode $it" } ?: "未学习") {
                val dialog = CarPlayDialog(this).title("学习「$label」键").message("请按下要用作「$label」的按键。")
                    .negative("取消").onDismiss { MediaKeyLearning.finish() }.show()
                // The dialog's key listener feeds keys to MediaKeyLearning while the dialog is
                // shown. dispatchKeyEvent covers keys that reach the activity.
                dialog.setOnKeyListener { _, keyCode, _ -> MediaKeyLearning.capture(keyCode) }
                MediaKeyLearning.begin { code ->
                    dialog.dismiss()
                    // The mapping is reloaded right before saving, so changes made since the page
                    // was built are kept.
                    AirPlayPersistence.saveMediaKeyMapping(this, AirPlayPersistence.loadMediaKeyMapping(this).withCode(index, code))
                    rebuild()
                }
            }
        }
        // false builds the answer row and true builds the hang-up row.
        for (hangUp in listOf(false, true)) {
            val role = if (hangUp) "挂断" else "接听"
            val binding = if (hangUp) AirPlayPersistence.loadCallHangupBinding(this) else AirPlayPersistence.loadCallAnswerBinding(this)
            row(card, "学习${role}键", binding ?: "未学习") {
                val dialog = CarPlayDialog(this).title("学习${role}键").message("请按下方向盘上用于${role}的按键。")
                    .negative("取消").onDismiss { IndependentCallKeyLearning.finish() }.show()
                dialog.setOnKeyListener { _, keyCode, _ -> callKeyCaptured(keyCode) }
                IndependentCallKeyLearning.begin { key ->
                    dialog.dismiss()
                    val other = if (hangUp) AirPlayPersistence.loadCallAnswerBinding(this) else AirPlayPersistence.loadCallHangupBinding(this)
                    when {
                        // A key already bound to the other role is refused with a toast and
                        // nothing is saved. The page is rebuilt in every case.
                        key.token == other -> toast("接听键和挂断键不能使用同一个按键")
                        hangUp -> AirPlayPersistence.saveCallHangupBinding(this, key.token)
                        else -> AirPlayPersistence.saveCallAnswerBinding(this, key.token)
                    }
                    rebuild()
                }
            }
        }
        // On selects the wheel-log key source and off selects the vendor source.
        toggle(card, "日志方控", AirPlayPersistence.loadMediaKeySource(this) == MediaKeys.SOURCE_WHEEL_LOG) {
            AirPlayPersistence.saveMediaKeySource(this, if (it) MediaKeys.SOURCE_WHEEL_LOG else MediaKeys.SOURCE_VENDOR)
        }
        val templates = AirPlayPersistence.loadWheelLogTemplates(this)
        for (index in MediaKeys.WHEEL_LOG_INDEXES) {
            // The first attempt filters captured lines by keyword. The error dialog can retry
            // without the filter.
            row(card, "日志方控：${MediaKeys.labelForIndex(index)}", templates[index] ?: "未学习") { learnWheelLogKey(index, keywordOnly = true) }
        }
    }

    /** Learns the system-log line of one wheel key; the chosen line becomes the key's template. */
    private fun learnWheelLogKey(index: Int, keywordOnly: Boolean) {
        val progress = text("", 16f, CarPlayPalette.muted)
        val dialog = CarPlayDialog(this).title("日志方控：${MediaKeys.labelForIndex(index)}").content(progress)
            .negative("取消") { WheelLogMonitor.cancelCapture() }.dismissible(false).show()
        WheelLogMonitor.capture(keywordOnly, { progress.text = it }) { lines, error ->
            dialog.dismiss()
            // The dialog is dismissed first. If the activity is destroyed by then, nothing more is
            // shown.
            if (isDestroyed) return@capture
            if (error != null) {
                // An error opens a dialog that, when keyword filtering was on, offers a retry
                // without it. An empty line list with no error shows nothing.
                CarPlayDialog(this).title("没有学到按键").message(error).negative("关闭")
                    .apply { if (keywordOnly) neutral("不滤关键词") { learnWheelLogKey(index, keywordOnly = false) } }.show()
            } else if (lines.isNotEmpty()) {
                // The picked line is saved as this key's template.
                CarPlayDialog(this).title("选择这个键的日志").itemList(lines) {
                    AirPlayPersistence.saveWheelLogTemplate(this, index, lines[it])
                    rebuild()
                }.show()
            }
        }
    }

    private fun buildTools(page: LinearLayout) {
        val card = section(page, "工具")
        row(card, "连接自检", "检查蓝牙、麦克风和无线连接的条件") {
            // The checks run off the main thread. Each result becomes one line through
            // selfCheckLine.
            background({ ConnectionSelfCheck.run(this) }) { results ->
                CarPlayDialog(this).title("连接自检").message(results.joinToString("\n", transform = ::selfCheckLine)).show()
            }
        }
        row(card, "麦克风测试", "用设置的麦克风来源和增益查看输入电平") {
            val gain = AirPlayPersistence.loadMicrophoneGainPercent(this)
            val source = text("音频来源：正在打开", 16f, CarPlayPalette.text)
            val level = text("电平：-", 16f, CarPlayPalette.muted)
            // The level callback prints one decimal: -23.456 shows as -23.5 dB. The third callback
            // writes a plain message into the level line instead.
            val meter = MicrophoneLevelMeter(AirPlayPersistence.loadMicrophoneAudioSource(this), gain,
                { source.text = "音频来源：$it · 增益 $gain%" }, { level.text = "电平：%.1f dB".format(it) }, { level.text = it })
            // Dismissing the dialog stops the meter, which is started only after the dialog is
            // shown.
            CarPlayDialog(this).title("麦克风测试").content(source).content(level).negative("关闭").onDismiss(meter::stop).show()
            meter.start()
        }
        row(card, "导出设置", CarPlaySettingsConfig.DISPLAY_PATH) {
            background({ runCatching { CarPlaySettingsConfig.saveToDownloads(this, CarPlaySettingsConfig.export(this)) } }) {
                toast(it.exceptionOrNull()?.message ?: "已导出到 ${CarPlaySettingsConfig.DISPLAY_PATH}")
            }
        }
        row(card, "导入设置", CarPlaySettingsConfig.DISPLAY_PATH) { importSettings { CarPlaySettingsConfig.readFromDownloads(this) } }
        row(card, "选择 TXT 导入", "从文件选择器导入设置") { pickFile(IMPORT_SETTINGS, "text/plain") }
        row(card, "诊断报告", "设置快照、Wi-Fi Direct 扫描记录与最近一次崩溃") {
            background({
                // The report joins the settings snapshot, the recent Wi-Fi Direct scan events and
                // the latest crash. The crash part is empty when there is none.
                StringBuilder().also { SettingsDiagnosticSnapshot.appendTo(it, this) }.append(WifiDirectDiagnostics.recentScanEvents())
                    .append(CarPlayCrashReporter.latest(this)?.let { "\n最近一次崩溃：\n$it" }.orEmpty()).toString()
            }) { CarPlayDialog(this).title("诊断报告").message(it).show() }
        }
        val metrics = resources.displayMetrics
        // The size checked is the remembered main screen size when one is saved. Otherwise it is
        // the display size scaled by the saved percent.
        val main = CarPlayDisplayScale.apply(AirPlayDisplayConfig(metrics.widthPixels, metrics.heightPixels), AirPlayPersistence.loadDisplayScalePercent(this))
        val (width, height) = AirPlayPersistence.loadRememberedMainScreenSize(this)?.let { it.width to it.height } ?: (main.widthPixels to main.heightPixels)
        val fps = AirPlayPersistence.loadFps(this)
        row(card, "视频解码能力", "${width}×${height} @ ${fps}fps") {
            background({ VideoDecoderCapabilities.report(width, height, fps) }) { CarPlayDialog(this).title("视频解码能力").message(it).show() }
        }
        row(card, "DEX 优化", dexStateText(AirPlayPersistence.loadDexOptimizationStatus(this))) {
            CarPlayDialog(this)
                .title("DEX 优化")
                .message("以系统 UID 把本应用编译为 ${DexOptimization.COMPILER_FILTER}，可能需要几分钟。")
                .negative("取消")
                .positiveWhileWorking("开始编译", "正在编译", "编译完成前请勿退出。") { dialog ->
                    background({
                        // After compiling, the state is detected again and saved, so the DEX row
                        // shows the new state when the page rebuilds.
                        DexOptimization.compileOwnPackage(this) to DexOptimization.detectOwnPackage(this).also { AirPlayPersistence.saveDexOptimizationStatus(this, it) }
                    }) { (result, state) ->
                        dialog.dismiss()
                        CarPlayDialog(this).title(if (result.success) "编译完成" else "编译失败")
                            .message("${result.detail}\n用时 ${result.elapsedMs / 1000} 秒 · ${dexStateText(state)}").show()
                        rebuild()
                    }
                }
                .show()
        }
        toggle(card, "调试日志", AirPlayPersistence.loadDebugLogsEnabled(this)) { AirPlayPersistence.saveDebugLogsEnabled(this, it) }
    }

    /** Runs [work] off the main thread and hands its result to [done] on it while the page stands. */
    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        // Each call starts its own thread. The import, export and intro callers wrap their work in
        // runCatching and pass on a Result.
        Thread {
            val result = work()
            // isDestroyed is checked on the UI thread, so done never runs after the activity has
            // been destroyed.
            runOnUiThread { if (!isDestroyed) done(result) }
        }.start()
    }

    private fun section(page: LinearLayout, title: String): LinearLayout {
        page.addView(text(title, 15f, CarPlayPalette.accent, bold = true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(28)
                bottomMargin = dp(10)
            })
        // The card is added to the page here and returned for rows and controls to fill.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(12))
            background = GradientDrawable().apply {
                setColor(CarPlayPalette.surface)
                cornerRadius = dp(20).toFloat()
                setStroke(dp(1), CarPlayPalette.border)
            }
            page.addView(this)
        }
    }

    private fun row(card: LinearLayout, title: String, value: String, onClick: () -> Unit) {
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = dp(64)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(10), 0, dp(10))
            addView(text(title, 18f, CarPlayPalette.text))
            addView(text(value, 15f, CarPlayPalette.muted))
            setOnClickListener { onClick() }
        })
    }

    private fun toggle(card: LinearLayout, title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        card.addView(Switch(this).apply {
            text = title
            textSize = 18f
            setTextColor(CarPlayPalette.text)
            minHeight = dp(60)
            isChecked = checked
            // The first matching state set wins, so checked uses the first colour and the empty
            // set matches every other state.
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            thumbTintList = ColorStateList(states, intArrayOf(CarPlayPalette.accent, CarPlayPalette.muted))
            trackTintList = ColorStateList(states, intArrayOf(CarPlayPalette.accent, CarPlayPalette.border))
            setOnCheckedChangeListener { _, value -> onChange(value) }
        })
    }

    private fun label(card: LinearLayout, value: String): TextView =
        text(value, 16f, CarPlayPalette.text).apply {
            setPadding(0, dp(10), 0, 0)
            card.addView(this)
        }

    private fun slider(card: LinearLayout, max: Int, progress: Int, listener: SeekBar.OnSeekBarChangeListener) {
        card.addView(SeekBar(this).apply {
            this.max = max
            // The listener is set before progress. If the initial value is not 0, the listener
            // sees it with fromUser false.
            setOnSeekBarChangeListener(listener)
            this.progress = progress
            progressTintList = ColorStateList.valueOf(CarPlayPalette.accent)
            thumbTintList = ColorStateList.valueOf(CarPlayPalette.accent)
            minimumHeight = dp(44)
        })
    }

    /**
     * Each edit is checked at once; only a value without an error is saved. [settled] runs once per
     * edit of saved values: when typing has paused for [FIELD_SETTLE_MILLIS] or the field is left.
     */
    private fun field(
        card: LinearLayout,
        title: String,
        initial: String,
        secret: Boolean,
        validate: (String) -> String?,
        settled: (() -> Unit)? = null,
        save: (String) -> Unit,
    ) {
        label(card, title)
        val error = text("", 13f, CarPlayPalette.warning).apply { visibility = View.GONE }
        card.addView(EditText(this).apply {
            setText(initial)
            hint = title
            setSingleLine()
            textSize = 17f
            setTextColor(CarPlayPalette.text)
            setHintTextColor(CarPlayPalette.muted)
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            // unsettled records that a valid value was saved since the last settled call, so
            // settle invokes settled at most once per such edit.
            var unsettled = false
            val settle = Runnable { if (unsettled) { unsettled = false; settled?.invoke() } }
            addTextChangedListener(AfterTextChangedListener { value ->
                val message = validate(value)
                error.text = message.orEmpty()
                error.visibility = if (message == null) View.GONE else View.VISIBLE
                // Invalid text is not saved, so storage keeps the last valid value.
                if (message == null) { save(value); unsettled = true }
                // Every edit restarts the wait, so settled runs only after 1.5 s without typing.
                if (settled != null) { removeCallbacks(settle); postDelayed(settle, FIELD_SETTLE_MILLIS) }
            })
            // Leaving the field cancels the wait and runs settle at once. Nothing happens if no
            // valid edit is pending.
            setOnFocusChangeListener { _, focused -> if (!focused) { removeCallbacks(settle); settle.run() } }
        })
        card.addView(error)
    }

    private fun text(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * The result is truncated: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4 (4.5 rounded
     * down).
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val NOTICE_PREFS = "first_install_notice"
        const val NOTICE_ACKNOWLEDGED = "acknowledged"
        const val FIELD_SETTLE_MILLIS = 1_500L
        const val LYRICS_MIN = 50
        const val LYRICS_MAX = 150
        // Request codes shared by onActivityResult and the permission request. They must stay
        // distinct for the when branches to tell them apart.
        const val IMPORT_SETTINGS = 1
        const val PICK_MFI_CERTIFICATE = 2
        const val PICK_MFI_PRIVATE_KEY = 3
        const val REQUEST_WIRELESS = 4
    }
}

private fun viewportText(viewport: ClusterVideoViewport) =
    "画面偏移：水平 ${viewport.offsetXPercent}% · 垂直 ${viewport.offsetYPercent}%"

private fun selfCheckLine(result: ConnectionSelfCheck.Result): String {
    val mark = when (result.level) {
        ConnectionSelfCheck.Level.OK -> "✓"
        ConnectionSelfCheck.Level.ISSUE -> "✗"
        ConnectionSelfCheck.Level.MANUAL -> "⚠"
    }
    // Blank parts are dropped, and a leading "⚠ " is removed from the detail so it does not repeat
    // the manual mark.
    return listOf(mark, result.title, result.detail.removePrefix("⚠ ")).filter { it.isNotBlank() }.joinToString(" ")
}

private fun dexStateText(state: DexOptimization.State) = when (state) {
    DexOptimization.State.OPTIMIZED -> "已优化"
    DexOptimization.State.NOT_OPTIMIZED -> "未优化"
    DexOptimization.State.UNKNOWN -> "状态未知"
}

private fun mfiTargetText(target: MfiTarget) = when (target) {
    MfiTarget.USB_CH341 -> "CH341 USB-I2C"
    MfiTarget.I2C -> "I2C 总线"
    MfiTarget.REMOTE -> "远程 MFi 服务"
    MfiTarget.LOCAL_FILES -> "本地证书与私钥文件"
    MfiTarget.LOCAL_PATH -> "本地路径"
}

private fun musicWidgetText(x: Int, y: Int) = "音乐组件位置：水平 $x% · 垂直 $y%"

/** Applies a new cluster viewport to the settings row: the shared value, the editor, the readout and the store. */
internal fun updateClusterViewport(
    current: Ref.ObjectRef<ClusterVideoViewport>,
    preview: Ref.ObjectRef<ClusterViewportEditor?>,
    readout: TextView,
    viewport: ClusterVideoViewport,
) {
    // Normalising first means the shared ref, the editor, the readout and storage all get the same
    // value.
    val normalized = viewport.normalized()
    current.element = normalized
    // preview is still null while the editor is being built, so the editor is skipped until it has
    // been assigned.
    preview.element?.viewport = normalized
    readout.text = viewportText(normalized)
    AirPlayPersistence.saveClusterVideoViewport(readout.context, normalized)
}

/**
 * Both axes are saved together from the shared refs, so moving one keeps the other's latest value.
 */
internal fun updateClusterMusicWidgetPosition(readout: TextView, currentX: Ref.IntRef, currentY: Ref.IntRef) {
    readout.text = musicWidgetText(currentX.element, currentY.element)
    AirPlayPersistence.saveClusterMusicWidgetPosition(readout.context, currentX.element, currentY.element)
}
