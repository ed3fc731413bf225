package com.cynedex.carplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WifiDirectDiagnosticsTest {
    @Test
    fun scanEventsAreTakenFromTheWifiTagsOfTheSystemLog() {
        val event = WifiDirectDiagnostics::scanEvent
        // The specific PNO label wins over the generic scan result one.
        assertEquals("05-01 10:00:00.123 wificond PNO/offload scan result",
            event("05-01 10:00:00.123  1000  1200 I wificond: PNO scan results ready"))
        assertEquals("05-01 10:00:01.000 CarPlay-P2pScans STA single scan rejected count=3",
            event("05-01 10:00:01.000  4242  4250 I CarPlay-P2pScans: P2P active: rejected STA single scans=3"))
        assertNull(event("05-01 10:00:02.000  4242  4250 I Other: scan results ready"))
        // Without the head unit's /system/bin/logcat the report says so.
        assertEquals("(system scan events unavailable: IOException)", WifiDirectDiagnostics.recentScanEvents())
    }
}
