/*
 * Builds the list of audio stream descriptors, each a map holding a type, an audioType, a bitmask
 * of output formats and, for some entries, a bitmask of input formats. A fixed table assigns each
 * combination of codec, sample rate and channel count a bit number. For each route, mask filters
 * that table by codec, by the channels and rates AudioQualityProfiles allows, and by the quality
 * limit, then ORs the remaining bits together. build passes the resulting masks to entry in a
 * fixed order.
 */
package com.cynedex.carplay.airplay

internal object CarPlayAudioFormats {
    private class Format(val bit: Int, val codec: AudioCodecKind, val rate: Int, val channels: Int)

    /**
     * LPCM rates at index i get bit 2i+2 for mono and 2i+3 for stereo, so 16 kHz stereo (index 1)
     * is bit 5, giving a mask value of 32. 48 kHz LPCM continues at bits 14 and 15.
     */
    private val FORMATS: List<Format> = buildList {
        listOf(8_000, 16_000, 24_000, 32_000, 44_100).forEachIndexed { index, rate ->
            add(Format(bit = index * 2 + 2, AudioCodecKind.LPCM, rate, 1))
            add(Format(bit = index * 2 + 3, AudioCodecKind.LPCM, rate, 2))
        }
        add(Format(bit = 14, AudioCodecKind.LPCM, 48_000, 1))
        add(Format(bit = 15, AudioCodecKind.LPCM, 48_000, 2))
        add(Format(bit = 22, AudioCodecKind.AAC_LC, 44_100, 2))
        add(Format(bit = 23, AudioCodecKind.AAC_LC, 48_000, 2))
        add(Format(bit = 28, AudioCodecKind.OPUS, 16_000, 1))
        add(Format(bit = 29, AudioCodecKind.OPUS, 24_000, 1))
        add(Format(bit = 30, AudioCodecKind.OPUS, 48_000, 1))
    }

    fun build(
        quality: AudioQualitySettings,
        microphone: Boolean,
        wireless: Boolean,
        supportedOutput: Set<Long>? = null,
    ): List<Map<String, Any?>> {
        val opusEnabled = quality.opusEnabled
        // Merges the supported bits into one mask. A null set stays null, and an empty set gives
        // 0, which mask treats the same as having no preference.
        val supportedMask = supportedOutput?.fold(0L) { mask, bit -> mask or bit }
        val voiceCodec = AudioQualityProfiles.codec(AudioQualityProfiles.Route.ASSISTANT, wireless, opusEnabled)
        val musicCodec = AudioQualityProfiles.codec(AudioQualityProfiles.Route.MUSIC, wireless, opusEnabled)
        val voice = fun(route: AudioQualityProfiles.Route, limit: AudioQualityLimit) =
            mask(supportedMask, wireless, opusEnabled, voiceCodec, listOf(route), limit)
        val assistantMask = voice(AudioQualityProfiles.Route.ASSISTANT, quality.assistant)
        val navigationMask = voice(AudioQualityProfiles.Route.NAVIGATION, quality.navigation)
        val phoneMask = voice(AudioQualityProfiles.Route.PHONE, quality.phone)
        val lossless = mask(supportedMask, wireless, opusEnabled, AudioCodecKind.LPCM, listOf(AudioQualityProfiles.Route.MUSIC), quality.music)
        val compressed = mask(supportedMask, wireless, opusEnabled, AudioCodecKind.AAC_LC, listOf(AudioQualityProfiles.Route.MUSIC), quality.music)
        // The microphone rate is capped at MICROPHONE_MAX_RATE and the channel count is fixed to
        // MICROPHONE_CHANNELS. Setting applyPreference to false ignores supportedOutput. A null
        // capture leaves audioInputFormats out of the entry.
        val capture = if (microphone) mask(supportedMask, wireless, opusEnabled, voiceCodec, listOf(AudioQualityProfiles.Route.MICROPHONE), AudioQualityLimit(quality.microphone.sampleRate.coerceAtMost(AudioQualityProfiles.MICROPHONE_MAX_RATE), AudioQualityProfiles.MICROPHONE_CHANNELS), applyPreference = false) else null
        return buildList<Map<String, Any?>> {
            add(entry(100, "compatibility", assistantMask, capture))
            add(entry(101, "compatibility", navigationMask))
            add(entry(100, "default", assistantMask, capture))
            add(entry(100, "alert", navigationMask))
            add(entry(100, "media", lossless))
            add(entry(100, "telephony", phoneMask, capture))
            add(entry(100, "speechRecognition", assistantMask, capture))
            add(entry(101, "default", navigationMask))
            add(entry(102, "media", compressed))
        }
    }

    private fun mask(
        supportedOutput: Long?,
        wireless: Boolean,
        opusEnabled: Boolean,
        codec: AudioCodecKind,
        routes: List<AudioQualityProfiles.Route>,
        limit: AudioQualityLimit,
        applyPreference: Boolean = true,
    ): Long {
        val channels = routes.flatMap { AudioQualityProfiles.channels(it, wireless, opusEnabled) }.toSet()
        val available = FORMATS
            .filter { it.codec == codec && it.channels in channels && it.channels <= limit.channels && it.rate <= limit.sampleRate }
            .filter { format -> routes.any { format.rate in AudioQualityProfiles.rates(it, wireless, opusEnabled) } }
            .fold(0L) { mask, format -> mask or (1L shl format.bit) }
        // Narrows the mask to the formats the receiver listed. If that intersection is empty, the
        // full available mask is returned instead, so the result is 0 only when no table format
        // passes the filters.
        val preferred = if (supportedOutput != null && applyPreference) available and supportedOutput else 0L
        return preferred.takeIf { it != 0L } ?: available
    }

    /**
     * linkedMapOf keeps keys in insertion order. audioInputFormats is added only for an input mask
     * that is non-null and non-zero.
     */
    private fun entry(type: Int, audioType: String, output: Long, input: Long? = null): Map<String, Any?> = linkedMapOf(
        "type" to type,
        "audioType" to audioType,
        "audioOutputFormats" to output,
    ).also { if (input != null && input != 0L) it["audioInputFormats"] = input }
}
