package com.cynedex.carplay.airplay

enum class AudioFormatProfile(val label: String) {
    // No quality settings: the existing format is kept.
    LEGACY("当前兼容格式"),
    // Quality settings with all defaults.
    STANDARD("分声道标准格式"),
    // Lower per-route sample rates; music stays stereo, everything else mono.
    LOW_BANDWIDTH("低带宽格式");

    /**
     * Only LEGACY returns null, meaning no quality settings are applied.
     */
    fun settings(): AudioQualitySettings? {
        return when (this) {
            LEGACY -> null
            STANDARD -> AudioQualitySettings()
            // Every route is set explicitly here rather than left to the settings defaults.
            LOW_BANDWIDTH -> AudioQualitySettings(
                music = AudioQualityLimit(44100, 2),
                assistant = AudioQualityLimit(24000, 1),
                navigation = AudioQualityLimit(48000, 1),
                phone = AudioQualityLimit(16000, 1),
                microphone = AudioQualityLimit(16000, 1),
            )
        }
    }
}
