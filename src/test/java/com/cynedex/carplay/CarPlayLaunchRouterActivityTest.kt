/*
 * Checks which screen the launcher entry opens, using the app's real launcher alias, which must
 * point at CarPlayLaunchRouterActivity. With the first-install notice acknowledged and no stored
 * session, the router opens DiPlayActivity. Once a background CarPlay session is stored, it opens
 * CarPlayHostActivity instead. If the acknowledgement is cleared again, it goes back to
 * DiPlayActivity even though the session is still stored, so the notice check wins. The background
 * session is a process-wide singleton: it is stopped before each test and cleared after it, so
 * state from one test never reaches another.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.Intent
import com.cynedex.carplay.airplay.AirPlayDisplayConfig
import com.cynedex.carplay.airplay.AirPlaySessionListener
import com.cynedex.carplay.media.AndroidMediaSink
import com.cynedex.carplay.orchestration.CarPlayController
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarPlayLaunchRouterActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // A CarPlay screen opened by an earlier test leaves its session running, as leaving the screen does.
    @Before
    fun stopLeftoverSession() = CarPlayBackgroundSession.stop()

    @After
    fun dropSession() = CarPlayBackgroundSession.clear()

    /** Taps the enabled launcher alias and returns the class the router opens. */
    private fun launch(): String? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolves the launcher entry the package manager currently has enabled; `!!` fails the
        // test at once if the app has no enabled launcher activity.
        val alias = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.component = ComponentName(alias.packageName, alias.name)
        // create() runs onCreate, where the router picks and starts its target; the instance is
        // kept only to read what it started.
        val router = Robolectric.buildActivity(CarPlayLaunchRouterActivity::class.java, intent).create().get()
        // The launcher entry must be an alias of the router, or tapping the icon would skip the
        // routing.
        assertEquals(CarPlayLaunchRouterActivity::class.java.name, alias.targetActivity)
        // Takes the first intent the router started; a started intent with no component yields
        // null here.
        return shadowOf(router).nextStartedActivity.component?.className
    }

    @Test
    fun anAcknowledgedNoticeWithAReusableSessionOpensTheCarPlayScreen() {
        app.getSharedPreferences("first_install_notice", 0).edit().putBoolean("acknowledged", true).commit()
        assertEquals(DiPlayActivity::class.java.name, launch())

        // A listener built as a dynamic proxy whose handler returns null for every call, so no
        // callback has to be written out.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AirPlaySessionListener::class.java)) { _, _, _ -> null } as AirPlaySessionListener
        val sink = AndroidMediaSink(app)
        // The final lambda runs the completion it is given straight away.
        CarPlayBackgroundSession.store(CarPlayController(app, listener, sink, AirPlayDisplayConfig(1280, 720)), sink,
            1280, 720, 1280, 720, this, emptyList(), null) { done -> done() }
        assertEquals(CarPlayHostActivity::class.java.name, launch())

        // Only the flag changes here; the stored session is left in place, which isolates the
        // notice check.
        app.getSharedPreferences("first_install_notice", 0).edit().putBoolean("acknowledged", false).commit()
        assertEquals(DiPlayActivity::class.java.name, launch())
    }
}
