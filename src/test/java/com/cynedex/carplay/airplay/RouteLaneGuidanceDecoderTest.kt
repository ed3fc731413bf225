/*
 * Builds an iAP2 lane guidance body from nested parameter lists and checks the RouteLaneGuidance
 * that RouteLaneGuidanceDecoder.decode makes of it. It also checks that a body cut short gives
 * null.
 */
package com.cynedex.carplay.airplay

import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouteLaneGuidanceDecoderTest {
    /**
     * Raw parameter from int byte values; p(1, 0x01, 0x02) reads as the big-endian 16-bit index
     * 0x0102 = 258.
     */
    private fun p(id: Int, vararg bytes: Int) = Iap2Parameter(id, ByteArray(bytes.size) { bytes[it].toByte() })
    /**
     * A group parameter carries a whole serialized parameter list as its value.
     */
    private fun group(id: Int, vararg children: Iap2Parameter) = Iap2Parameter(id, Iap2ParameterList(children.toList()).toByteArray())

    @Test
    fun decodesTheLaneGuidanceBodyThePhoneSends() {
        val body = Iap2ParameterList(
            listOf(
                p(1, 0x01, 0x02),
                // One lane information group per lane, in any order.
                group(2, p(0, 0x00, 0x01), p(1, 2), p(2, 0x00, 0x00, 0xFF, 0xD3), p(3, 0x00, 0x00)),
                group(2, p(0, 0x00, 0x00), p(1, 0), p(2, 0xFF, 0xA6)),
                Iap2Parameter(3, "Keep left\u0000".toByteArray()),
            )
        ).toByteArray()

        // The group whose parameter 0 is 0x0000 comes first in the result although it was sent
        // second. 0xFFD3 and 0xFFA6, read as signed 16-bit values, give -45 and -90. The group
        // without parameter 3 gets null, and the description loses its trailing NUL.
        assertEquals(
            RouteLaneGuidance(
                index = 258,
                lanes = listOf(RouteLane(0, 0, listOf(-90), null), RouteLane(1, 2, listOf(0, -45), 0)),
                description = "Keep left",
            ),
            RouteLaneGuidanceDecoder.decode(body),
        )
        // A parameter whose length runs past the body is malformed.
        assertNull(RouteLaneGuidanceDecoder.decode(body.copyOf(body.size - 1)))
    }
}
