/*
 * Lists up, non-loopback interfaces whose names pass isWifiInterfaceName and that yield a wireless
 * host address, as Entry values sorted by name. byName runs one named interface through the same
 * checks. Exceptions from the interface APIs become an empty list or null.
 */
package com.cynedex.carplay.network

import java.net.InetAddress
import java.net.NetworkInterface

object ManualHotspotInterfaceCatalog {
    fun available(): List<Entry> {
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces() }
            .getOrNull()?.toList() ?: emptyList()
        return interfaces
            .filter { isWifiInterfaceName(it.name) }
            .mapNotNull(::entry)
            .sortedBy(Entry::name)
    }

    /**
     * A blank name returns null without a lookup.
     */
    fun byName(name: String): Entry? = name.takeIf(String::isNotBlank)
        ?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull()?.let(::entry) }

    private fun entry(networkInterface: NetworkInterface): Entry? {
        return runCatching {
            if (!networkInterface.isUp || networkInterface.isLoopback) return@runCatching null
            val hostAddress = networkInterface.inetAddresses.toList()
                .wirelessHostAddress(networkInterface.index, true)
                ?: return@runCatching null
            // The MAC address becomes colon-joined lowercase hex pairs. Masking with 0xff turns
            // byte -1 into "ff" rather than a sign-extended value. It is null when the interface
            // exposes none.
            Entry(
                name = networkInterface.name,
                hostAddress = hostAddress,
                hardwareAddress = networkInterface.hardwareAddress
                    ?.joinToString(":") { "%02x".format(it.toInt() and 0xff) },
            )
        }.getOrNull()
    }

    data class Entry(
        val name: String,
        val hostAddress: InetAddress,
        val hardwareAddress: String?,
    )
}
