/*
 * Reads and builds instrument-cluster UI messages. offeredUrls walks the "urls" parameter,
 * decoding byte arrays and descending into maps, iterables and arrays. It collects strings
 * starting with BASE, deduplicated in first-seen order. preferredMapUrl and mapSwitchForSuggestion
 * pick MAP over BASE from that set. showMapCommand and stopUiCommand build showUI and stopUI
 * dictionaries for a display uuid, and suggestionShape summarises the payload type for logging.
 */
package com.cynedex.carplay.airplay

object AirPlayClusterUi {
    const val BASE = "maps:/car/instrumentcluster"
    const val CARD = "$BASE/instructioncard"
    const val MAP = "$BASE/map"

    fun offeredUrls(params: Map<String, Any?>): List<String> =
        linkedSetOf<String>().also { collect(it, params["urls"], 0) }.toList()

    private fun collect(into: LinkedHashSet<String>, value: Any?, depth: Int) {
        // Nesting limit: in a map holding a list holding a string, the string sits at depth 2 and
        // is kept. Values below depth 3 are ignored.
        if (depth > 3) return
        when (value) {
            is String -> {
                if (value.startsWith(BASE)) into.add(value)
            }
            is ByteArray -> collect(into, String(value), depth + 1)
            is Map<*, *> -> value.values.forEach { collect(into, it, depth + 1) }
            is Iterable<*> -> value.forEach { collect(into, it, depth + 1) }
            is Array<*> -> value.forEach { collect(into, it, depth + 1) }
            else -> {}
        }
    }

    fun preferredMapUrl(params: Map<String, Any?>): String? {
        val offered = offeredUrls(params)
        return when {
            MAP in offered -> MAP
            BASE in offered -> BASE
            else -> null
        }
    }

    /**
     * Returns null when no switch is needed. With offered [CARD, MAP], a current CARD gives null
     * because it is offered, while a null current gives MAP.
     */
    fun mapSwitchForSuggestion(params: Map<String, Any?>, currentUrl: String?): String? {
        val offered = offeredUrls(params)
        val desired = preferredMapUrl(params) ?: return null
        if (desired == currentUrl || (currentUrl != null && currentUrl in offered)) return null
        return desired
    }

    fun suggestionShape(params: Map<String, Any?>): String = shape(params["urls"])

    /**
     * A list shows its size and the class names of its first three elements, and a map shows up to
     * six keys.
     */
    private fun shape(value: Any?): String = when (value) {
        null -> "null"
        is List<*> -> "list(${value.size})[${value.take(3).joinToString { it?.javaClass?.simpleName ?: "null" }}]"
        is Map<*, *> -> "map(${value.size}) keys=${value.keys.take(6)}"
        is Array<*> -> "array(${value.size})"
        is ByteArray -> "data(${value.size})"
        else -> value.javaClass.simpleName
    }

    fun showMapCommand(url: String, displayUuid: String): Map<String, Any> {
        // A non-cluster url throws IllegalArgumentException before any command is built.
        require(url.startsWith(BASE)) { "not an instrument cluster url: $url" }
        return linkedMapOf(
            "type" to "showUI",
            "params" to linkedMapOf("uuid" to displayUuid, "url" to url),
        )
    }

    fun stopUiCommand(displayUuid: String): Map<String, Any> = linkedMapOf(
        "type" to "stopUI",
        "params" to linkedMapOf("uuid" to displayUuid),
    )
}
