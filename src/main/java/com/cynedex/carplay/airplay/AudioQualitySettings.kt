package com.cynedex.carplay.airplay

/** Per-route caps on the advertised audio formats; the defaults allow every table rate. */
data class AudioQualitySettings(
    val music: AudioQualityLimit = AudioQualityLimit(48000, 2),
    val assistant: AudioQualityLimit = AudioQualityLimit(48000, 2),
    val navigation: AudioQualityLimit = AudioQualityLimit(48000, 2),
    val phone: AudioQualityLimit = AudioQualityLimit(48000, 2),
    val microphone: AudioQualityLimit = AudioQualityLimit(16000, 1),
    val opusEnabled: Boolean = false,
)
