/*
 * Drives DiPlayActivity under Robolectric by finding rows, fields and switches through their
 * visible texts, clicking them, and checking what ends up in AirPlayPersistence, toasts and
 * dialogs. The helpers walk the view tree depth-first. openRow and clickRow poll with await, which
 * idles the main looper and sleeps between checks, so work running on other threads can finish.
 * Each test seeds shared preferences before launch, because the activity reads them when it is set
 * up. Some tests call collaborators the page uses directly, such as CarPlayDialog,
 * DiPlayRefreshHook, FlymeCallLinkBridge and ClusterProjectionHost.
 */
package com.cynedex.carplay

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.cynedex.carplay.device.DiPlayRefreshHook
import com.cynedex.carplay.orchestration.MfiTarget
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiPlayActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(acknowledged: Boolean = true): DiPlayActivity {
        // Stores whether the first-install notice was acknowledged before the activity is created
        // and reads it.
        app.getSharedPreferences("first_install_notice", 0).edit().putBoolean("acknowledged", acknowledged).commit()
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs work posted during startup, such as dialogs.
        return Robolectric.buildActivity(DiPlayActivity::class.java, Intent(app, DiPlayActivity::class.java)).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Pre-order search: a parent is tested before its children, and the first match wins.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * The unchecked cast means a missing prefix throws at once instead of returning null, so the
     * lookup doubles as an assertion.
     */
    private fun text(root: View, prefix: String) = find(root) { it is TextView && it.text.startsWith(prefix) } as TextView

    private fun await(done: () -> Boolean) {
        // Runs up to 100 rounds of idle-then-check with 50 ms sleeps, about five seconds, before
        // failing. Each check comes after the idle, so work posted by the tap runs first.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    /** Taps a settings row by its title and waits for the dialog it opens; returns the dialog's texts. */
    private fun openRow(home: DiPlayActivity, title: String): String {
        // The previous dialog is kept so a new one can be detected by identity; getLatestDialog
        // keeps returning the old dialog until another is shown.
        val before = ShadowDialog.getLatestDialog()
        (text(home.window.decorView, title).parent as View).performClick()
        await { ShadowDialog.getLatestDialog() !== before }
        return texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    /**
     * Joins every TextView's text in tree order with newlines, which is why assertions search for
     * "\n" before a line.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun field(home: DiPlayActivity, hint: String) = find(home.window.decorView) { it is EditText && it.hint == hint } as EditText

    /**
     * Matches a Switch whose own text is the title; performClick toggles it and fires its
     * listener.
     */
    private fun flip(home: DiPlayActivity, title: String) = find(home.window.decorView) { it is Switch && it.text == title }!!.performClick()

    /** Taps a choice in the open dialog, then its 确定. */
    private fun choose(option: String) = listOf(option, "确定").forEach { label ->
        find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text == label }!!
            .let { if (it.isClickable) it else it.parent as View }.performClick()
    }

    /**
     * Clicks the row through the title's parent, as openRow does, then waits until the latest
     * toast starts with the expected text; anything after that prefix is ignored.
     */
    private fun clickRow(home: DiPlayActivity, title: String, toast: String) {
        (text(home.window.decorView, title).parent as View).performClick()
        await { ShadowToast.getTextOfLatestToast()?.startsWith(toast) == true }
    }

    @Test
    fun theSelfCheckRowShowsTheChecksResults() {
        // With no session established, the self-check dialog shows its warning line.
        val shown = openRow(launch(), "连接自检")
        assertTrue(shown, shown.contains("\n⚠ 当前没有已建立的会话。请连接 iPhone 后"))
    }

    @Test
    fun settingsExportedThroughTheRowComeBackThroughTheImportRow() {
        // MANUAL is saved before launch, so the export captures it.
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.MANUAL)
        val home = launch()
        // The first import fails because no file exists yet. Export then writes the file, the mode
        // is changed to EXISTING_WIFI, and import must restore MANUAL.
        clickRow(home, "导入设置", "导入失败：未找到 Download/CarPlay/config.txt")
        clickRow(home, "导出设置", "已导出到 Download/CarPlay/config.txt")
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.EXISTING_WIFI)

        clickRow(home, "导入设置", "已导入")
        assertEquals(WirelessHotspotMode.MANUAL, AirPlayPersistence.loadWirelessHotspotMode(app))

        // The file picker's import reads the chosen file the same way.
        val chosen = java.io.File(app.cacheDir, "chosen.txt").apply { writeText(CarPlaySettingsConfig.export(app)) }
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.EXISTING_WIFI)
        (text(home.window.decorView, "选择 TXT 导入").parent as View).performClick()
        // The picker request is answered with a file Uri. The test then waits, because the import
        // may finish after the result is delivered.
        val request = Shadows.shadowOf(home).nextStartedActivityForResult
        Shadows.shadowOf(home).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(chosen)))
        await { AirPlayPersistence.loadWirelessHotspotMode(app) == WirelessHotspotMode.MANUAL }
    }

    @Test
    fun theDiagnosticRowsShowTheirReports() {
        // Seeds the remembered main display size and frame rate, which the decoding-capability
        // dialog reports as its target: 1920×720 @ 30fps.
        app.getSharedPreferences("xcertplay_airplay", 0).edit()
            .putInt("remembered_main_width", 1920).putInt("remembered_main_height", 720).putInt("display_fps", 30).commit()
        // A recorded crash must appear in the diagnostic report with its time and exception line.
        CarPlayCrashReporter.record(app, Thread.currentThread(), IllegalStateException("解码器停止"))
        val home = launch()
        val report = openRow(home, "诊断报告")
        assertTrue(report.contains(SettingsDiagnosticSnapshot.BEGIN))
        assertTrue(report, report.contains("最近一次崩溃：\ntime=") && report.contains("exception=java.lang.IllegalStateException: 解码器停止"))
        assertTrue(openRow(home, "视频解码能力").contains("检测目标：1920×720 @ 30fps"))

        openRow(home, "DEX 优化")
        val compile = ShadowDialog.getLatestDialog()
        // Pressing 开始编译 replaces the dialog. Under the test process the result starts with 编译失败
        // and the current UID.
        find(compile.window!!.decorView) { it is TextView && it.text == "开始编译" }!!.performClick()
        await { ShadowDialog.getLatestDialog() !== compile }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown, shown.startsWith("编译失败\n当前 UID="))
    }

    @Test
    fun aKeyPressedWhileTheLearningRowWaitsBecomesThatMediaKey() {
        val home = launch()
        openRow(home, "学习「下一曲」键")
        // Key code 300 goes down while the learning dialog waits for a key.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 300))
        shadowOf(Looper.getMainLooper()).idle()
        // Its release reaches the page, which swallows it.
        assertTrue(home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 300)))

        // The learned code is saved as the next-track key, and the row's second child shows it as
        // "keyCode 300".
        assertEquals(300, AirPlayPersistence.loadMediaKeyMapping(app).next)
        assertEquals("keyCode 300", (text(home.window.decorView, "学习「下一曲」键").parent as ViewGroup).let { (it.getChildAt(1) as TextView).text })
    }

    @Test
    fun callKeysAreLearnedThroughTheirRowsButNotOneKeyForBoth() {
        val home = launch()
        val mapping = AirPlayPersistence.loadMediaKeyMapping(app)
        // The answer key is pressed on the page; its release reaches the page, which swallows it.
        openRow(home, "学习接听键")
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 200))
        shadowOf(Looper.getMainLooper()).idle()
        // A learned answer key is stored as "key:" followed by its code.
        assertEquals("key:200", AirPlayPersistence.loadCallAnswerBinding(app))
        assertTrue(home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 200)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The hang-up key comes as a wheel key through the call bridge.
        openRow(home, "学习挂断键")
        // The hang-up learning receives code 200 through the bridge, which consumes it. It is
        // still rejected because the answer key already uses 200, so no hang-up binding is stored.
        assertTrue(FlymeCallLinkBridge.onAndroidCallKey(200, mapping, "方向盘"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("接听键和挂断键不能使用同一个按键", ShadowToast.getTextOfLatestToast())
        assertNull(AirPlayPersistence.loadCallHangupBinding(app))
    }

    @Test
    fun aWheelKeysLogLineLearnedThroughItsRowBecomesItsTemplate() {
        // The file named by LOGCAT_FEED is emptied. The lines appended to it afterwards are what
        // the learning dialog reads as log output.
        val feed = File(System.getenv("LOGCAT_FEED")).apply { writeText("") }
        val main = shadowOf(Looper.getMainLooper())
        openRow(launch(), "日志方控：上一曲")
        feed.appendText("I/Radio(  88): volume 5\n")
        // Real sleeps give the reading thread time to pick up each line, and idling the looper
        // advances the dialog's timed steps.
        Thread.sleep(1_000)
        main.idleFor(Duration.ofMillis(1_500))
        feed.appendText("I/SteerKey(  77): wheel button PREV up\n")
        Thread.sleep(1_000)
        main.idleFor(Duration.ofMillis(8_400))

        // Clicking the captured line's row picks that line.
        find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text == "wheel button PREV up" }!!.let { it.parent as View }.performClick()
        // The line is saved verbatim as the template for INDEX_PREVIOUS, the only entry in the
        // map.
        assertEquals(mapOf(MediaKeys.INDEX_PREVIOUS to "wheel button PREV up"), AirPlayPersistence.loadWheelLogTemplates(app))
    }

    @Test
    fun draggingTheCornerRadiusSliderSavesTheRadius() {
        val home = launch()
        val label = text(home.window.decorView, "内圆角半径")
        // The slider is the view right after the label in the same parent.
        val bar = (label.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(label) + 1) } as SeekBar
        val y = bar.height / 2f
        // x is the middle of the track between the paddings. A drag from the left edge to there is
        // accepted when the progress lands in 40..56.
        val end = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) / 2f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to bar.paddingLeft.toFloat(), MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)
            .forEach { (action, x) -> bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)) }

        assertTrue(bar.progress in 40..56)
        // The drag alone saves the radius and updates the label, with no confirm step.
        assertEquals(bar.progress, AirPlayPersistence.loadMainCornerRadiusDp(app))
        assertEquals("内圆角半径：${bar.progress} dp", label.text.toString())
    }

    @Test
    fun aShortExistingWifiPassphraseShowsItsErrorAndIsNotSaved() {
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.EXISTING_WIFI)
        val root = launch().window.decorView
        val field = find(root) { it is EditText && it.hint == "局域网 Wi-Fi 密码" } as EditText

        // Seven characters is below the 8-to-63 limit, so the error shows and the stored
        // passphrase stays empty. Eight characters hides the error and is saved as typed.
        field.setText("1234567")
        val error = text(root, "WPA2 密码需为 8 到 63 个字符")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("", AirPlayPersistence.loadExistingWifiPassphrase(app))

        field.setText("12345678")
        assertEquals(View.GONE, error.visibility)
        assertEquals("12345678", AirPlayPersistence.loadExistingWifiPassphrase(app))
    }

    @Test
    fun aPickOneDialogWithOnlyItsConfirmButtonReportsTheChoice() {
        var chosen = -1
        // The list starts on index 0 and the dialog has only a confirm button. choose taps the
        // second item, then 确定, so the callback gets 1.
        CarPlayDialog(launch()).title("音频来源").radioList(listOf("自动", "麦克风"), 0) { chosen = it }.positive("确定").show()
        choose("麦克风")
        assertEquals(1, chosen)
    }

    @Test
    fun aRefreshListenerMayLeaveWhileItIsCalled() {
        val heard = mutableListOf<String>()
        lateinit var once: () -> Unit
        // The once listener removes itself while it is being called, so the hook must tolerate
        // removal during dispatch. The first call hears once and each; the second hears only each.
        once = { heard += "once"; DiPlayRefreshHook.remove(once) }
        val each: () -> Unit = { heard += "each" }
        DiPlayRefreshHook.add(once)
        DiPlayRefreshHook.add(each)
        repeat(2) { DiPlayRefreshHook.onHeadlightsChanged() }
        DiPlayRefreshHook.remove(each)
        assertEquals(listOf("once", "each", "each"), heard)
    }

    @Test
    fun quickUseSetupWritesTheChosenSystemsPreset() {
        // Tapping the system's tile applies its preset directly and closes the quick-use dialog.
        // The preset covers the mode, the P2P hook, card lyrics and the cluster switch.
        launch()
        val dialog = ShadowDialog.getLatestDialog()
        find(dialog.window!!.decorView) { it is TextView && it.text == "Flyme Auto" }!!.performClick()

        assertTrue(QuickUseSetup.completed(app))
        assertEquals(QuickUseSystem.FLYME_AUTO, QuickUseSetup.selectedSystem(app))
        assertEquals(WirelessHotspotMode.WIFI_P2P, AirPlayPersistence.loadWirelessHotspotMode(app))
        assertTrue(AirPlayPersistence.loadP2pSystemHook(app))
        assertTrue(AirPlayPersistence.loadFlymeAudioCardLyrics(app))
        assertFalse(AirPlayPersistence.loadClusterEnabled(app))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theManualHotspotRowsSaveWhatTheSelfCheckComparesButNotAShortPassphrase() {
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.MANUAL)
        app.getSystemService(WifiManager::class.java)!!.setSoftApConfiguration(SoftApConfiguration.Builder().setSsid("车机热点").build())
        val home = launch()
        // Two edits in quick succession; only the settled name should be applied, shown by a
        // single toast.
        field(home, "热点名称").apply { setText("车机热"); setText("车机热点") }
        // Once typing has settled the name goes to the car's hotspot, once; this app has no system rights there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { ShadowToast.getTextOfLatestToast() == "无系统级权限，无法自行开启热点" }
        // A short real wait and another idle give a second toast the chance to appear before the
        // count is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        val shown = openRow(home, "连接自检")
        assertTrue(shown, shown.contains("\n✓ 与系统设置一致：车机热点\n"))

        // A seven-character hotspot passphrase shows the error, and the stored passphrase keeps
        // its earlier value of 12345678.
        field(home, "热点密码").setText("1234567")
        assertEquals(View.VISIBLE, text(home.window.decorView, "热点密码需为 8 到 63 个字符").visibility)
        assertEquals("12345678", AirPlayPersistence.loadManualHotspotPassphrase(app))

        (text(home.window.decorView, "申请无线权限").parent as View).performClick()
        // The permission request must ask for nearby Wi-Fi devices first, then fine and coarse
        // location.
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun theBootSwitchesSaveTheirSettingsAndTurningTheHotspotOneOffCancelsItsBootStart() {
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.MANUAL)
        val home = launch()
        // Each switch starts off, so one flip turns each on.
        listOf("开机自动启动", "后台保活", "开机自动开启热点").forEach { flip(home, it) }
        assertTrue(AirPlayPersistence.loadAutoStartOnBoot(app) && AirPlayPersistence.loadKeepAliveEnabled(app))
        assertTrue(AirPlayPersistence.loadHotspotAutoStartOnBoot(app))

        flip(home, "开机自动开启热点")
        assertFalse(AirPlayPersistence.loadHotspotAutoStartOnBoot(app))
        // Turning the boot hotspot off shows a notice. text() throws if that notice is absent, so
        // this line is the assertion.
        text(home.window.decorView, "已关闭开机热点，下次开机不自动开启")
    }

    @Test
    fun theMfiRowsSaveWhereTheCoprocessorIsReached() {
        val home = launch()
        openRow(home, "MFi 协处理器")
        // Choosing the remote service makes the address and token fields available; each saves as
        // it is typed.
        choose("远程 MFi 服务")
        field(home, "远程服务地址").setText("https://mfi.example")
        field(home, "远程服务令牌").setText("token-1")
        assertEquals(MfiTarget.REMOTE, AirPlayPersistence.loadMfiTarget(app))
        assertEquals("https://mfi.example" to "token-1", AirPlayPersistence.loadRemoteMfiServer(app) to AirPlayPersistence.loadRemoteMfiToken(app))

        openRow(home, "MFi 协处理器")
        choose("本地证书与私钥文件")
        (text(home.window.decorView, "证书文件").parent as View).performClick()
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Amfi.cer")
        // The picked document Uri is saved as the certificate location, and a persistable read
        // grant is taken for it.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked.toString(), AirPlayPersistence.loadLocalMfiCertificateUri(app))
        assertEquals(picked, app.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun theClusterSwitchesTurnOnTheWidgetAndLyricsAndThePreviewRowOpensThePreview() {
        val home = launch()
        flip(home, "仪表音乐组件")
        // ClusterProjectionHost.show places the projection on an added dashboard display and
        // returns true.
        assertTrue(ClusterProjectionHost.show(app, ShadowDisplayManager.addDisplay("w1920dp-h720dp", "DashboardMapDisplay"), {}, {}))
        try {
            // The music widget is expected only while a session is active.
            ClusterProjectionHost.setSessionActive(true)
            val windows = WindowManagerGlobal.getInstance()
            assertTrue(windows.viewRootNames.any { name -> find(windows.getRootView(name)) { it is ClusterMusicWidget } != null })
        } finally {
            // The finally block resets the host's shared state so later tests start without a
            // session or a shown projection.
            ClusterProjectionHost.setSessionActive(false)
            ClusterProjectionHost.dismiss()
        }
        flip(home, "仪表全屏歌词")
        assertTrue(AirPlayPersistence.shouldShowClusterFullScreenLyrics(app, guidanceActive = false))

        (text(home.window.decorView, "全屏歌词预览").parent as View).performClick()
        assertEquals(ClusterFullScreenLyricsPreviewActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMicrophoneTestShowsTheSourceAndLevelUntilClosed() {
        // Source 1 and gain 150 are seeded so the dialog's "音频来源：1 · 增益 150%" line can be checked.
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putInt("microphone_audio_source", 1).putInt("microphone_gain_percent", 150).commit()
        // A silent microphone, read about as fast as a real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read fills the whole request after 20 ms with bytes left untouched, and the
            // dialog shows this as -60.0 dB.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                sizeInBytes.also { Thread.sleep(20) }
        })
        openRow(launch(), "麦克风测试")
        val dialog = ShadowDialog.getLatestDialog()
        await { texts(dialog.window!!.decorView).let { it.contains("音频来源：1 · 增益 150%") && it.contains("电平：-60.0 dB") } }

        find(dialog.window!!.decorView) { it is TextView && it.text == "关闭" }!!.performClick()
        // Closing the dialog must end the MicrophoneLevelMeter thread. The shadow source is then
        // cleared so other tests use the default.
        await { Thread.getAllStackTraces().keys.none { it.name == "MicrophoneLevelMeter" } }
        ShadowAudioRecord.clearSource()
    }
}
