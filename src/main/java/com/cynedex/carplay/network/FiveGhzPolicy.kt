/*
 * Limits connections to 5 GHz: a frequency passes only inside a fixed inclusive MHz range, and
 * requireFrequency throws IOException otherwise.
 */
package com.cynedex.carplay.network

import java.io.IOException

object FiveGhzPolicy {
    /**
     * A null frequency fails; both bounds are inclusive, so 5895 passes and 5900 fails.
     */
    fun isFiveGhz(frequencyMHz: Int?): Boolean =
        frequencyMHz != null && frequencyMHz in 5_150..5_895

    @Throws(IOException::class)
    fun requireFrequency(frequencyMHz: Int?, source: String) {
        if (!isFiveGhz(frequencyMHz)) {
            val actual = frequencyMHz?.let { "${it}MHz" } ?: "未知"
            throw IOException("仅允许 5 GHz：$source 实际频率为 $actual，拒绝连接；不会回退到 2.4 GHz")
        }
    }

    /**
     * Channel 0 is rejected before WifiP2pChannelSelection.isValid runs.
     */
    fun isChannel(channel: Int): Boolean =
        channel != 0 && WifiP2pChannelSelection.isValid(channel)
}
