/*
 * Derives Wi-Fi Direct credentials from an MFi certificate, ranks interface addresses for hosting,
 * and brings up and tears down the group. start resolves the credentials, readies hotspot and
 * Wi-Fi on older Android, asks the system for a group and waits for the matching
 * connection-changed broadcast, treating a failure report as final only if no group arrived
 * anyway. The receiver's findings reach the waiting thread through volatile fields. Once the group
 * stands, its frequency is checked and exposed, hostAddresses reads its interface, and close
 * releases what start acquired.
 */
package com.cynedex.carplay.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.cynedex.carplay.AirPlayPersistence
import com.cynedex.carplay.P2pSystemBridgeService
import java.io.Closeable
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The certificate digest's first four hex digits are appended to form the SSID.
 */
private const val WIFI_P2P_SSID_PREFIX = "DIRECT-xcertplay"
private const val HEX_DIGITS = "0123456789abcdef"

private const val MFI_CERTIFICATE_SSID_SUFFIX_LENGTH = 4

private const val MFI_CERTIFICATE_PASSPHRASE_LENGTH = 8

/**
 * Hashes the certificate with SHA-1 into 40 lower-case hex digits; the SSID takes the first 4 and
 * the passphrase the last 8, so one certificate always yields the same pair. Example: a digest
 * beginning a1b2 and ending 9f3c0e7d gives DIRECT-xcertplaya1b2 and 9f3c0e7d.
 */
@Throws(NoSuchAlgorithmException::class)
fun mfiCertificateWifiP2pCredentials(certificate: ByteArray): WifiP2pCredentials {
    // An empty certificate throws IllegalArgumentException before any hashing.
    require(certificate.isNotEmpty()) { "MFi certificate must not be empty" }

    val serialNumber = MessageDigest.getInstance("SHA-1").digest(certificate)
        .joinToString(separator = "") { byte ->
            val value = byte.toInt() and 0xff
            "${HEX_DIGITS[value ushr 4]}${HEX_DIGITS[value and 0x0f]}"
        }

    return WifiP2pCredentials(
        ssid = WIFI_P2P_SSID_PREFIX + serialNumber.take(MFI_CERTIFICATE_SSID_SUFFIX_LENGTH),
        passphrase = serialNumber.takeLast(MFI_CERTIFICATE_PASSPHRASE_LENGTH),
    )
}

/**
 * Keeps IPv4 addresses that are not link-local and IPv6 addresses only when link-local with a
 * positive scope; wildcard, loopback and multicast are dropped, as are duplicates.
 */
fun p2pHostAddresses(addresses: List<InetAddress>, requireIpv4: Boolean): List<InetAddress> {
    val usable = addresses.filter { address ->
        !address.isAnyLocalAddress &&
            !address.isLoopbackAddress &&
            !address.isMulticastAddress && when (address) {
            is Inet4Address -> !address.isLinkLocalAddress
            is Inet6Address -> address.isLinkLocalAddress && address.scopeId > 0
            else -> false
            }
    }.distinct()
    // With requireIpv4, having only IPv6 addresses yields an empty list rather than IPv6 ones.
    return if (requireIpv4 && usable.none { it is Inet4Address }) {
        emptyList()
    } else {
    usable.sortedWith(compareBy<InetAddress> { if (it is Inet4Address == requireIpv4) 0 else 1 })
}
}

/**
 * The usable host address of the interface with [interfaceIndex], as [p2pHostAddresses] ranks them;
 * an IPv6 link-local address without a scope gets the interface as its scope.
 */
fun List<InetAddress>.wirelessHostAddress(interfaceIndex: Int, requireIpv4: Boolean): InetAddress? =
    p2pHostAddresses(
        map {
            // An interfaceIndex of 0 leaves the scope at 0, so the address is still filtered out.
            if (it is Inet6Address && it.isLinkLocalAddress && it.scopeId == 0) {
                Inet6Address.getByAddress(null, it.address, interfaceIndex)
            } else {
                it
            }
        },
        requireIpv4,
    ).firstOrNull()

