/*
 * Feeds lines to the head unit's log through a file that a stand-alone logcat prints. First
 * WheelLogMonitor.capture learns a key line, then start turns that line into its mapped key. Time
 * on the main looper is advanced by hand with idleFor, while log() sleeps so the monitor's reader
 * thread sees each append.
 */
package com.cynedex.carplay

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WheelLogMonitorTest {
    // What stubs/bin/logcat prints: the head unit's system log.
    private val feed = File(System.getenv("LOGCAT_FEED")).apply { writeText("") }
    private val main = shadowOf(Looper.getMainLooper())

    private fun log(vararg lines: String) {
        lines.forEach { feed.appendText("$it\n") }
        Thread.sleep(1_000) // for the reader thread
    }

    @Test
    fun aKeyLineLearnedFromTheLogIsThenDispatchedAsItsKey() {
        var learned: Pair<List<String>, String?>? = null
        WheelLogMonitor.capture(onProgress = {}) { lines, error -> learned = lines to error }
        log("I/Radio(  88): volume 5", "I/Tuner(  88): seek done")
        // The first two lines are on record before the press, so the volume line repeated in the
        // next batch is not offered.
        main.idleFor(Duration.ofMillis(1_500))
        log("I/SteerKey(  77): wheel button NEXT up", "I/Radio(  88): volume 5")
        main.idleFor(Duration.ofMillis(8_400))
        // Only the keyword line that was new while the key was pressed is offered.
        assertEquals(listOf("wheel button NEXT up") to null, learned)

        // Empties the feed so start does not see the lines written during the capture.
        feed.writeText("")
        val keys = mutableListOf<Int>()
        WheelLogMonitor.start(mapOf(MediaKeys.INDEX_NEXT to "wheel button NEXT"), { keys += it })
        log("I/SteerKey(  77): wheel button NEXT up")
        // Polls up to 40 times, about 4 s, running main-looper tasks between sleeps, and stops
        // idling once a key has arrived.
        repeat(40) { if (keys.isEmpty()) { main.idle(); Thread.sleep(100) } }
        // Stopped before the assert so the reader thread ends within the test.
        WheelLogMonitor.stop()
        assertEquals(listOf(MediaKeys.INDEX_NEXT), keys)
    }
}
