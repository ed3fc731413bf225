/*
 * Tests ClusterProjectionHost on a fake dashboard display. It finds the display, shows its
 * presentation, and swaps overlays as guidance, now-playing data and settings change. Overlays are
 * found by scanning every root view in WindowManagerGlobal, since the presentation's window lives
 * there rather than in an activity. Drawing renders a view onto a recording canvas to capture its
 * text and bitmaps. Several settings and the media bridge are global, so teardown ends the
 * session, dismisses the host and detaches the bridge owner. Most updates post to the main looper
 * and need an idle before checking.
 */
package com.cynedex.carplay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Switch
import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.host.R
import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class ClusterProjectionTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Adds a 1920×720 dp display named DashboardMapDisplay for each test instance; its id is the
     * target used in showSession.
     */
    private val clusterId = ShadowDisplayManager.addDisplay("w1920dp-h720dp", "DashboardMapDisplay")
    private val owner = Any()

    @After
    fun tearDown() {
        // The session is ended before dismissing, so the overlays leave along with it.
        ClusterProjectionHost.setSessionActive(false)
        ClusterProjectionHost.dismiss()
        CarPlayMediaSessionBridge.detach(owner)
    }

    @Test
    fun showPutsThePresentationOnTheClusterDisplay() {
        val log = mutableListOf<String>()
        // No target id is stored: the display is found by its dashboard name.
        assertTrue(ClusterProjectionHost.show(context, -1, {}, { log += it }))
        assertEquals(clusterId, ClusterProjectionHost.currentDisplay()?.displayId)
        assertTrue(ClusterProjectionHost.isActive())
        // The host logs a line starting with the display's name once the presentation is up.
        assertTrue(log.last(), log.last().startsWith("仪表窗口：已显示 DashboardMapDisplay"))
    }

    @Test
    fun routeGuidanceDrawsTheTurnCardAndLyricsGiveWay() {
        // Both overlays are enabled at once, to show which one yields.
        settings("cluster_guidance_card" to true, "cluster_fullscreen_lyrics" to true)
        showSession()
        assertEquals(1, viewsOf<ClusterFullScreenLyricsView>().size)

        // As the controller reports it: maneuver 2 (turn right) in 350 m onto 长安街.
        ClusterProjectionHost.setGuidanceInfo(
            RouteGuidanceInfo(true, "建国路", "长安街", 350L, 5200L, 600L, null, 2, null, null),
        )
        val drawing = Drawing(viewsOf<ClusterNavigationCard>().single())
        assertTrue(drawing.text.toString(), drawing.text.containsAll(listOf("350米", "长安街")))
        // The right-turn icon is decoded from the same resource; sameAs compares pixels, so the
        // card must draw exactly that image.
        val right = BitmapFactory.decodeResource(context.resources, R.drawable.amap_turn_right)
        assertTrue(drawing.bitmaps.single().sameAs(right))
        // Navigation has priority over the full-screen lyrics by default.
        assertEquals(0, viewsOf<ClusterFullScreenLyricsView>().size)

        // The route ends: the card goes and the lyrics come back.
        ClusterProjectionHost.setGuidanceInfo(RouteGuidanceInfo(active = false))
        assertEquals(0, viewsOf<ClusterNavigationCard>().size)
        assertEquals(1, viewsOf<ClusterFullScreenLyricsView>().size)
    }

    @Test
    fun nowPlayingShowsOnTheMusicWidgetAndTheFullScreenLyrics() {
        settings("cluster_music_widget" to true)
        showSession()
        CarPlayMediaSessionBridge.attach(owner) { true }
        // queueIndex identifies the item; later title changes at the same index are treated as
        // lyric lines.
        val song = Iap2NowPlayingState("夜航", "林一", "远方", "Music", 200_000L, Iap2PlaybackStatus.PLAYING, queueIndex = 3)
        CarPlayMediaSessionBridge.publish(owner, song)
        shadowOf(Looper.getMainLooper()).idle()
        val widget = Drawing(viewsOf<ClusterMusicWidget>().single()).text
        // Artist and album are joined as "林一 · 远方"; the status appears as the text "播放中".
        assertTrue(widget.toString(), widget.containsAll(listOf("夜航", "林一 · 远方", "播放中")))

        // Full-screen lyrics replace the widget; a title that changes within the same item is a
        // lyric line, shown large with the song below.
        settings("cluster_fullscreen_lyrics" to true)
        // The new flag is applied only through this refresh, after which the widget is removed.
        ClusterProjectionHost.refreshFullScreenLyrics()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, viewsOf<ClusterMusicWidget>().size)
        CarPlayMediaSessionBridge.publish(owner, song.copy(title = "灯火在身后慢慢退去"))
        shadowOf(Looper.getMainLooper()).idle()
        val lyrics = Drawing(viewsOf<ClusterFullScreenLyricsView>().single()).text
        // The lyric comes first, then "title · artist" taken from the title the item had before
        // the lyric.
        assertEquals(listOf("灯火在身后慢慢退去", "夜航 · 林一"), lyrics)

        // The session ends: every overlay leaves the cluster.
        ClusterProjectionHost.setSessionActive(false)
        // Ending the session removes both overlays.
        assertEquals(0, viewsOf<ClusterFullScreenLyricsView>().size + viewsOf<ClusterMusicWidget>().size)
    }

    @Test
    fun fullScreenLyricsOpenedMidSongNameTheSong() {
        settings("cluster_fullscreen_lyrics" to true)
        CarPlayMediaSessionBridge.attach(owner) { true }
        val song = Iap2NowPlayingState("夜航", "林一", queueIndex = 3)
        CarPlayMediaSessionBridge.publish(owner, song)
        // Both updates arrive before any cluster window exists; the view shown later must still
        // know the song's real title.
        CarPlayMediaSessionBridge.publish(owner, song.copy(title = "若是月亮还没来"))
        // The cluster window opens after the song's first lines.
        showSession()
        assertEquals(listOf("若是月亮还没来", "夜航 · 林一"), Drawing(viewsOf<ClusterFullScreenLyricsView>().single()).text)
    }

    @Test
    fun lyricsPreviewSwitchesBetweenSimulatedAndLiveLyrics() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and attached.
        val activity = Robolectric.buildActivity(ClusterFullScreenLyricsPreviewActivity::class.java).setup().get()
        val root = activity.window.decorView
        val lyrics = root.find<ClusterFullScreenLyricsView>().single()
        val toggle = root.find<Switch>().single()
        // With the switch off, the preview shows its built-in sample lyric.
        assertEquals("这是一段模拟歌词", Drawing(lyrics).text.first())

        CarPlayMediaSessionBridge.attach(owner) { true }
        CarPlayMediaSessionBridge.publish(owner, Iap2NowPlayingState("夜航", "林一"))
        // Turning the switch on makes the view show the live bridge data: title, then artist.
        toggle.isChecked = true
        assertEquals(listOf("夜航", "林一"), Drawing(lyrics).text)

        toggle.isChecked = false
        assertEquals("这是一段模拟歌词", Drawing(lyrics).text.first())
    }

    private fun showSession() {
        // Showing by explicit id, then marking the session active, is the order the overlays need;
        // the looper idle lets them attach.
        assertTrue(ClusterProjectionHost.show(context, clusterId, {}, {}))
        ClusterProjectionHost.setSessionActive(true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun settings(vararg values: Pair<String, Boolean>) {
        // One commit for all pairs; keys not named keep their stored values.
        val editor = context.getSharedPreferences("xcertplay_airplay", 0).edit()
        values.forEach { (key, value) -> editor.putBoolean(key, value) }
        editor.commit()
    }

    private inline fun <reified T : View> viewsOf(): List<T> {
        val windows = WindowManagerGlobal.getInstance()
        // Every window root is searched, including presentation windows on the cluster display.
        return windows.viewRootNames.flatMap { windows.getRootView(it).find<T>() }
    }

    private inline fun <reified T : View> View.find(): List<T> = tree().filterIsInstance<T>()

    /**
     * Depth-first, parent before children; a non-group view yields only itself.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } }
            ?: emptyList())

    /** Draws [view] at a fixed size and keeps the text and bitmaps it drew. */
    private class Drawing(view: View) {
        val text = mutableListOf<String>()
        val bitmaps = mutableListOf<Bitmap>()

        init {
            // 720×472 exactly, so layout does not depend on the test display.
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(472, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 720, 472)
            view.draw(object : Canvas(Bitmap.createBitmap(720, 472, Bitmap.Config.ARGB_8888)) {
                override fun drawText(value: String, x: Float, y: Float, paint: Paint) {
                    // Empty strings are skipped so the text lists compare cleanly.
                    if (value.isNotEmpty()) text += value
                }

                // Only this drawBitmap overload (src Rect, dst RectF) is recorded; bitmaps drawn
                // through other overloads are not captured.
                override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
                    bitmaps += bitmap
                }
            })
        }
    }
}
