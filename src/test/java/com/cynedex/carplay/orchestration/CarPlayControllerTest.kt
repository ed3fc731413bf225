/*
 * Runs CarPlayController against shadow USB and display services. An iPhone is attached and
 * granted permission by broadcast, and an MFi bridge on a CH341 device is listed in
 * MfiAuthenticator.present. The session that starts is then driven through its phone side with
 * iAP2 frames. A dynamic proxy records listener calls in heard, while the media sink proxy ignores
 * every call. present, CarPlayCallState and CarPlayMediaSessionBridge are static, so they are
 * reset or detached around each use, and AirPlaySession.latest is compared by identity to spot a
 * new session.
 */
package com.cynedex.carplay.orchestration

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.os.Looper
import com.cynedex.carplay.airplay.AirPlayDisplayConfig
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.airplay.AirPlaySessionListener
import com.cynedex.carplay.airplay.MediaSink
import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand
import com.cynedex.carplay.iap2.body.Iap2BodyReader
import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList
import com.cynedex.carplay.media.CarPlayCallState
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot
import com.cynedex.carplay.mfi.MfiAuthenticator
import com.cynedex.carplay.transport.IphoneUsbHost
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class CarPlayControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
    /**
     * The device paths and USB IDs the controller sees for the phone and for the bridge.
     */
    private val iphone = usbDevice("/dev/bus/usb/001/004", 0x05AC, 0x12A8)
    private val ch341 = usbDevice("/dev/bus/usb/001/003", 0x1A86, 0x5512)

    // The host's listener: every call is recorded as (method, arguments).
    private val heard = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    /**
     * Returns false for getWantsTrace because a proxy answering null to a boolean-typed method
     * fails on unboxing; every other call returns null.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AirPlaySessionListener::class.java)) { _, method, args ->
        heard += method.name to args.orEmpty().toList()
        if (method.name == "getWantsTrace") false else null
    } as AirPlaySessionListener
    /**
     * Every MediaSink call does nothing and returns null.
     */
    private val sink = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaSink::class.java)) { _, _, _ -> null } as MediaSink
    private val controller = CarPlayController(context, listener, sink, AirPlayDisplayConfig(1920, 720))

    @Before
    fun attachMfiBridge() {
        // The bridge is attached with permission and listed as present before each test.
        usb.addOrUpdateUsbDevice(ch341, true)
        MfiAuthenticator.present += MfiTarget.USB_CH341 to ch341.deviceName
    }

    @After
    fun close() {
        // Closing the controller and clearing the static state keeps one test's session and call
        // from leaking into the next.
        controller.close()
        MfiAuthenticator.present.clear()
        CarPlayCallState.reset()
    }

    /**
     * A wired session uses the bridge's device name as its MFi location and the controller's
     * single display. Bytes 1 to 3 of the icon spell PNG, as in a PNG signature.
     */
    @Test
    fun pluggedInIphoneStartsTheWiredSession() {
        val phone = startSession()
        assertFalse(phone.session.wireless)
        assertEquals(ch341.deviceName, phone.session.mfi.location)
        assertEquals(listOf(AirPlayDisplayConfig(1920, 720)), phone.session.displays)
        assertEquals("PNG", phone.session.oemIcon!!.copyOfRange(1, 4).toString(Charsets.US_ASCII)) // the home tile
        phone.activate()
        // onSessionActive fires exactly once, with the session as its argument.
        assertEquals(listOf<Any?>(phone.session), heard.single { it.first == "onSessionActive" }.second)
    }

    /**
     * With the cluster enabled at 50 %, the added display with qualifiers w1920dp-h720dp is
     * advertised as a second display of 960x360. Offering the map and requesting it sends showUI
     * for the map. A newer offer without the map switches to the offered URL, and withdrawing the
     * request sends stopUI, all addressed by the cluster's uuid.
     */
    @Test
    fun clusterMapIsShownOnTheAdvertisedClusterSwitchedByANewerOfferAndStopped() {
        ShadowDisplayManager.addDisplay("w1920dp-h720dp", "DashboardMapDisplay")
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("cluster_enabled", true).putInt("cluster_display_scale_percent", 50).commit()
        val phone = startSession()
        val cluster = phone.session.displays[1]
        assertEquals(listOf(960, 360), listOf(cluster.widthPixels, cluster.heightPixels))
        val uuid = cluster.uuid!!
        phone.suggestUi(mapOf("urls" to listOf("maps:/car/instrumentcluster/instructioncard", "maps:/car/instrumentcluster/map")))
        controller.setClusterMapRequested(true)
        phone.suggestUi(mapOf("urls" to listOf("maps:/car/instrumentcluster"))) // the map is no longer offered
        controller.setClusterMapRequested(false)
        assertEquals(
            listOf(
                mapOf("type" to "showUI", "params" to mapOf("uuid" to uuid, "url" to "maps:/car/instrumentcluster/map")),
                mapOf("type" to "showUI", "params" to mapOf("uuid" to uuid, "url" to "maps:/car/instrumentcluster")),
                mapOf("type" to "stopUI", "params" to mapOf("uuid" to uuid)),
            ),
            phone.commands(),
        )
    }

    /**
     * The session answers a frame with id 0x1D00 with a 0x1D01 frame whose parameter 0 reads
     * CarPlay.
     */
    @Test
    fun wiredIdentificationIsAnsweredThroughTheSession() {
        val phone = startSession()
        phone.iap2(frame(0x1D00))
        val identification = phone.iap2Received().single { it.id == 0x1D01 }
        assertEquals("CarPlay", Iap2BodyReader.of(identification).list().first { it.id == 0 }.text())
    }

    @Test
    fun nowPlayingAndCallStateReachTheMediaBridge() {
        val phone = startSession()
        var snapshot: CarPlayMediaSnapshot? = null
        val seen: (CarPlayMediaSnapshot) -> Unit = { snapshot = it }
        CarPlayMediaSessionBridge.addSnapshotListener(seen)
        // Group 0 carries parameter 1 as the title and parameter 12 as the artist. The listener is
        // removed right away because the bridge keeps its listeners across tests.
        phone.iap2(frame(0x5001, group(0, 1 to text("Yellow"), 12 to text("Coldplay"))))
        CarPlayMediaSessionBridge.removeSnapshotListener(seen)
        assertEquals("Yellow", snapshot?.nowPlaying?.title)
        assertEquals("Coldplay", snapshot?.nowPlaying?.artist)

        // A call goes active (status 4) and then disconnects (0).
        phone.iap2(frame(0x4155, 2 to byteArrayOf(4), 4 to text("call-1")))
        assertTrue(CarPlayCallState.callPresent)
        assertEquals(4, CarPlayCallState.callStatus)
        phone.iap2(frame(0x4155, 2 to byteArrayOf(0), 4 to text("call-1")))
        assertFalse(CarPlayCallState.callPresent)
    }

    @Test
    fun routeGuidanceReachesTheListenerWithManeuverAndDistances() {
        val phone = startSession()
        // Maneuver 0 goes straight on (3), then maneuver 1 turns right (2): the turn is shown.
        phone.iap2(frame(0x5202, 1 to byteArrayOf(0, 0), 3 to byteArrayOf(3), 2 to text("直行")))
        phone.iap2(frame(0x5202, 1 to byteArrayOf(0, 1), 3 to byteArrayOf(2), 2 to text("右转"), 4 to text("长安街")))
        // Parameter 1 = 1 becomes route-state=1. The 16-bit values 0x015E = 350, 0x1450 = 5200 and
        // 0x0258 = 600, from parameters 10, 7 and 6, appear in the info in that order. Maneuver
        // 1's type 2, its text and its road name fill the rest.
        phone.iap2(
            frame(
                0x5201, 1 to byteArrayOf(1), 13 to byteArrayOf(0, 0, 0, 1),
                10 to byteArrayOf(0x01, 0x5E), 7 to byteArrayOf(0x14, 0x50), 6 to byteArrayOf(0x02, 0x58),
            )
        )
        // onRouteGuidance fired once, for this update and not for the maneuver frames.
        assertEquals(listOf<Any?>(true, "route-state=1"), heard.single { it.first == "onRouteGuidance" }.second)
        val info = heard.last { it.first == "onRouteGuidanceInfo" }.second.single() as RouteGuidanceInfo
        assertEquals(RouteGuidanceInfo(true, null, "长安街", 350L, 5200L, 600L, null, 2, "右转", null), info)

        // The route ends (NoRouteSet): the end is reported and the maneuvers are dropped.
        phone.iap2(frame(0x5201, 1 to byteArrayOf(0)))
        assertEquals(listOf<Any?>(false, "route-state=0"), heard.last { it.first == "onRouteGuidance" }.second)
        assertNull((heard.last { it.first == "onRouteGuidanceInfo" }.second.single() as RouteGuidanceInfo).maneuverType)
    }

    @Test
    fun callKeysAnswerTheRingingCallAndEndIt() {
        val phone = startSession()
        // Refused while no call is known.
        assertFalse(controller.sendCallAction(hangUp = false)) // no call
        phone.iap2(frame(0x4155, 2 to byteArrayOf(2), 4 to text("call-1"))) // ringing
        assertTrue(controller.sendCallAction(hangUp = false))
        assertTrue(controller.sendCallAction(hangUp = true))
        // The answer goes out as 0x415B and the hang-up as 0x415C, in that order, and the answer
        // carries only the call's id.
        val sent = phone.iap2Received().filter { it.id in 0x415B..0x415C }
        assertEquals(listOf(0x415B, 0x415C), sent.map { it.id })
        assertEquals("call-1", Iap2BodyReader.of(sent[0]).list().single().text())
    }

    @Test
    fun nextFromTheMediaBridgeReachesThePhone() {
        val phone = startSession()
        // send returns true, and the phone side records exactly that one command.
        assertTrue(CarPlayMediaSessionBridge.send(Iap2MediaRemoteCommand.NEXT))
        assertEquals(listOf(Iap2MediaRemoteCommand.NEXT), phone.mediaCommands())
    }

    /**
     * Fine location permission and the location_reporting_enabled preference are set before the
     * session starts.
     */
    @Test
    fun locationRequestSendsTheRequestedNmea() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("location_reporting_enabled", true).commit()
        val phone = startSession()
        // The phone asks for GPGGA only.
        phone.iap2(frame(0xFFFA, 1 to ByteArray(0)))
        val gps = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Of the two sentences the shadow location manager emits, only GPGGA was requested. So
        // exactly one 0xFFFB frame is sent, carrying that sentence with a NUL appended.
        gps.simulateNmeaMessage("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n", 0L)
        gps.simulateNmeaMessage("\$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n", 0L)
        // Lets main-looper work due within 300 ms of looper time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        val sent = phone.iap2Received().filter { it.id == 0xFFFB }.map { Iap2ParameterList.parse(it.payload).asList().single() }
        assertEquals(
            "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n\u0000",
            sent.single().payload.toString(Charsets.UTF_8),
        )
    }

    @Test
    fun unpluggingTheIphoneEndsTheSession() {
        val phone = startSession()
        // The device leaves the shadow manager first, then the detach broadcast ends the session:
        // onSessionEnded fires once, and later commands are refused.
        usb.removeUsbDevice(iphone)
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone))
        assertEquals(listOf<Any?>(phone.session), heard.single { it.first == "onSessionEnded" }.second)
        assertFalse(phone.session.sendMediaRemoteCommand(Iap2MediaRemoteCommand.PLAY))
    }

    @Test
    fun withoutAnAnsweringCoprocessorNoSessionStarts() {
        // With no target listed in present, the start fails. The failure is reported through a
        // listener call whose first argument starts with that text, and no new session is
        // published.
        MfiAuthenticator.present.clear()
        usb.addOrUpdateUsbDevice(iphone, true)
        val before = AirPlaySession.latest
        controller.start()
        waitFor { heard.any { it.second.firstOrNull().toString().startsWith("有线 CarPlay 启动失败") } }
        assertEquals(before, AirPlaySession.latest)
    }

    /** The iPhone is plugged in, the user grants permission, and the controller starts the session. */
    private fun startSession(): AirPlaySession.Phone {
        // Taken before start, so waitFor can tell by identity when a new session replaces it.
        val before = AirPlaySession.latest
        controller.start()
        // Attached first without permission, as on a fresh plug-in; permission is granted only in
        // the second add, right before the permission broadcast.
        usb.addOrUpdateUsbDevice(iphone, false)
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, iphone))
        usb.addOrUpdateUsbDevice(iphone, true)
        // setPackage limits the permission broadcast to this app's receivers.
        broadcast(
            Intent(IphoneUsbHost.ACTION_PERMISSION).setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, iphone).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        )
        // Polls up to 10 s, since the session comes up while the test thread waits.
        waitFor { AirPlaySession.latest !== before }
        return AirPlaySession.latest!!.phone
    }

    private fun broadcast(intent: Intent) {
        // Idling the main looper delivers the broadcast to the registered receivers before this
        // returns.
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 10 ms for up to 10 s, and puts every heard call into the failure message.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; heard $heard" }
            Thread.sleep(10)
        }
    }

    /**
     * Only the name and the vendor and product IDs vary; the other fields are empty, null or
     * false.
     */
    private fun usbDevice(name: String, vendorId: Int, productId: Int): UsbDevice = UsbDevice.Builder(
        name, vendorId, productId, 0, 0, 0, null, null, "1.0", arrayOf(), null, false, false, false, false, false,
    ).build(android.hardware.usb.IUsbSerialReader.Default())

    /**
     * NUL-terminated, UTF-8 encoded, as the iAP2 text parameters here are sent.
     */
    private fun text(value: String) = "$value\u0000".toByteArray()

    /**
     * Wraps each (id, bytes) pair as a parameter of a frame with the given message id.
     */
    private fun frame(id: Int, vararg parameters: Pair<Int, ByteArray>) =
        Iap2Frame(id, Iap2ParameterList(parameters.map { Iap2Parameter(it.first, it.second) }))

    /**
     * Returns the group as an (id, bytes) pair, with the nested list serialized as its value, so
     * it can be passed to frame like any other parameter.
     */
    private fun group(id: Int, vararg parameters: Pair<Int, ByteArray>) =
        id to Iap2ParameterList(parameters.map { Iap2Parameter(it.first, it.second) }).toByteArray()
}
