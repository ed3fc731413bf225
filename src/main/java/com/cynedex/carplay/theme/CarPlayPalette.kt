/*
 * Holds the app's current colors as packed RGB ints in one shared object. Callers can only read
 * them, and apply is the only way to change them: it replaces all twelve colors and the night flag
 * together. The initial values equal the night set, so before any apply the palette reads as
 * night, which matches night = true.
 */
package com.cynedex.carplay.theme

import android.graphics.Color

/**
 * Theme-aware colors, held as mutable fields so that switching between day and night takes
 * effect for later reads.
 */
object CarPlayPalette {

    /** Main presentation and panel layers. */
    var bg: Int = Color(12, 17, 27)
        private set
    var surface: Int = Color(21, 30, 44)
        private set
    var border: Int = Color(42, 56, 75)
        private set
    var accent: Int = Color(166, 200, 255)
        private set

    /** Text, secondary text, and warning colors. */
    var text: Int = Color(241, 245, 252)
        private set
    var muted: Int = Color(168, 182, 202)
        private set
    var warning: Int = Color(255, 196, 128)
        private set

    /** Navigation menu layers. */
    var menuBackground: Int = Color(12, 16, 19)
        private set
    var menuSecondary: Int = Color(170, 180, 190)
        private set
    var menuAccent: Int = Color(127, 205, 154)
        private set
    var menuAccentTrack: Int = Color(78, 143, 102)
        private set
    var menuTrackOff: Int = Color(64, 74, 80)
        private set

    /**
     * night records the mode last passed to apply. It starts as true, in line with the initial
     * colors.
     */
    var night: Boolean = true
        private set

    /** Switches every color between the night and day sets. */
    fun apply(isNight: Boolean) {
        night = isNight
        // The night branch repeats the initializers, so switching to day and then back to night
        // restores the starting colors exactly.
        if (isNight) {
            bg = Color(12, 17, 27)
            surface = Color(21, 30, 44)
            border = Color(42, 56, 75)
            accent = Color(166, 200, 255)
            text = Color(241, 245, 252)
            muted = Color(168, 182, 202)
            warning = Color(255, 196, 128)
            menuBackground = Color(12, 16, 19)
            menuSecondary = Color(170, 180, 190)
            menuAccent = Color(127, 205, 154)
            menuAccentTrack = Color(78, 143, 102)
            menuTrackOff = Color(64, 74, 80)
        } else {
            // The day set reverses the contrast, with light backgrounds and dark text, for example
            // bg (243,245,249) against text (24,29,38).
            bg = Color(243, 245, 249)
            surface = Color(255, 255, 255)
            border = Color(214, 220, 229)
            accent = Color(21, 101, 216)
            text = Color(24, 29, 38)
            muted = Color(100, 112, 128)
            warning = Color(176, 88, 16)
            menuBackground = Color(240, 242, 246)
            menuSecondary = Color(96, 106, 118)
            menuAccent = Color(0, 110, 224)
            menuAccentTrack = Color(154, 193, 240)
            menuTrackOff = Color(205, 212, 220)
        }
    }

    /**
     * This private function shadows the name Color, so calls like Color(12, 17, 27) resolve here
     * and return Color.rgb's opaque int, 0xFF0C111B. Color.rgb still refers to the
     * android.graphics class.
     */
    private fun Color(red: Int, green: Int, blue: Int): Int = Color.rgb(red, green, blue)
}
