/*
 * Runs `iw dev <interface> info` and returns the frequency in MHz, but only when the output
 * reports an AP or P2P-GO type. frequencyMHz starts the process, waits up to one second and always
 * cleans up, then passes at most 4096 characters to parseFrequencyMHz.
 */
package com.cynedex.carplay.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

internal object ManualHotspotRadioProbe {
    private const val COMMAND_TIMEOUT_MILLIS = 1_000L

    private val channelFrequency = Regex("""(?m)^\s*channel\s+\d+\s+\((\d+)\s*MHz\)""")
    private val frequency = Regex("""(?m)^\s*freq(?:uency)?\s*[: ]\s*(\d+)(?:\s*MHz)?""")
    private val apType = Regex("""(?m)^\s*type\s+(?:AP|P2P-GO)\b""")

    fun frequencyMHz(interfaceName: String): Int? {
        // A name with any other character returns null before a process is started.
        if (!interfaceName.matches(Regex("[A-Za-z0-9_.-]+"))) return null
        val process = runCatching {
            ProcessBuilder("iw", "dev", interfaceName, "info")
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return null
        return try {
            // A timeout or a nonzero exit gives null, and output is read only after the process
            // has ended.
            if (!process.waitFor(COMMAND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS) ||
                process.exitValue() != 0
            ) null else {
                val output = process.inputStream.bufferedReader()
                    .use { it.readText().take(4_096) }
                parseFrequencyMHz(output)
            }
        } catch (_: Exception) {
            null
        } finally {
            // This runs on every path, so a process that hung is still killed.
            process.destroyForcibly()
        }
    }

    fun parseFrequencyMHz(output: String): Int? {
        if (!apType.containsMatchIn(output)) return null
        // Prefer the MHz value on the "channel" line; fall back to a "freq" line.
        val match = channelFrequency.find(output) ?: frequency.find(output)
        val value = match?.groupValues?.get(1)?.toIntOrNull()
        // A value outside 2400–7125 gives null, so "channel 36 (5180 MHz)" yields 5180.
        return value?.takeIf { it in 2_400..7_125 }
    }
}
