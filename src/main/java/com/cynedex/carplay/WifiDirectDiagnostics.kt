/*
 * Gathers recent Wi-Fi scan events from the system log into a short diagnostic text.
 * recentScanEvents runs logcat over the last ten minutes with output limited to the wificond tags
 * and CarPlay-P2pScans. A daemon thread reads that output and passes each line through scanEvent,
 * which parses the threadtime format and labels the message through classify. Only the latest 160
 * labelled lines are kept. The whole read is capped at three seconds, and any failure returns a
 * placeholder naming the exception class instead of throwing.
 */
package com.cynedex.carplay

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

object WifiDirectDiagnostics {

    private const val LOOKBACK_MS = 10 * 60 * 1_000L
    private const val MAX_EVENTS = 160

    private val lineFormat = Regex(
        """(\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3})\s+\d+\s+\d+\s+[VDIWEF]\s+([^:]+):\s*(.*)"""
    )
    private val rejected = Regex("""P2P active: rejected STA single scans=(\d+)""")
    private val scanResult = Regex(
        """scan results? (?:ready|are ready|received|notification)|NL80211_CMD_NEW_SCAN_RESULTS""",
        RegexOption.IGNORE_CASE,
    )

    fun recentScanEvents(): String {
        return try {
            // logcat -t accepts a start time as "seconds.millis" since the epoch
            val startMs = System.currentTimeMillis() - LOOKBACK_MS
            // padStart keeps three millisecond digits, so startMs 12_345_042 becomes "12345.042"
            // rather than "12345.42".
            val since = "${startMs / 1_000}.${(startMs % 1_000).toString().padStart(3, '0')}"
            val process = ProcessBuilder(
                "/system/bin/logcat", "-b", "main", "-b", "system", "-v", "threadtime",
                "-t", since,
                "wificond:V", "WifiCondControl:V", "WificondControl:V",
                "CarPlay-P2pScans:I", "*:S",
            )
                .redirectErrorStream(true)
                .start()

            // The task can be timed out and cancelled. When the deque is full, the oldest line is
            // dropped, so the newest MAX_EVENTS matches remain.
            val reader = FutureTask {
                val result = ArrayDeque<String>()
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.mapNotNull { scanEvent(it) }.forEach { line ->
                        if (result.size == MAX_EVENTS) result.removeFirst()
                        result.addLast(line)
                    }
                }
                // A non-zero logcat exit throws IllegalStateException, which the outer catch turns
                // into the "unavailable" text.
                check(process.waitFor() == 0)
                result.joinToString("\n").ifEmpty {
                    "(no matching events in the available system log)"
                }
            }
            try {
                Thread(reader, "carplay-wifi-diagnostic").apply { isDaemon = true }.start()
                // After three seconds get throws TimeoutException, which is also caught below.
                reader.get(3, TimeUnit.SECONDS)
            } finally {
                // This runs on success, timeout or error. Ending the process ends its output, so a
                // reader blocked on it does not linger.
                process.destroy()
                reader.cancel(true)
            }
        } catch (error: Throwable) {
            "(system scan events unavailable: ${error.javaClass.simpleName})"
        }
    }

    /**
     * Returns null for unparsable lines or unrecognised messages. For example, a CarPlay-P2pScans
     * message "P2P active: rejected STA single scans=4" becomes "STA single scan rejected count=4"
     * after the timestamp and tag.
     */
    internal fun scanEvent(line: String): String? {
        val fields = lineFormat.matchEntire(line) ?: return null
        val timestamp = fields.groupValues[1]
        // Trimmed because the tag group stops at the colon and can include padding spaces.
        val tag = fields.groupValues[2].trim()
        val message = fields.groupValues[3]

        val event = when (tag) {
            "wificond", "WificondControl", "WifiCondControl" -> classify(message)
            "CarPlay-P2pScans" -> rejected.matchEntire(message)
                ?.let { "STA single scan rejected count=${it.groupValues[1]}" }
            else -> null
        } ?: return null
        return "$timestamp $tag $event"
    }

    /**
     * Order matters: "PNO scan results ready" would also match scanResult, so the more specific
     * PNO/offload label is checked first.
     */
    private fun classify(message: String): String? = when {
        message.contains("pno scan result", ignoreCase = true) ||
            message.contains("offload scan result", ignoreCase = true) ->
            "PNO/offload scan result"
        message.contains("scan aborted", ignoreCase = true) ||
            message.contains("scan failed", ignoreCase = true) -> "scan aborted/failed"
        message.contains(scanResult) -> "scan result"
        else -> null
    }
}
