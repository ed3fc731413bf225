/*
 * Clamps a display scale percentage and applies it to the width and height of an
 * AirPlayDisplayConfig.
 */
package com.cynedex.carplay.airplay

internal object CarPlayDisplayScale {
    const val DEFAULT_PERCENT = 100
    const val MIN_PERCENT = 30
    const val MAX_PERCENT = 200
    const val AUTO_PERCENT = -1

    val presets = listOf(200, 175, 150, 125, 100, 80, 60)
    val sliderSteps = listOf(30, 40, 50, 60, 70, 80, 90, 100, 110, 125, 150, 175, 200)

    fun sanitize(percent: Int): Int = migrate(percent).coerceIn(MIN_PERCENT, MAX_PERCENT)

    fun label(percent: Int): String = "${sanitize(percent)}%"

    fun apply(display: AirPlayDisplayConfig, percent: Int): AirPlayDisplayConfig {
        val scale = sanitize(percent)
        return display.copy(
            widthPixels = scalePixels(display.widthPixels, scale),
            heightPixels = scalePixels(display.heightPixels, scale),
        )
    }

    private fun scalePixels(pixels: Int, percent: Int): Int {
        require(pixels > 0) { "pixels must be positive" }
        // Rounds half up and keeps the result at least 1, then raises any odd result to the next
        // even number: 801 px at 50% gives 401, which is returned as 402.
        val scaled = ((pixels.toLong() * percent + 50) / 100).toInt().coerceAtLeast(1)
        return if (scaled % 2 == 0) scaled else scaled + 1
    }

    /**
     * Maps AUTO_PERCENT to 100 and multiplies values from 1 to 13 by ten, so 8 becomes 80.
     * sanitize then clamps the result, so 1 or 2 ends up as 30.
     */
    private fun migrate(value: Int): Int = when (value) {
        AUTO_PERCENT -> DEFAULT_PERCENT
        in 1..13 -> value * 10
        else -> value
    }
}
