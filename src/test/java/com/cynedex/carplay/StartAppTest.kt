package com.cynedex.carplay

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start: launches the app as the launcher does and follows the activities it opens. With
 * Robolectric's native graphics (`-Drobolectric.graphicsMode=NATIVE`, Linux x86_64 and macOS) it
 * also writes a PNG of each screen under target/screens/; README's start command runs it so.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowP2pChannel::class])
class StartAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = File("target/screens")
    private val drawn = System.getProperty("robolectric.graphicsMode") == "NATIVE"

    @Test
    fun firstRunOpensHomeAndConnectOpensTheCarPlayScreen() {
        // The launcher's intent, resolved to the enabled alias, starts the alias's target.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val alias = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        launch.component = ComponentName(alias.packageName, alias.name)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val router = open(launch, alias.targetActivity ?: alias.name)

        val home = open(shadowOf(router).nextStartedActivity, null) as DiPlayActivity
        assertEquals(DiPlayActivity::class.java.name, home.componentName.className)
        capture(home, "1-home-notice")
        click(ShadowDialog.getLatestDialog(), "我已了解")
        assertTrue(app.getSharedPreferences("first_install_notice", 0).getBoolean("acknowledged", false))
        capture(home, "2-home-quick-use")
        click(ShadowDialog.getLatestDialog(), "暂不设置")
        capture(home, "3-home")
        val content = (find(home.window.decorView) { it is ScrollView } as ScrollView).getChildAt(0)
        save(content, "4-home-all-rows")

        click(home.window.decorView, "连接 CarPlay")
        val host = open(shadowOf(home).nextStartedActivity, null)
        assertTrue(host is CarPlayHostActivity)
        assertTrue(find(host.window.decorView) { it is ConnectionIntroView } != null)
        assertTrue(HostLogRing.lines().any { it.endsWith("CarPlay 界面已打开") })
        capture(host, "5-carplay-connecting")
        // Without a phone the animation gives way to the text page after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        capture(host, "6-carplay-waiting")
    }

    /** Starts the activity an intent names (or [className], for an alias) as Android would. */
    private fun open(intent: Intent, className: String?): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className ?: intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun click(root: Any, label: String) {
        val view = if (root is Dialog) root.window!!.decorView else root as View
        find(view) { it is TextView && it.text.toString() == label && it.hasOnClickListeners() }!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view !is ViewGroup) return null
        for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** The activity's window with the shown dialog, dimmed behind it, drawn on top. */
    private fun capture(activity: Activity, name: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(Color.argb(115, 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        write(bitmap, name)
    }

    /** A view drawn at its full measured height, for pages taller than the screen. */
    private fun save(view: View, name: String) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(com.cynedex.carplay.theme.CarPlayPalette.bg)
        view.draw(Canvas(bitmap))
        write(bitmap, name)
    }

    private fun write(bitmap: Bitmap, name: String) {
        if (!drawn) return
        screens.mkdirs()
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
