/*
 * Drives CarPlayHostActivity under Robolectric on a 1280x720 landscape screen. A phone on USB is
 * simulated through AirPlaySession.Phone, and a CH341 bridge is registered as the authenticator's
 * target. Each test starts the activity, plugs the phone in with connect, then feeds it events,
 * frames, touches or settings. It checks the stage line, the log ring, audio focus, cluster output
 * or the background session. Background threads do the work, so awaitMain steps the main looper
 * until a condition holds.
 */
package com.cynedex.carplay

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cynedex.carplay.airplay.AirPlayContact
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.airplay.VideoCodec
import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList
import com.cynedex.carplay.media.AndroidMediaSinkTest
import com.cynedex.carplay.mfi.MfiAuthenticator
import com.cynedex.carplay.orchestration.MfiTarget
import com.jallatec.sdk.mediacenter.MediaCenterAPI
import com.jallatec.xui.adaptapi.diminteraction.DimInteraction
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/** The CarPlay screen started as the router starts it, with the iPhone on USB played by the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class CarPlayHostActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
    /**
     * The phone carries the vendor id that IphoneUsbHost matches, and the bridge carries the id
     * pair that Ch341UsbHost matches.
     */
    private val iphone = usbDevice("/dev/bus/usb/001/004", 0x05AC, 0x12A8)
    private val ch341 = usbDevice("/dev/bus/usb/001/003", 0x1A86, 0x5512)

    @Before
    fun setUp() {
        CarPlayBackgroundSession.stop()
        settings("wireless_enabled" to false)
        // The bridge is attached with permission already granted and listed as present, so a
        // session start finds an authenticator waiting.
        usb.addOrUpdateUsbDevice(ch341, true)
        MfiAuthenticator.present += MfiTarget.USB_CH341 to ch341.deviceName
    }

    @After
    fun tearDown() {
        CarPlayBackgroundSession.stop()
        MfiAuthenticator.present.clear()
        ShadowMediaCodec.clearCodecs()
        // The hook's bridges outlive a test: the one that turned it on leaves them unbound.
        AirPlayPersistence.saveClusterLbsHook(app, false)
        ClusterLbsHook.refresh(app)
        // Tests that install CarPlayCrashReporter replace the default handler. Clearing it keeps
        // their handler away from later tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Test
    fun stageAndLogFollowTheSession() {
        val host = start().get()
        val phone = connect()
        assertEquals("等待 CarPlay 主屏画面", stage(host))
        assertTrue(HostLogRing.lines().any { it.endsWith("AirPlay session active") })
        // A single false means the night-mode value was sent exactly once, as day.
        assertEquals(listOf(false), phone.nightModes())
        // A session line with the phone's Bluetooth address reaches the screen masked.
        host.controller!!.debugLog("蓝牙释放 F0:99:B6:12:34:56：已断开")
        // Only the last three octets are masked; the first three stay readable.
        assertTrue(HostLogRing.lines().any { it.endsWith("蓝牙释放 F0:99:B6:**:**:**：已断开") })
    }

    @Test
    fun theMainStreamRendersOnTheVideoSurface() {
        val host = start().get()
        val configured = showPicture(host, connect())
        // The decoder got exactly one surface, the one the activity holds, and once a frame shows
        // the stage line is empty.
        assertSame(host.currentSurface, configured.single())
        assertEquals("", stage(host))
    }

    @Test
    fun aTapReachesThePhoneAtTheMappedPosition() {
        val host = start().get()
        val phone = connect()
        // The video view is the first TextureView in the tree that is not a ConnectionVideoView.
        val video = find(host.window.decorView) { it is TextureView && it !is ConnectionVideoView }!!
        assertEquals(1280 to 720, video.width to video.height)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // On the 1280x720 view, a tap at (320, 540) maps to 320/1280 = 0.25 and 540/720 =
            // 0.75. Contact 0 is down on DOWN and up on UP.
            video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 320f, 540f, 0))
        }
        awaitMain { phone.touches().size == 2 }
        assertEquals(listOf(listOf(AirPlayContact(0, 0.25, 0.75, true)), listOf(AirPlayContact(0, 0.25, 0.75, false))), phone.touches())
    }

    @Test
    fun afterThePhoneEndsTheSessionAReconnectStartsANewGeneration() {
        val host = start().get()
        val phone = connect()
        val generation = host.restartGeneration
        phone.end()
        assertEquals("CarPlay session ended; reconnecting", stage(host))
        // One second on the main looper lets the scheduled reconnect run. A higher restart
        // generation shows a fresh start rather than the old session kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { AirPlaySession.latest !== phone.session }
        assertTrue(host.restartGeneration > generation)
        // The stage reaches the waiting line only after the new session's phone activates.
        AirPlaySession.latest!!.phone.activate()
        assertEquals("等待 CarPlay 主屏画面", stage(host))
    }

    @Test
    fun routeGuidanceOpensTheClusterAndPushesTheTurn() {
        // A second 1920x720 display is added before start, so the session can offer it as the
        // cluster screen.
        ShadowDisplayManager.addDisplay("w1920dp-h720dp", "DashboardMapDisplay")
        settings("cluster_enabled" to true)
        start()
        val phone = connect()
        // The cluster screen is advertised beside the main one.
        assertEquals(1920 to 720, phone.session.displays[1].let { it.widthPixels to it.heightPixels })
        // Maneuver 0 turns right (2) onto 长安街; the route goes active with it, 350 m ahead.
        phone.iap2(frame(0x5202, 1 to byteArrayOf(0, 0), 3 to byteArrayOf(2), 2 to text("右转"), 4 to text("长安街")))
        phone.iap2(frame(0x5201, 1 to byteArrayOf(1), 13 to byteArrayOf(0, 0), 10 to byteArrayOf(0x01, 0x5E), 7 to byteArrayOf(0x14, 0x50), 6 to byteArrayOf(0x02, 0x58)))
        assertTrue(ClusterProjectionHost.isActive())
        val dim = DimInteraction.create(app)
        // The cluster output is updated off the main thread. The test waits until the presentation
        // is on and the next guidance point carries the road name from the maneuver frame.
        awaitMain { dim.presentationOn && dim.naviInteraction.navigationInfo?.nextGuidancePointName == "长安街" }
        // The expected id is computed through ClusterTurnMapper with the saved turn map rather
        // than written out, so a changed map doesn't break the check.
        val turn = ClusterTurnMapper.toVehicleTurnId(2, AirPlayPersistence.loadClusterTurnMap(app))
        assertEquals(listOf<Any>(350L, turn), dim.naviInteraction.navigationInfo.let { listOf(it.distanceToNextGuidancePoint, it.navigationTurnId) })
        ClusterProjectionHost.dismiss()
    }

    @Test
    fun leavingKeepsTheSessionAndComingBackAdoptsIt() {
        settings("airplay_keep_alive_enabled" to true)
        val first = start()
        val phone = connect()
        first.pause().stop().destroy()
        // Stepping back with the session running opens the 1 px keep-alive window.
        val keepAlive = shadowOf(app).nextStartedActivity
        assertEquals(KeepAliveActivity::class.java.name, keepAlive.component?.className)
        // The window is tracked while it lives, so the returning screen can dismiss it.
        val window = Robolectric.buildActivity(KeepAliveActivity::class.java, keepAlive).create()
        assertTrue(KeepAliveActivity.isAlive)
        window.destroy()
        // The session outlives both screens and is offered for reuse.
        assertTrue(CarPlayBackgroundSession.hasReusableSession())
        val host = start().get()
        // The new screen becomes the owner and holds the very same session object, not a
        // reconnected one.
        assertTrue(CarPlayBackgroundSession.isOwner(host))
        assertSame(phone.session, host.activeAirPlaySession)
        assertSame(phone.session, AirPlaySession.latest)
        // The session's events now reach the new screen.
        phone.end()
        assertEquals("CarPlay session ended; reconnecting", stage(host))
    }

    @Test
    fun duringACallTheMediaCentreLeavesTheFocusWithThePhoneAppAlsoOnAReopenedScreen() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "jallatec.naviservice" })
        settings("wheel_focus_grab_enabled" to true)
        val first = start()
        val phone = connect()
        val api = MediaCenterAPI.get(app)
        // The nested parameter 1 holds the title. Waiting until the media centre shows it proves
        // that playback info reaches it.
        phone.iap2(frame(0x5001, 0 to Iap2ParameterList(listOf(Iap2Parameter(1, text("Song")))).toByteArray()))
        awaitMain { api.playbackInfo?.title == "Song" }
        phone.iap2(frame(0x4155, 2 to byteArrayOf(2), 4 to text("call-1"))) // ringing
        shadowOf(Looper.getMainLooper()).idle()
        // Hands the focus to the phone app, then steps the looper for about two seconds in 100 ms
        // slices so any periodic grab gets its chance. It then checks that the phone app still
        // holds the focus.
        val phoneAppKeepsTheFocus = {
            api.focus("com.android.incallui")
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
            assertEquals("com.android.incallui", api.focusClient)
        }
        phoneAppKeepsTheFocus()
        // Left and reopened while it rings: the new screen adopts the session with a new media guard.
        first.pause().stop().destroy()
        start()
        phoneAppKeepsTheFocus()
    }

    @Test
    fun afterATransientFocusLossThePeriodicCheckTakesTheFocusBack() {
        start()
        connect()
        // The listener of the last focus request gets a transient loss. Two seconds then let the
        // periodic check run, and the last focus log line must say that focus was taken.
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(HostLogRing.lines().last { "音频焦点" in it }.endsWith("已取得媒体音频焦点（车机其他音乐会被暂停）"))
    }

    @Test
    fun thePhoneAskingForTheCarsHomeStepsTheScreenBackAndTheSessionGoesOn() {
        val host = start().get()
        val phone = connect()
        // The task moves back instead of the activity finishing, so the same session stays active.
        phone.requestHostUi()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(host).isTaskMovedToBack)
        assertSame(phone.session, host.activeAirPlaySession)
    }

    @Test
    fun aTransportFailureReconnectsFromScratch() {
        val host = start().get()
        val phone = connect()
        // A transport failure shows its own stage line, unlike the phone ending the session.
        phone.failTransport("connection reset")
        assertEquals("Transport error; reconnecting", stage(host))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { AirPlaySession.latest !== phone.session }
        AirPlaySession.latest!!.phone.activate()
        assertEquals("等待 CarPlay 主屏画面", stage(host))
    }

    @Test
    fun withExclusivePlaybackOffTheSessionTakesNoAudioFocus() {
        settings("media_exclusive_enabled" to false)
        start()
        connect()
        // No focus request was ever made, so the shadow reports null.
        assertNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)
    }

    @Test
    fun aNarrowedWindowSwitchesToTheFittingViewAreaAndItsTouchesLandInIt() {
        // Fast view areas are on with two custom sizes, the full 1280x720 and a half-width
        // 640x720. They are offered to the phone in that order, as indexes 0 and 1.
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("fast_view_areas", true).putString("fast_view_area_custom_sizes", "1280x720,640x720").commit()
        val host = start().get()
        val phone = connect()
        assertEquals(listOf(1280 to 720, 640 to 720), phone.session.displays[0].viewAreas)
        // The window narrows to half the screen.
        val video = find(host.window.decorView) { it is TextureView && it !is ConnectionVideoView } as TextureView
        video.layoutParams = FrameLayout.LayoutParams(640, 720)
        shadowOf(Looper.getMainLooper()).idle()
        // The surface listener is called directly with the new 640x720 size, and the wait below
        // expects the phone to be asked for view area 1.
        video.surfaceTextureListener!!.onSurfaceTextureSizeChanged(SurfaceTexture(0), 640, 720)
        awaitMain { phone.viewAreas() == listOf(1) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the phone confirms it
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 320f, 360f, 0))
        }
        awaitMain { phone.touches().size == 2 }
        // On the 640x720 view, a touch at (320, 360) maps to 320/640 = 0.25 and 360/720 = 0.5.
        assertEquals(AirPlayContact(0, 0.25, 0.5, true), phone.touches()[0].single())
        // Only the narrowed size is stored as learned, not the full one.
        assertEquals(listOf(640 to 720), AirPlayPersistence.loadLearnedFastViewAreaSizes(app))
    }

    @Test
    fun aScaleLoweredAfterAnUnstableSessionGetsASinkOfTheNewSize() {
        // With 125 % saved, the display offered after the session ends and the sink's video canvas
        // both come back at the window's 1280x720.
        AirPlayPersistence.saveDisplayScalePercent(app, 125)
        val host = start().get()
        val phone = connect()
        phone.end()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { AirPlaySession.latest !== phone.session }
        val display = AirPlaySession.latest!!.displays[0]
        assertEquals(1280 to 720, display.widthPixels to display.heightPixels)
        assertEquals(1280 to 720, host.sink!!.mainVideoCanvasSize())
    }

    @Test
    fun theLbsProjectionLeaseIsTakenOnConnectRenewedWithinItsTimeAndLetGoOnARestart() {
        val projection = Robolectric.buildService(LbsProjectionBridgeService::class.java).create().get()
        for (bridge in listOf(projection, Robolectric.buildService(LbsNavigationBridgeService::class.java).create().get())) {
            val intent = Intent(app, bridge.javaClass)
            // Each bridge service is created directly and its binder registered for its own
            // intent, so the host's binds reach these instances.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, bridge.onBind(intent))
        }
        AirPlayPersistence.saveClusterLbsHook(app, true)
        val host = start().get()
        showPicture(host, connect())
        // The private lease field is read by reflection so it can be checked against the elapsed
        // realtime clock.
        val lease = LbsProjectionBridgeService::class.java.getDeclaredField("lease").apply { isAccessible = true }.get(projection) as LbsProjectionLease
        assertTrue(lease.isActive(SystemClock.elapsedRealtime()))
        // Twenty seconds later the lease is still active, so the running session keeps renewing
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(lease.isActive(SystemClock.elapsedRealtime()))
        // A restart (the start-up watchdog's, a reconnect's) drops the session; no refresh keeps the lease.
        host.restartCarPlay("重新连接")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Twenty seconds after the restart, with no renewal, the lease has lapsed.
        assertFalse(lease.isActive(SystemClock.elapsedRealtime()))
    }

    @Test
    fun aCrashRelaunchIsLoggedAndALiveSessionClearsTheRestartHistory() {
        ReflectionHelpers.setField(CarPlayCrashReporter, "installed", false)
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CarPlayCrashReporter.install(app)
        val crash = { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash")) }
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        repeat(3) { crash() }  // the most relaunches a minute allows
        // The third crash's relaunch is the only alarm. It is cancelled so that the test starts
        // the activity from its saved intent itself.
        val relaunch = shadowOf(alarms).scheduledAlarms.single().operation!!
        alarms.cancel(relaunch)

        Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(relaunch).savedIntent).setup()
        // The activity started from the relaunch intent logs that it is a crash restart.
        assertTrue(HostLogRing.lines().any { it.contains("崩溃后自动重启：time=") })
        // A live session clears the restart history, so a fourth crash soon after is relaunched
        // instead of refused.
        connect()
        // A fourth crash within the minute is relaunched again.
        crash()
        assertEquals(1, shadowOf(alarms).scheduledAlarms.size)
    }

    /** As CarPlayLaunchRouterActivity starts it. */
    private fun start(): ActivityController<CarPlayHostActivity> = Robolectric.buildActivity(
        CarPlayHostActivity::class.java,
        Intent(app, CarPlayHostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    ).setup()

    /** The iPhone is plugged in (permission already granted): the session starts and the phone activates it. */
    private fun connect(): AirPlaySession.Phone {
        // The session in place before the plug-in is kept so the wait can spot the new one by
        // identity.
        val before = AirPlaySession.latest
        usb.addOrUpdateUsbDevice(iphone, true)
        // Adding the device alone is not enough, because the attach broadcast is what the host's
        // receiver reacts to.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone))
        awaitMain { AirPlaySession.latest !== before }
        return AirPlaySession.latest!!.phone.also { it.activate() }
    }

    /** The phone's main screen stream, one key frame decoded onto the host's video surface; returns the surfaces the decoder was given. */
    private fun showPicture(host: CarPlayHostActivity, phone: AirPlaySession.Phone): List<Surface?> {
        val configured = CopyOnWriteArrayList<Surface?>()
        // A fake AVC decoder with 65536-byte input and output buffers records the surface each
        // configure call gets and writes one byte per input.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(1) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { configured += surface }
        }))
        val video = find(host.window.decorView) { it is TextureView && it !is ConnectionVideoView } as TextureView
        // The surface texture is reported available at the view's size, so the host has a surface
        // before the stream starts.
        SurfaceTexture(0).let { video.surfaceTextureListener!!.onSurfaceTextureAvailable(it, video.width, video.height) }
        // The same stream id is set active, then given the codec, the codec config and one key
        // frame, in that order.
        phone.screenActive(110, true)
        phone.videoCodec(110, VideoCodec.H264)
        phone.videoConfig(110, AndroidMediaSinkTest.AVCC)
        phone.videoFrame(110, AndroidMediaSinkTest.idr(0x11))
        awaitMain { host.mainFramePresented }
        return configured
    }

    /**
     * Polls against a ten-second wall-clock deadline. Each round steps the main looper by 50 ms of
     * virtual time and sleeps 10 ms of real time so background threads can post back.
     */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            // On timeout, the last eight log lines go into the failure message.
            check(System.currentTimeMillis() < deadline) { "timed out; log ${HostLogRing.lines().takeLast(8)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The stage line at the bottom of the screen. */
    private fun stage(host: CarPlayHostActivity) =
        (find(host.window.decorView) { (it.layoutParams as? FrameLayout.LayoutParams)?.gravity == Gravity.BOTTOM } as TextView).text.toString()

    /**
     * Depth-first search that returns the first view passing test, a parent before its children,
     * or null when none does.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view !is ViewGroup) return null
        for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * Writes all the pairs in one commit to the preferences file the app reads.
     */
    private fun settings(vararg values: Pair<String, Boolean>) = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
        .apply { values.forEach { putBoolean(it.first, it.second) } }.commit()

    /**
     * Builds a UsbDevice with the given path and ids, version 1.0 and no configurations or
     * interfaces.
     */
    private fun usbDevice(name: String, vendorId: Int, productId: Int): UsbDevice = UsbDevice.Builder(
        name, vendorId, productId, 0, 0, 0, null, null, "1.0", arrayOf(), null, false, false, false, false, false,
    ).build(android.hardware.usb.IUsbSerialReader.Default())

    /**
     * Strings go out as UTF-8 with a trailing zero byte.
     */
    private fun text(value: String) = "$value\u0000".toByteArray()

    /**
     * Builds a frame from (parameter id, payload) pairs in the order given.
     */
    private fun frame(id: Int, vararg parameters: Pair<Int, ByteArray>) =
        Iap2Frame(id, Iap2ParameterList(parameters.map { Iap2Parameter(it.first, it.second) }))
}
