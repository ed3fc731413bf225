/*
 * Reduces a log message to a short first-line summary, or null for TRACE messages.
 */
package com.cynedex.carplay

internal object ScreenLogPolicy {
    fun summary(message: String): String? {
        if (message.startsWith("TRACE ")) return null
        val firstLine = message.lineSequence().firstOrNull().orEmpty()
        // Strips SETUP payloads before the 480-character cap applies.
        val withoutPayload = if (firstLine.startsWith("airplay SETUP stream type=")) firstLine.substringBefore(" payload=") else firstLine
        return if (withoutPayload.length <= 480) withoutPayload else withoutPayload.take(480) + "..."
    }
}
