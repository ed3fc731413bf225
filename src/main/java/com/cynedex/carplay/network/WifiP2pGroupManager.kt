package com.cynedex.carplay.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

private const val WIFI_P2P_SSID_PREFIX = "DIRECT-xcertplay"
private const val HEX_DIGITS = "0123456789abcdef"

private const val MFI_CERTIFICATE_SSID_SUFFIX_LENGTH = 4

private const val MFI_CERTIFICATE_PASSPHRASE_LENGTH = 8

@Throws(NoSuchAlgorithmException::class)
fun mfiCertificateWifiP2pCredentials(certificate: ByteArray): WifiP2pCredentials {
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
    return if (requireIpv4 && usable.none { it is Inet4Address }) {
        emptyList()
    } else {
    usable.sortedWith(compareBy<InetAddress> { if (it is Inet4Address == requireIpv4) 0 else 1 })
}
}
