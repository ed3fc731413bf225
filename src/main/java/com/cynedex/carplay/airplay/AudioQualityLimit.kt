/*
 * Pairs one sample rate with one channel count, set per route by AudioFormatProfile.
 */
package com.cynedex.carplay.airplay

data class AudioQualityLimit(
    val sampleRate: Int,
    val channels: Int,
)
