/*
 * Checks Iap2LocationSubscription, which accepts or refuses a phone's location request frame and
 * then filters NMEA text down to the requested sentences at their intervals, reading time from the
 * injected clock now.
 */
package com.cynedex.carplay.transport

import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Iap2LocationSubscriptionTest {
    private var now = 10_000L
    private val subscription = Iap2LocationSubscription { now }

    private fun request(vararg parameters: Iap2Parameter) = Iap2Frame(0xFFFA, Iap2ParameterList(parameters.toList()))
    private fun none(id: Int) = Iap2Parameter(id, ByteArray(0))

    @Test
    fun followsTheRequestedSentencesAndIntervals() {
        // GPGGA, GPRMC and PASCD, with GPRMC every 2000 ms.
        assertTrue(subscription.request(request(none(1), none(2), none(4), Iap2Parameter(0x8002, byteArrayOf(0, 0, 0x07, 0xD0.toByte())))))
        assertEquals(setOf(1, 2, 4), subscription.components)

        // GPGSV was never requested, so it is dropped from the first call on.
        val nmea = "\$GPGGA,1\r\n\$GPRMC,1\r\n\$GPGSV,1\r\n"
        assertEquals("\$GPGGA,1\r\n\$GPRMC,1\r\n", subscription.filter(nmea))
        now += 1_500
        // At 1500 ms GPRMC is not yet due under its 2000 ms interval, so only GPGGA passes.
        assertEquals("\$GPGGA,1\r\n", subscription.filter(nmea))
        now += 100
        // At 1600 ms neither sentence is due, and filter returns null rather than an empty string.
        assertNull(subscription.filter(nmea))
    }

    @Test
    fun refusesMalformedRequests() {
        // An empty request is accepted and yields sentences 1 and 2.
        assertTrue(subscription.request(request()))
        assertEquals(setOf(1, 2), subscription.components)
        // A sentence parameter carrying data, and a body cut inside a parameter.
        assertFalse(subscription.request(request(Iap2Parameter(1, byteArrayOf(1)))))
        // The body declares a parameter of length 5 but holds only 4 bytes.
        assertFalse(subscription.request(Iap2Frame(0xFFFA, byteArrayOf(0, 5, 0, 1))))
        // After a refused request no sentence stays subscribed.
        assertEquals(emptySet<Int>(), subscription.components)
    }
}
