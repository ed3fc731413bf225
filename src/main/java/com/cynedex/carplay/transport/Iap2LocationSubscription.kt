/*
 * Turns an accessory location request into requested component IDs and per-component minimum
 * intervals, then thins NMEA text so each sentence type is kept no more often than its interval.
 * request resets state first, filter relies on what request stored, and stop clears it all.
 */
package com.cynedex.carplay.transport

import com.cynedex.carplay.iap2.body.Iap2BodyReader
import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter

/** Tracks the accessory's location subscription and the intervals between sent sentences. */
class Iap2LocationSubscription(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    var components: Set<Int> = emptySet()
        private set
    private var intervals: Map<Int, Long> = emptyMap()
    private val lastSent = mutableMapOf<Int, Long>()

    fun request(frame: Iap2Frame): Boolean {
        stop()
        try {
            val parameters = Iap2BodyReader.of(frame).list()
            // Any malformed payload throws, so the catch clears state and returns false.
            parameters.filter { it.id in 1..7 }.forEach { require(it.payload.isEmpty()) }
            parameters.filter { it.id in 32769..32775 }.forEach {
                require(it.payload.size == 4)
            }
            // A frame with no parameters defaults to components 1 and 2, but parameters with none
            // in 1..7 give an empty set and false.
            components = parameters.filter { it.id in 1..7 }
                .mapTo(linkedSetOf()) { it.id }
                .ifEmpty { if (parameters.isEmpty()) setOf(1, 2) else emptySet() }
            // Each payload is read big-endian: 00 00 03 E8 gives 1000 for component id minus
            // 32768. Duplicates keep the largest.
            intervals = parameters.filter { it.id in 32769..32775 }.groupBy { it.id - 32768 }
                .mapValues { (_, group) ->
                    group.fold(0L) { acc, p ->
                        maxOf(
                            acc,
                            p.payload.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) },
                        )
                    }
                }
            return components.isNotEmpty()
        } catch (e: Exception) {
            stop()
            return false
        }
    }

    /** Filters to Accessory-requested NMEA sentences and enforces subscription intervals. */
    fun filter(nmea: String): String? {
        val now = nowMillis()
        val kept = nmea.split("\r\n").filter { sentence ->
            val component = when {
                sentence.startsWith("\$GPGGA,") -> 1
                sentence.startsWith("\$GPRMC,") -> 2
                sentence.startsWith("\$PASCD,") -> 4
                else -> return@filter false
            }
            if (component !in components) return@filter false
            val previous = lastSent[component]
            // The gap is never below 1000 ms. With interval 2500 and a last send at 10000,
            // sentences are dropped until 12500.
            if (previous != null && now - previous < maxOf(1_000L, intervals[component] ?: 0L)) {
                return@filter false
            }
            // The time is recorded on keep, so a repeat of the same type in one call is dropped.
            lastSent[component] = now
            true
        }
        // Returns null when nothing survives.
        return kept.takeIf { it.isNotEmpty() }?.joinToString(separator = "\r\n", postfix = "\r\n")
    }

    fun stop() {
        components = emptySet()
        intervals = emptyMap()
        lastSent.clear()
    }
}
