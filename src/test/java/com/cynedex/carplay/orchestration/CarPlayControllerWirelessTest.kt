/*
 * Drives CarPlayController through its wireless paths under Robolectric, playing the iPhone over
 * an Iap2Link.Phone tunnel and the system through shadows of Bluetooth, USB, Wi-Fi, Wi-Fi Direct,
 * NSD and location. Every test shares one controller built on a recording listener proxy, so
 * assertions read the listener calls collected in heard, most often its debug log lines. Before
 * each test a USB device and an MFi certificate keyed by its name are registered, and after each
 * test the controller is closed and that global state cleared. Asynchronous work is awaited with
 * waitFor, which keeps idling the main looper until a condition holds or ten seconds pass.
 */
package com.cynedex.carplay.orchestration

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.cynedex.carplay.P2pSystemBridgeService
import com.cynedex.carplay.airplay.AirPlayDisplayConfig
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.airplay.AirPlaySessionListener
import com.cynedex.carplay.airplay.MediaSink
import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList
import com.cynedex.carplay.media.CarPlayCallState
import com.cynedex.carplay.mfi.MfiAuthenticator
import com.cynedex.carplay.transport.BluetoothRfcommService
import com.cynedex.carplay.transport.Iap2Link
import com.cynedex.carplay.transport.Iap2WirelessSecurity
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class CarPlayControllerWirelessTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Its deviceName is the key under which attachMfiBridge marks the MFi coprocessor present and
     * stores its certificate.
     */
    private val ch341 = UsbDevice.Builder(
        "/dev/bus/usb/001/003", 0x1A86, 0x5512, 0, 0, 0, null, null, "1.0", arrayOf(), null, false, false, false, false, false,
    ).build(android.hardware.usb.IUsbSerialReader.Default())
    /**
     * Every listener call as method name and arguments; a copy-on-write list lets the test read it
     * while other threads append.
     */
    private val heard = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AirPlaySessionListener::class.java)) { _, method, args ->
        heard += method.name to args.orEmpty().toList()
        // The Boolean getter must get false, because a proxy that returns null for a primitive
        // return type throws; every other listener method returns nothing and gets null.
        if (method.name == "getWantsTrace") false else null
    } as AirPlaySessionListener
    private val sink = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaSink::class.java)) { _, _, _ -> null } as MediaSink
    private val controller = CarPlayController(context, listener, sink, AirPlayDisplayConfig(1920, 720))

    @Before
    fun attachMfiBridge() {
        // The true flag grants the app permission for the device, and the two MfiAuthenticator
        // entries report this device's coprocessor with the bytes of "test" as its certificate,
        // which the Wi-Fi Direct test expects to name the group.
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(ch341, true)
        MfiAuthenticator.present += MfiTarget.USB_CH341 to ch341.deviceName
        MfiAuthenticator.certificates[MfiTarget.USB_CH341 to ch341.deviceName] = "test".toByteArray()
    }

    @After
    fun close() {
        // Closing the controller and clearing the shared MfiAuthenticator and call-state objects
        // keeps one test's state from reaching the next.
        controller.close()
        MfiAuthenticator.present.clear()
        MfiAuthenticator.certificates.clear()
        CarPlayCallState.reset()
    }

    @Test
    fun bondedPhoneGetsTheRfcommTunnelThroughTheRfcommProcess() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(PHONE)))
        // The service is set up while the process name reads as the :rfcomm process, and the
        // binding below hands its binder to anyone binding that intent, so the controller reaches
        // it without a second process.
        ShadowApplication.setProcessName("${context.packageName}:rfcomm")
        val service = Robolectric.setupService(BluetoothRfcommService::class.java)
        val intent = Intent(context, BluetoothRfcommService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component!!, service.onBind(intent))
        controller.start()
        // The tunnel opens to the bonded phone; Robolectric runs the :rfcomm service in this process,
        // where closing its copy of the relayed descriptor closes the controller's too: the tunnel
        // drops and the attempt ends.
        waitFor { "蓝牙隧道已断开" in logs() }
        // Checked after the drop; the connect line, which names the bonded address, is logged
        // before it.
        assertTrue("蓝牙 RFCOMM 已连接：$PHONE" in logs())
    }

    @Test
    fun phoneIdentificationIsAnsweredOverTheTunnel() {
        val phone = tunnel()
        // An empty 0x1D00 frame from the phone; its answer is awaited as frame 0x1D01.
        phone.send(Iap2Frame(0x1D00, ByteArray(0)))
        val identification = parameters(awaitFrame(phone, 0x1D01))
        assertEquals("CarPlay", text(identification.getValue(0)))
        // Parameters 6 and 7 hold message ids as big-endian 16-bit pairs; the infix and and shl
        // bind left to right, so bytes 0x41, 0x5B give (0x41 shl 8) or 0x5B = 0x415B.
        val (sent, received) = listOf(6, 7).map { id ->
            identification.getValue(id).toList().chunked(2).map { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) }
        }
        assertTrue(sent.containsAll(listOf(0x415B, 0x415C))) // the wheel's AcceptCall / EndCall
        assertTrue(0x5702 in received)
        // Only the presence of parameter 24 is checked, as a key of the parsed map.
        assertTrue(24 in identification)
    }

    @Test
    fun wifiDirectGroupNamedByTheMfiCertificateIsSentToThePhone() {
        // commit writes synchronously, so the mode is in place before the controller takes the
        // tunnel.
        settings().putString("wireless_hotspot_mode", "WIFI_P2P").commit()
        // The system announces the group it formed: SHA-1("test") names it.
        announceGroup(5745)
        val network = requestNetwork(tunnel())
        assertEquals(listOf("DIRECT-xcertplaya94a", "982fbbd3"), listOf(text(network.getValue(0)), text(network.getValue(1))))
        // 5745 MHz is 5 GHz channel 149, (5745 - 5000) / 5; the byte is masked because 149 is
        // above 127 and reads negative as a signed byte.
        assertEquals(listOf(Iap2WirelessSecurity.WPA_WPA2.ordinal, 149), listOf(network.getValue(2)[0].toInt(), network.getValue(3)[0].toInt() and 0xFF))
    }

    @Test
    fun wifiDirectGroupIsolatesTheStationThroughTheSystemBridgeUntilItEnds() {
        // Station isolation goes through the system bridge, so the process is named system and the
        // bridge service's binder answers the bind.
        settings().putString("wireless_hotspot_mode", "WIFI_P2P").putBoolean("p2p_station_isolation", true).commit()
        ShadowApplication.setProcessName("system")
        val bridge = Robolectric.setupService(P2pSystemBridgeService::class.java)
        val intent = Intent(context, P2pSystemBridgeService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component!!, bridge.onBind(intent))
        announceGroup(5745)
        requestNetwork(tunnel())
        // The isolate line comes first; closing the controller then adds the release line, and the
        // filter expects exactly these two in that order.
        waitFor { logs().any { it.startsWith("STA 隔离：") } }
        controller.close()
        // The bridge took the group's token as an owner (its Wi-Fi read fails here) and lets it go.
        val answers = listOf("STA 隔离：sta=read-failed NoSuchMethodException", "STA 隔离释放：sta=restore-pending")
        assertEquals(answers, logs().filter { it.startsWith("STA") })
    }

    @Test
    fun locationRequestedOverTheTunnelIsSentBackOverIt() {
        // Permission granted and reporting enabled so the controller may forward NMEA to the
        // phone.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        settings().putBoolean("location_reporting_enabled", true).commit()
        val phone = tunnel()
        phone.send(Iap2Frame(0xFFFA, Iap2ParameterList(listOf(Iap2Parameter(1, ByteArray(0)))))) // GPGGA, before any session
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        // Each pass simulates a fresh sentence and advances the main looper 300 ms, so a sentence
        // arriving after the controller starts listening, or one held for a timer, still gets
        // through before frame 0xFFFB shows at the phone.
        waitFor {
            gps.simulateNmeaMessage("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n", 0L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            phone.received().any { it.id == 0xFFFB }
        }
    }

    @Test
    fun wifiDirectGroupOutside5GhzIsNotOfferedToThePhone() {
        settings().putString("wireless_hotspot_mode", "WIFI_P2P").commit()
        // 2437 MHz is a 2.4 GHz frequency, so the network request fails with a logged error and no
        // 0x5703 answer reaches the phone.
        announceGroup(2437)
        val phone = tunnel()
        phone.send(Iap2Frame(0x5702, ByteArray(0)))
        waitFor { logs().any { it.startsWith("无线 CarPlay 启动失败：仅允许 5 GHz") } }
        assertTrue(phone.received().none { it.id == 0x5703 })
    }

    @Test
    fun manualModeSendsTheSavedHotspot() {
        settings().putString("wireless_hotspot_mode", "MANUAL").commit()
        // The saved soft AP configuration is what MANUAL mode sends: SSID, passphrase and its WPA3
        // transition security.
        context.getSystemService(WifiManager::class.java)!!.setSoftApConfiguration(
            SoftApConfiguration.Builder().setSsid("Car-5G")
                .setPassphrase("drive-safely", SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION).build()
        )
        val network = requestNetwork(tunnel())
        assertEquals(listOf("Car-5G", "drive-safely"), listOf(text(network.getValue(0)), text(network.getValue(1))))
        assertEquals(Iap2WirelessSecurity.WPA3_TRANSITION.ordinal, network.getValue(2)[0].toInt())
    }

    @Test
    fun sessionStartsOnTheExistingWifiOnceThePhoneIsAsked() {
        settings().putString("wireless_hotspot_mode", "EXISTING_WIFI")
            .putString("existing_wifi_ssid", "Home").putString("existing_wifi_passphrase", "").commit()
        val wifi = context.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setFrequency(5180) })
        // The phone's CarPlay control service answers the connect request.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val requests = CopyOnWriteArrayList<String>()
        // Serves one connection: records its request line, answers 200 with an empty body, then
        // closes the socket.
        Thread {
            server.accept().use { socket ->
                requests += socket.getInputStream().bufferedReader().readLine()
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }.start()

        val network = requestNetwork(tunnel())
        // The empty passphrase gives security NONE, and the 5180 MHz connection gives channel 36,
        // (5180 - 5000) / 5.
        assertEquals(listOf(Iap2WirelessSecurity.NONE.ordinal, 36), listOf(network.getValue(2)[0].toInt(), network.getValue(3)[0].toInt()))
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        // The test waits until the controller is discovering the phone's control service type
        // before reporting a find.
        waitFor { !nsd.getDiscoveryListeners("_carplay-ctrl._tcp").isNullOrEmpty() }
        val service = NsdServiceInfo().apply {
            serviceName = "iPhone"
            serviceType = "_carplay-ctrl._tcp"
        }
        nsd.getDiscoveryListeners("_carplay-ctrl._tcp")!!.single().onServiceFound(service)
        waitFor { !nsd.getResolveListeners(service).isNullOrEmpty() }
        // Resolving to the loopback server sends the controller's connect request there.
        nsd.getResolveListeners(service)!!.single().onServiceResolved(
            NsdServiceInfo().apply {
                serviceName = "iPhone"
                host = InetAddress.getLoopbackAddress()
                port = server.localPort
            }
        )
        waitFor { requests.isNotEmpty() }
        assertEquals("GET /ctrl-int/1/connect HTTP/1.1", requests.single())

        // The session the controller started last; activating it as the phone must reach the
        // listener exactly once, with that session.
        val session = AirPlaySession.latest!!
        session.phone.activate()
        assertTrue(session.wireless)
        assertEquals(listOf<Any?>(session), heard.single { it.first == "onSessionActive" }.second)
    }

    private fun announceGroup(frequencyMHz: Int) {
        // The group as the system would report it: this name, group owner on its p2p interface, at
        // the given frequency.
        val group = WifiP2pGroup().apply {
            networkName = "DIRECT-xcertplaya94a"
            setIsGroupOwner(true)
            setInterface("p2p-wlan0-0")
            setFrequency(frequencyMHz)
        }
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group))
    }

    /** The phone at the other end of an RFCOMM tunnel that the controller took over. */
    private fun tunnel(): Iap2Link.Phone {
        val phone = Iap2Link.Phone()
        // The call must return true, meaning the controller took the tunnel end; the returned
        // phone keeps the other end.
        assertTrue(RunWirelessStart3(controller)(phone.tunnel))
        return phone
    }

    /** The phone asks for the accessory's Wi-Fi network and reads what it is told. */
    private fun requestNetwork(phone: Iap2Link.Phone): Map<Int, ByteArray> {
        // An empty 0x5702 frame asks for the network; the 0x5703 answer's parameters are returned
        // by id.
        phone.send(Iap2Frame(0x5702, ByteArray(0)))
        return parameters(awaitFrame(phone, 0x5703))
    }

    private fun awaitFrame(phone: Iap2Link.Phone, id: Int): Iap2Frame {
        waitFor { phone.received().any { it.id == id } }
        // If the id arrived more than once, the first frame is read.
        return phone.received().first { it.id == id }
    }

    /**
     * Parameter id to payload; with a repeated id, associate keeps the last one.
     */
    private fun parameters(frame: Iap2Frame) = Iap2ParameterList.parse(frame.payload).asList().associate { it.id to it.payload }

    /**
     * Strings may be NUL-padded, so trailing zero chars are trimmed before comparing.
     */
    private fun text(payload: ByteArray) = payload.toString(Charsets.UTF_8).trimEnd('\u0000')

    private fun settings() = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()

    /**
     * The text of each onDebugLog call, in the order heard.
     */
    private fun logs() = heard.filter { it.first == "onDebugLog" }.map { it.second.single() as String }

    private fun waitFor(condition: () -> Boolean) {
        // Ten seconds from now; on timeout the failure message carries every log line so far.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; heard ${logs()}" }
            // Idling the main looper runs work posted there; the short sleep lets other threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * The bonded phone's Bluetooth address, expected back in the RFCOMM connect log.
         */
        const val PHONE = "F0:99:B6:12:34:56"
    }
}
