/*
 * Holds iAP2 link tuning values with defaults, and throws IllegalArgumentException on construction
 * when any value falls outside its checked range.
 */
package com.cynedex.carplay.transport

data class Iap2LinkConfig(
    val maxOutgoing: Int = 30,
    val maxOutgoingDelta: Int = 0,
    val acknowledgementTimeoutMillis: Int = 500,
    val zeroAcknowledgements: Boolean = false,
    val controlSessionVersion: Int = 1,
    val maximumQueuedPackets: Int = 64,
    val maximumOutOfOrderPackets: Int =
        64,
    val maximumPendingOutputBytes: Int =
        1_048_576,
    val maximumPendingEvents: Int = 256,
) {
    init {
        require(maxOutgoing in 0..255)
        require(maxOutgoingDelta in 0..255)
        // The acknowledgement timeout must fit an unsigned 16-bit field, 0 to 65535.
        require(acknowledgementTimeoutMillis in 0..UShort.MAX_VALUE.toInt())
        require(controlSessionVersion in 0..255)
        // Packet queue limits need at least one slot and allow at most 256.
        require(maximumQueuedPackets in 1..256)
        require(maximumOutOfOrderPackets in 1..256)
        require(maximumPendingOutputBytes >= 1)
        require(maximumPendingEvents >= 1)
    }
}
