/*
 * Scales little-endian 16-bit PCM samples by a clamped percentage and measures the resulting peak
 * for level display.
 */
package com.cynedex.carplay.media

import kotlin.math.abs

/**
 * 车机麦克风上行数字增益：对 PCM 做放大，并按 16 位范围削峰防爆。
 */
object MicrophoneGain {
    // 增益档位 80~200%；步进 10%，默认 100%
    const val MIN_PERCENT = 80
    const val MAX_PERCENT = 200
    const val STEP_PERCENT = 10
    const val DEFAULT_PERCENT = 100

    fun sanitize(percent: Int): Int = percent.coerceIn(MIN_PERCENT, MAX_PERCENT)

    /**
     * 对 16 位小端 PCM 就地应用增益，返回该块增益后的峰值。
     * percent：100=1.0，会先钳到 [MIN_PERCENT, MAX_PERCENT]。结果按 16 位范围钳限。
     */
    internal fun applyPcm16InPlace(buffer: ByteArray, count: Int, percent: Int): Int {
        require(count in 0..buffer.size)
        val multiplier = sanitize(percent)
        var index = 0
        var peak = 0
        // Steps two bytes per sample, so an odd trailing byte within count is left untouched.
        while (index + 1 < count) {
            val low = buffer[index].toInt() and 0xff
            val high = buffer[index + 1].toInt()
            val sample = ((high shl 8) or low).toShort().toInt()
            // Integer division truncates toward zero: at 200%, 24576 becomes 49152 and clamps to
            // 32767; at 150%, -3 becomes -4.
            val raised = (sample * multiplier / 100).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            buffer[index] = raised.toByte()
            buffer[index + 1] = (raised shr 8).toByte()
            // abs of a clamped -32768 is 32768, which peakPercent maps to 100.
            peak = maxOf(peak, abs(raised))
            index += 2
        }
        return peak
    }

    /** 把峰值按 32768 满幅换算成 [0..100] 的百分比。 */
    internal fun peakPercent(peak: Int): Int = ((peak.coerceIn(0, 32768) * 100 / 32768).coerceIn(0, 100))
}
