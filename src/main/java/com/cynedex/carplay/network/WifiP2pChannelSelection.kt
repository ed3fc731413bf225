/*
 * Validates 5 GHz Wi-Fi Direct channel numbers and maps them to centre frequencies.
 */
package com.cynedex.carplay.network

object WifiP2pChannelSelection {
    const val DEFAULT_CHANNEL = 149

    // Channel 0 has no fixed frequency (see frequencyMHz).
    val presets: List<Int> = listOf(0, 149, 153, 157, 161, 36)

    fun isValid(channel: Int): Boolean = channel == 0 ||
        channel in 36 until 145 && channel % 4 == 0 ||
        channel in 149 until 178 && (channel - 149) % 4 == 0

    fun frequencyMHz(channel: Int): Int? {
        require(isValid(channel)) { "Wi-Fi Direct 5 GHz 信道无效：$channel" }
        // Channel 149 gives 5000 + 5 × 149 = 5745 MHz; channel 0 gives null.
        return channel.takeIf { it != 0 }?.let { 5_000 + 5 * it }
    }
}
