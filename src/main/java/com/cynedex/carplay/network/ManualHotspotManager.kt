package com.cynedex.carplay.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.cynedex.carplay.AirPlayPersistence
import java.io.IOException
import java.net.InetAddress

/**
 * The car's own hotspot for wireless CarPlay: started here where the app has the rights, else the
 * one the user started, and described for the phone: the credentials and security the system has
 * saved for it (the app's settings where the system keeps them hidden), its channel, and the head
 * unit's address on its interface.
 */
internal class ManualHotspotManager(private val context: Context, private val log: (String) -> Unit) {
    private var interfaceName: String? = null

    @Throws(IOException::class)
    fun start(stillNeeded: () -> Boolean): SystemWirelessConfig.ApConfig {
        val ssid = AirPlayPersistence.loadManualHotspotSsid(context)
        val passphrase = AirPlayPersistence.loadManualHotspotPassphrase(context)
        val security = AirPlayPersistence.loadManualHotspotSecurity(context)
        val capability = HotspotCapability.diagnose(context)
        if (capability.canStart) {
            if (!AirPlayPersistence.loadManualHotspotShareInternet(context)) HotspotInternetGuard.activate(context, log)
            val result = CarHotspotController(context)
                .ensureStarted(ssid, passphrase, AirPlayPersistence.loadManualHotspotBand(context), security, stillNeeded)
            log("car hotspot: ${result.detail}")
            if (!result.applied) throw IOException(result.message)
        } else if (CarHotspotStatus.isEnabled(context) == false) {
            throw IOException("车机热点未开启：${capability.advice}")
        }
        val saved = SystemWirelessConfig.readAccessPoint(context)
        val name = selectInterface().also { interfaceName = it }
        // Without `iw` the radio's frequency stays unknown and the configured channel is reported.
        val observed = name?.let(ManualHotspotRadioProbe::frequencyMHz)
        observed?.let { FiveGhzPolicy.requireFrequency(it, "车机热点 $name") }
        val configured = saved?.channel?.takeIf { it > 0 } ?: AirPlayPersistence.loadManualHotspotChannel(context)
        return SystemWirelessConfig.ApConfig(
            ssid = saved?.ssid?.takeIf { it.isNotBlank() } ?: ssid,
            passphrase = saved?.passphrase?.takeIf { it.isNotEmpty() && !it.all { c -> c == '*' } } ?: passphrase,
            security = saved?.security ?: security,
            band = saved?.band,
            channel = manualHotspotChannel(channelOf(observed), configured),
        )
    }

    /** The head unit's address on the hotspot interface [start] chose. */
    fun hostAddress(): InetAddress? = interfaceName?.let(ManualHotspotInterfaceCatalog::byName)?.hostAddress

    private fun selectInterface(): String? {
        val candidates = ManualHotspotInterfaceCatalog.available().map { it.name }
        // Every rule picks among the candidates, so without one the system is not asked.
        if (candidates.isEmpty()) return null.also { log("hotspot interface none: no Wi-Fi interface is up") }
        val tethering = CarHotspotStatus.tetheredWifiReading(context)
        val selection = selectManualHotspotInterface(
            candidates,
            AirPlayPersistence.loadManualHotspotInterface(context),
            tethering.observed,
            tethering.wifi?.interfaceName,
            CarHotspotStatus.legacyTetheredInterfaces(context),
            CarHotspotStatus.isEnabled(context),
            stationInterfaces(),
        )
        log("hotspot interface ${selection?.name ?: "none"} evidence=${selection?.evidence}")
        return selection?.name
    }

    // Interfaces this unit uses as a Wi-Fi client.
    @Suppress("DEPRECATION")
    private fun stationInterfaces(): Set<String> {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return emptySet()
        return runCatching {
            connectivity.allNetworks
                .filter { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                .mapNotNull { connectivity.getLinkProperties(it)?.interfaceName }
                .toSet()
        }.getOrDefault(emptySet())
    }
}

/** The 5 GHz channel of a frequency; 0 where it is unknown. */
internal fun channelOf(frequencyMHz: Int?) = frequencyMHz?.let { (it - 5_000) / 5 } ?: 0