/**
 * The Wi-Fi Direct group wireless CarPlay runs on: 5 GHz only, named and secured with the
 * credentials the MFi certificate gives (below Android 10 the older interface leaves both to the
 * system, after the car hotspot is off and Wi-Fi on). Wi-Fi scans stay paused, and with the
 * p2p_station_isolation setting the head unit's Wi-Fi station stays isolated, while the group
 * stands; [close] removes it.
 */
internal class WifiP2pGroupManager(private val context: Context, private val log: (String) -> Unit) : Closeable {
    // Null when the service is absent; start then throws and close skips removeGroup.
    private val manager = context.getSystemService(WifiP2pManager::class.java)
    // Set once start reaches initialize; close clears it, so a second close returns at once, and
    // everything close releases is acquired only after it.
    private var channel: WifiP2pManager.Channel? = null
    private var scanPause: Closeable? = null
    private var stationIsolation: Closeable? = null
    // Written by the broadcast receiver and polled by the waiting loop in start.
    @Volatile private var group: WifiP2pGroup? = null
    // Consulted only after createGroup reports failure, to ask for a reset instead of reporting a
    // plain rejection.
    @Volatile private var foreign = false

    /** Creates the group and waits until it stands; returns what the phone joins it with. */
    @Throws(IOException::class)
    fun start(certificate: ByteArray, stillNeeded: () -> Boolean): WifiP2pCredentials {
        val manager = manager ?: throw IOException("车机不支持 Wi-Fi Direct")
        // Checked before any state changes, so nothing needs undoing.
        if (WifiP2pFirmwareGuard.shouldAvoidGroupCreation()) {
            throw IOException("此车机固件创建 Wi-Fi Direct 组会出错，请改用本机热点")
        }
        // Android 10 and newer name the group from the certificate; below that the system picks
        // name and passphrase.
        val expected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mfiCertificateWifiP2pCredentials(certificate) else null
        if (expected == null) {
            // The hotspot is readied and Wi-Fi enabled before the channel exists, so a failure
            // here leaves close with nothing to release.
            CarHotspotController(context).prepareForWifiDirect(stillNeeded)
            if (!ExistingWifiEnabler.enable(context)) throw IOException("无法开启车机 Wi-Fi")
        }
        val channel = manager.initialize(context, Looper.getMainLooper(), null).also { channel = it }
        // Held until close.
        scanPause = P2pConnectivityScanPause.acquire(context, stillNeeded, log)
        // The system announces the group it formed; a group of another name, or one this unit only
        // joined, belongs to another connection.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts without a group extra are ignored.
                val formed = intent.getParcelableExtra<WifiP2pGroup>(WifiP2pManager.EXTRA_WIFI_P2P_GROUP) ?: return
                // Below Android 10 any group this unit owns is accepted.
                if (formed.isGroupOwner && (expected == null || formed.networkName == expected.ssid)) {
                    group = formed
                } else if (formed.networkName != null) {
                    foreign = true
                }
            }
        }
        context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        try {
            // Written by the listener callback.
            var failure: Int? = null
            val answered = CountDownLatch(1)
            val listener = object : WifiP2pManager.ActionListener {
                override fun onSuccess() = answered.countDown()
                override fun onFailure(reason: Int) {
                    failure = reason
                    answered.countDown()
                }
            }
            if (expected != null) {
                manager.createGroup(channel, configuration(expected), listener)
            } else {
                @Suppress("DEPRECATION")
                manager.createGroup(channel, listener)
            }
            val deadline = SystemClock.elapsedRealtime() + GROUP_TIMEOUT_MILLIS
            while (group == null && SystemClock.elapsedRealtime() < deadline) {
                if (!stillNeeded()) throw IOException("Wi-Fi Direct 启动已取消")
                // Returns early once the listener answers, whatever the result.
                answered.await(POLL_MILLIS, TimeUnit.MILLISECONDS)
                // On success the loop keeps polling until the broadcast sets group or the deadline
                // passes.
                val reason = failure ?: continue
                // A group that formed despite the failure report counts as success.
                if (group != null) break
                if (foreign) throw P2pResetRequiredException()
                throw P2pCreateRejected(reason, "创建 Wi-Fi Direct 组失败（原因 $reason）")
            }
        } finally {
            // Unregistered even when the wait throws; errors are ignored.
            runCatching { context.unregisterReceiver(receiver) }
        }
        // The message reads 10 seconds, from 10_000 / 1000.
        val formed = group ?: throw IOException("Wi-Fi Direct 组未在 ${GROUP_TIMEOUT_MILLIS / 1000} 秒内建立")
        // Below Android 10 the frequency is probed by interface name.
        val frequency = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            formed.frequency
        } else {
            ManualHotspotRadioProbe.frequencyMHz(formed.`interface`)
        }
        // frequencyMHz is published only after this check returns.
        FiveGhzPolicy.requireFrequency(frequency, "Wi-Fi Direct 组")
        frequencyMHz = frequency
        log("Wi-Fi Direct group ${formed.`interface`} ${frequency}MHz")
        // Only when the saved setting is on; the handle is closed first in close.
        if (AirPlayPersistence.loadP2pStationIsolation(context)) stationIsolation = P2pSystemBridgeService.isolateStation(context, log)
        // Below Android 10 the phone joins with the name and passphrase the system chose.
        return expected ?: WifiP2pCredentials(formed.networkName, formed.passphrase)
    }

    /** The group's frequency, once [start] has confirmed it. */
    var frequencyMHz: Int? = null
        private set

    // Empty before a group stands or when its interface cannot be read; IPv6 link-local addresses
    // come first.
    fun hostAddresses(): List<InetAddress> {
        val name = group?.`interface` ?: return emptyList()
        val addresses = runCatching { NetworkInterface.getByName(name)?.inetAddresses?.toList() }.getOrNull()
        return p2pHostAddresses(addresses.orEmpty(), requireIpv4 = false)
    }

    // Used only on Android 10 and newer, where start has certificate credentials.
    private fun configuration(credentials: WifiP2pCredentials): WifiP2pConfig {
        val channel = AirPlayPersistence.loadWifiP2pChannel(context)
        // A saved channel of 149 pins the group to 5745 MHz; otherwise only the 5 GHz band is
        // requested.
        val request = if (FiveGhzPolicy.isChannel(channel)) {
            P2pCreationRequest(P2pCreationMode.FIXED_5_GHZ, WifiP2pChannelSelection.frequencyMHz(channel))
        } else {
            P2pCreationRequest(P2pCreationMode.ALIGNED_5_GHZ)
        }
        log("Wi-Fi Direct create $request")
        return WifiP2pConfig.Builder()
            .setNetworkName(credentials.ssid)
            .setPassphrase(credentials.passphrase)
            .apply {
                val frequency = request.frequencyMHz
                // A request without a frequency, such as channel 0 would give, falls back to the
                // band.
                if (frequency != null) setGroupOperatingFrequency(frequency) else setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_5GHZ)
            }
            .build()
    }

    // Order: station isolation ends, the group is removed, the channel closes on Android 8.1 and
    // newer, then scans resume.
    override fun close() {
        val channel = channel ?: return
        this.channel = null
        stationIsolation?.close()
        // Only a group this manager accepted is removed; errors are ignored.
        if (group != null) runCatching { manager?.removeGroup(channel, null) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel.close()
        scanPause?.close()
    }

    private companion object {
        const val GROUP_TIMEOUT_MILLIS = 10_000L
        const val POLL_MILLIS = 100L
    }
}
