/*
 * Decodes a parameter-list body into a RouteLaneGuidance, taking the index from id 1, lanes from
 * every id 2 and the description from id 3. parseLanes reads each lane group, where id 0 opens a
 * lane and ids 1 to 3 fill it. Limit breaches and malformed fields throw, and decode turns them
 * into null.
 */
package com.cynedex.carplay.airplay

import com.cynedex.carplay.iap2.wire.Iap2ParameterList

/** Decodes lane guidance information; malformed input yields null. */
object RouteLaneGuidanceDecoder {

    // Upper bounds for lanes per sample and angles per lane.
    private const val MAX_LANES = 8
    private const val MAX_ANGLES = 16

    /**
     * Any exception while parsing, including a failed require, is caught and
     * becomes null.
     */
    fun decode(body: ByteArray): RouteLaneGuidance? = runCatching {
        val root = Iap2ParameterList.parse(body).asList()

        // The index must be one or two bytes; a missing or malformed index returns null.
        val index = root.firstOrNull { it.id == 1 }?.payload
            ?.let(::unsignedScalar) ?: return null

        // Groups are concatenated, so the total is rechecked below even though each group is
        // capped.
        val lanes = root.filter { it.id == 2 }
            .flatMap { parseLanes(it.payload) }

        // Reject an empty or oversized lane list.
        if (lanes.isEmpty() || lanes.size > MAX_LANES) return null

        val positions = lanes.map { it.position }
        // Duplicate lane positions are rejected.
        if (positions.distinct().size != positions.size) return null
        // Sort by position only when every position is in range.
        val inRoad = positions.all { it in 0 until MAX_LANES }

        // Trailing NUL characters are stripped, and blank text leaves the description null.
        val description = root.firstOrNull { it.id == 3 }?.payload
            ?.toString(Charsets.UTF_8)
            ?.trimEnd('\u0000')
            ?.takeIf { it.isNotBlank() }

        RouteLaneGuidance(
            index = index,
            lanes = if (inRoad) lanes.sortedBy { it.position } else lanes,
            description = description,
        )
    }.getOrNull()

    private fun parseLanes(bytes: ByteArray): List<RouteLane> {
        val lanes = mutableListOf<RouteLane>()
        var position: Int? = null
        var status: Int? = null
        var angles = mutableListOf<Int>()
        var highlightedAngle: Int? = null

        // Runs before each new position and at the end, and adds nothing when no lane is open.
        fun finish() {
            val p = position ?: return
            val s = status ?: error("Lane status missing")
            require(s in 0..2 && lanes.size < MAX_LANES)
            lanes += RouteLane(p, s, angles.toList(), highlightedAngle)
        }

        for (parameter in Iap2ParameterList.parse(bytes).asList()) {
            // Other ids are ignored, and fields seen before the first position are dropped by its
            // reset.
            when (parameter.id) {
                // A position starts the next Lane group.
                0 -> {
                    finish()
                    position = unsignedScalar(parameter.payload)
                        ?: error("Lane position malformed")
                    // Reset so a lane never inherits status or angles from the previous one.
                    status = null
                    angles = mutableListOf()
                    highlightedAngle = null
                }
                1 -> {
                    // Status must be exactly one byte, read unsigned.
                    status = parameter.payload.singleOrNull()?.toInt()?.and(0xFF)
                        ?: error("Lane status malformed")
                }
                2 -> {
                    val payload = parameter.payload
                    // Angles come in two-byte pairs, and one lane holds at most 16 across repeated
                    // id 2 parameters.
                    require(
                        payload.isNotEmpty() && payload.size % 2 == 0 &&
                            angles.size + payload.size / 2 <= MAX_ANGLES,
                    )
                    payload.indices.step(2).forEach { i -> angles += signed16(payload, i) }
                }
                3 -> {
                    highlightedAngle = signedScalar(parameter.payload)
                        ?: error("Lane angle malformed")
                }
            }
        }
        finish()
        return lanes
    }

    /**
     * Big-endian, so bytes 01 2C give 300, and other lengths return null.
     */
    private fun unsignedScalar(bytes: ByteArray): Int? = when (bytes.size) {
        1 -> bytes[0].toInt() and 0xFF
        2 -> ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
        else -> null
    }

    private fun signedScalar(bytes: ByteArray): Int? = when (bytes.size) {
        1 -> bytes[0].toInt()
        2 -> signed16(bytes, 0)
        else -> null
    }

    /**
     * Narrowing to Short makes bytes FF 9C read as -100 instead of 65436.
     */
    private fun signed16(bytes: ByteArray, offset: Int): Int =
        (((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF))
            .toShort().toInt()
}
