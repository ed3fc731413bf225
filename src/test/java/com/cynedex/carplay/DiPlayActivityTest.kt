package com.cynedex.carplay

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.cynedex.carplay.orchestration.WirelessHotspotMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
