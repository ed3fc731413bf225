package com.cynedex.carplay

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiPlayActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(acknowledged: Boolean = true): DiPlayActivity {
        app.getSharedPreferences("first_install_notice", 0).edit().putBoolean("acknowledged", acknowledged).commit()
        return Robolectric.buildActivity(DiPlayActivity::class.java, Intent(app, DiPlayActivity::class.java)).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    private fun text(root: View, prefix: String) = find(root) { it is TextView && it.text.startsWith(prefix) } as TextView

    private fun await(done: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    /** Taps a settings row by its title and waits for the dialog it opens; returns the dialog's texts. */
    private fun openRow(home: DiPlayActivity, title: String): String {
        val before = ShadowDialog.getLatestDialog()
        (text(home.window.decorView, title).parent as View).performClick()
        await { ShadowDialog.getLatestDialog() !== before }
        return texts(ShadowDialog.getLatestDialog().window!!.decorView)
    }

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun clickRow(home: DiPlayActivity, title: String, toast: String) {
        (text(home.window.decorView, title).parent as View).performClick()
        await { ShadowToast.getTextOfLatestToast()?.startsWith(toast) == true }
    }

    @Test
    fun theSelfCheckRowShowsTheChecksResults() {
        val shown = openRow(launch(), "连接自检")
        assertTrue(shown, shown.contains("\n⚠ 当前没有已建立的会话。请连接 iPhone 后"))
    }

    @Test
    fun settingsExportedThroughTheRowComeBackThroughTheImportRow() {
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.MANUAL)
        val home = launch()
        clickRow(home, "导入设置", "导入失败：未找到 Download/CarPlay/config.txt")
        clickRow(home, "导出设置", "已导出到 Download/CarPlay/config.txt")
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.EXISTING_WIFI)

        clickRow(home, "导入设置", "已导入")
        assertEquals(WirelessHotspotMode.MANUAL, AirPlayPersistence.loadWirelessHotspotMode(app))

        // The file picker's import reads the chosen file the same way.
        val chosen = java.io.File(app.cacheDir, "chosen.txt").apply { writeText(CarPlaySettingsConfig.export(app)) }
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.EXISTING_WIFI)
        (text(home.window.decorView, "选择 TXT 导入").parent as View).performClick()
        val request = Shadows.shadowOf(home).nextStartedActivityForResult
        Shadows.shadowOf(home).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(chosen)))
        await { AirPlayPersistence.loadWirelessHotspotMode(app) == WirelessHotspotMode.MANUAL }
    }

    @Test
    fun theDiagnosticRowsShowTheirReports() {
        app.getSharedPreferences("xcertplay_airplay", 0).edit()
            .putInt("remembered_main_width", 1920).putInt("remembered_main_height", 720).putInt("display_fps", 30).commit()
        val home = launch()
        assertTrue(openRow(home, "诊断报告").contains(SettingsDiagnosticSnapshot.BEGIN))
        assertTrue(openRow(home, "视频解码能力").contains("检测目标：1920×720 @ 30fps"))

        openRow(home, "DEX 优化")
        val compile = ShadowDialog.getLatestDialog()
        find(compile.window!!.decorView) { it is TextView && it.text == "开始编译" }!!.performClick()
        await { ShadowDialog.getLatestDialog() !== compile }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown, shown.startsWith("编译失败\n当前 UID="))
    }

    @Test
    fun aKeyPressedWhileTheLearningRowWaitsBecomesThatMediaKey() {
        val home = launch()
        openRow(home, "学习「下一曲」键")
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 300))
        shadowOf(Looper.getMainLooper()).idle()
        // Its release reaches the page, which swallows it.
        assertTrue(home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 300)))

        assertEquals(300, AirPlayPersistence.loadMediaKeyMapping(app).next)
        assertEquals("keyCode 300", (text(home.window.decorView, "学习「下一曲」键").parent as ViewGroup).let { (it.getChildAt(1) as TextView).text })
    }

    @Test
    fun callKeysAreLearnedThroughTheirRowsButNotOneKeyForBoth() {
        val home = launch()
        val mapping = AirPlayPersistence.loadMediaKeyMapping(app)
        openRow(home, "学习接听键")
        assertTrue(FlymeCallLinkBridge.onAndroidCallKey(200, mapping, "方向盘"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("key:200", AirPlayPersistence.loadCallAnswerBinding(app))

        openRow(home, "学习挂断键")
        FlymeCallLinkBridge.onAndroidCallKey(200, mapping, "方向盘")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("接听键和挂断键不能使用同一个按键", ShadowToast.getTextOfLatestToast())
        assertNull(AirPlayPersistence.loadCallHangupBinding(app))
    }

    @Test
    fun aWheelKeysLogLineLearnedThroughItsRowBecomesItsTemplate() {
        val feed = File(System.getenv("LOGCAT_FEED")).apply { writeText("") }
        val main = shadowOf(Looper.getMainLooper())
        openRow(launch(), "日志方控：上一曲")
        feed.appendText("I/Radio(  88): volume 5\n")
        Thread.sleep(1_000)
        main.idleFor(Duration.ofMillis(1_500))
        feed.appendText("I/SteerKey(  77): wheel button PREV up\n")
        Thread.sleep(1_000)
        main.idleFor(Duration.ofMillis(8_400))

        find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text == "wheel button PREV up" }!!.let { it.parent as View }.performClick()
        assertEquals(mapOf(MediaKeys.INDEX_PREVIOUS to "wheel button PREV up"), AirPlayPersistence.loadWheelLogTemplates(app))
    }

    @Test
    fun draggingTheCornerRadiusSliderSavesTheRadius() {
        val home = launch()
        val label = text(home.window.decorView, "内圆角半径")
        val bar = (label.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(label) + 1) } as SeekBar
        val y = bar.height / 2f
        val end = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) / 2f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to bar.paddingLeft.toFloat(), MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)
            .forEach { (action, x) -> bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)) }

        assertTrue(bar.progress in 40..56)
        assertEquals(bar.progress, AirPlayPersistence.loadMainCornerRadiusDp(app))
        assertEquals("内圆角半径：${bar.progress} dp", label.text.toString())
    }

    @Test
    fun aShortExistingWifiPassphraseShowsItsErrorAndIsNotSaved() {
        AirPlayPersistence.saveWirelessHotspotMode(app, WirelessHotspotMode.EXISTING_WIFI)
        val root = launch().window.decorView
        val field = find(root) { it is EditText && it.hint == "局域网 Wi-Fi 密码" } as EditText

        field.setText("1234567")
        val error = text(root, "WPA2 密码需为 8 到 63 个字符")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("", AirPlayPersistence.loadExistingWifiPassphrase(app))

        field.setText("12345678")
        assertEquals(View.GONE, error.visibility)
        assertEquals("12345678", AirPlayPersistence.loadExistingWifiPassphrase(app))
    }

    @Test
    fun quickUseSetupWritesTheChosenSystemsPreset() {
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
}
