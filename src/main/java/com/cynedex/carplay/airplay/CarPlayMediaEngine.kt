package com.cynedex.carplay.airplay

import java.math.BigInteger

fun requestedMicrophonePort(
    microphoneEnabled: Boolean,
    type: Int,
    stream: Map<String, Any?>,
): Int? {
    if (!microphoneEnabled || type != 100) return null
    // A missing audioType counts as default. Lowercasing lets speechRecognition match.
    val audioType = stream["audioType"]?.toString()?.trim()?.lowercase() ?: "default"
    val voiceCall = audioType == "telephony" || audioType == "speechrecognition" || audioType == "speech"
    // Voice types always get the port. Default and compatibility get it unless input is false, 0
    // or "0". Other types get none.
    if (!voiceCall && audioType != "default" && audioType != "compatibility") return null
    val requested = stream["input"]
    if (!voiceCall && (
            requested is Boolean && !requested ||
                requested is Number && requested.toInt() == 0 ||
                requested is String && (requested.equals("false", ignoreCase = true) || requested == "0")
            )
    ) {
        return null
    }
    // Converting to Long before the range check keeps oversized numbers from wrapping into range.
    return (stream["dataPort"] as? Number)?.toLong()?.takeIf { it in 1L..65535L }?.toInt()
}

/**
 * Renders an integer plist value as an unsigned decimal string; returns null
 * for non-numeric values and negative BigIntegers.
 */
fun unsignedPlistDecimal(value: Any?): String? = when (value) {
    is Long -> value.toULong().toString()
    is Int -> value.toUInt().toString()
    is Short -> value.toInt().and(0xffff).toString()
    is Byte -> value.toInt().and(0xff).toString()
    is BigInteger -> value.takeIf { it.signum() >= 0 }?.toString()
    is Number -> value.toLong().toULong().toString()
    else -> null
}

/**
 * Reinterprets negative Long and Int values as unsigned BigIntegers; null
 * becomes 0L and other values are returned unchanged.
 */
fun unsignedPlistInteger(value: Any?): Any? = when (value) {
    is Long -> if (value < 0) BigInteger(value.toULong().toString()) else value
    is Int -> if (value < 0) BigInteger(value.toUInt().toString()) else value
    // A missing value is written as integer zero.
    null -> 0L
    else -> value
}
