/*
 * Builds one-line key=value diagnostic strings from Bonjour discovery, resolution and probe
 * events. For a probe, any IOException is reduced to a coarse reason by scanning the messages
 * along its whole cause chain.
 */
package com.cynedex.carplay.network

import java.io.IOException
import java.util.Locale

fun CarPlayBonjourEvent.diagnosticSummary(): String =
    when (this) {
        is CarPlayBonjourEvent.Discovery ->
            "control discovery stage=${stage} ipv4=${ipv4Count} ipv6=${ipv6Count}"
        is CarPlayBonjourEvent.Resolved -> {
            // A colon marks an IPv6 literal such as "fe80::1", since IPv4 addresses never contain
            // one.
            val family = if (endpoint.host.contains(':')) "IPv6" else "IPv4"
            "control resolved family=$family port=${endpoint.port}"
        }
        is CarPlayBonjourEvent.Probed -> {
            // Only the three-digit status code of the HTTP status line is reported.
            val status = statusLine
                ?.let { Regex("^HTTP/\\d(?:\\.\\d)? (\\d{3})(?: |$)").find(it)?.groupValues?.get(1) }
                ?: "none"
            "control probe attempts=${attempts} status=$status " +
                "error=${error?.javaClass?.simpleName ?: "none"} " +
                "reason=${error?.diagnosticReason() ?: "none"}"
        }
    }

// Classifies the failure from the messages along the cause chain.
private fun IOException.diagnosticReason(): String {
    // Joins messages from the outer exception inward, so a low-level "ECONNREFUSED" wrapped in a
    // generic exception still matches.
    val text = generateSequence(this as Throwable) { it.cause }
        .mapNotNull { it.message }
        .joinToString(" ")
        .lowercase(Locale.ROOT)
    // Checks run in order, so text naming both an unreachable network and a timeout reports
    // network_unreachable.
    return when {
        "enetunreach" in text || "network is unreachable" in text -> "network_unreachable"
        "ehostunreach" in text || "no route to host" in text -> "host_unreachable"
        "econnrefused" in text || "connection refused" in text -> "connection_refused"
        "etimedout" in text || "timed out" in text -> "timeout"
        else -> "other"
    }
}
