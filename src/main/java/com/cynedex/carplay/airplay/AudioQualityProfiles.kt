/*
 * Maps each route and transport (wired, or wireless with or without Opus) to a codec, allowed
 * channel counts and allowed sample rates. The union functions and formatsFor only combine those
 * three lookups over the fixed transport list, so a table edit changes them too.
 */
package com.cynedex.carplay.airplay

/**
 * Codec, channel and sample-rate choices per audio route and transport.
 */
object AudioQualityProfiles {
    const val MICROPHONE_CHANNELS = 1
    const val MICROPHONE_MAX_RATE = 16000

    enum class Route { MUSIC, ASSISTANT, NAVIGATION, PHONE, MICROPHONE }

    /**
     * Wired always gets LPCM; wireless music is AAC-LC whatever the Opus flag; other wireless
     * routes use Opus only when enabled.
     */
    fun codec(route: Route, wireless: Boolean, opus: Boolean): AudioCodecKind = when {
        !wireless -> AudioCodecKind.LPCM
        route == Route.MUSIC -> AudioCodecKind.AAC_LC
        opus -> AudioCodecKind.OPUS
        else -> AudioCodecKind.LPCM
    }

    fun channels(route: Route, wireless: Boolean, opus: Boolean): List<Int> = when (route) {
        Route.MUSIC -> listOf(2)
        // Wireless Opus navigation is mono only; the other transports offer mono or stereo.
        Route.NAVIGATION -> if (wireless && opus) listOf(1) else listOf(1, 2)
        Route.ASSISTANT, Route.PHONE -> listOf(1)
        Route.MICROPHONE -> listOf(MICROPHONE_CHANNELS)
    }

    fun rates(route: Route, wireless: Boolean, opus: Boolean): List<Int> = when (route) {
        Route.MUSIC -> listOf(44100, 48000)
        Route.ASSISTANT -> when {
            !wireless -> listOf(24000, 32000, 44100, 48000)
            opus -> listOf(24000, 48000)
            else -> listOf(24000, 44100, 48000)
        }
        Route.NAVIGATION -> if (wireless && opus) listOf(48000) else listOf(44100, 48000)
        Route.PHONE -> when {
            !wireless -> listOf(8000, 16000, 24000, 32000)
            opus -> listOf(16000, 24000, 48000)
            else -> listOf(16000, 24000, 32000)
        }
        Route.MICROPHONE -> when {
            // Wireless microphone is pinned to 16000 Hz; wired also allows 8000.
            wireless -> listOf(MICROPHONE_MAX_RATE)
            else -> listOf(8000, 16000)
        }
    }

    /**
     * Pairs are (wireless, opus); the wired entry's opus flag never matters, because every lookup
     * tests wireless first.
     */
    private fun transports(): List<Pair<Boolean, Boolean>> = listOf(
        false to true,  // wired
        true to true,   // wireless with Opus
        true to false,  // wireless without Opus
    )

    // Union over all transports for the given route.
    fun persistentChannels(route: Route): List<Int> = transports()
        .flatMap { (wireless, opus) -> channels(route, wireless, opus) }
        .distinct()
        .sorted()

    /**
     * Example: PHONE merges the three transports into 8000, 16000, 24000, 32000 and 48000.
     */
    fun persistentRates(route: Route): List<Int> = transports()
        .flatMap { (wireless, opus) -> rates(route, wireless, opus) }
        .distinct()
        .sorted()

    // All (rate, channels) pairs that any non-microphone route may use with the given codec.
    fun formatsFor(codec: AudioCodecKind): Set<Pair<Int, Int>> = buildSet {
        for (route in Route.entries) {
            if (route == Route.MICROPHONE) continue
            for ((wireless, opus) in transports()) {
                // Only transports whose chosen codec matches count; AAC_LC yields just music's
                // (44100, 2) and (48000, 2).
                if (codec(route, wireless, opus) != codec) continue
                for (channels in channels(route, wireless, opus)) {
                    for (rate in rates(route, wireless, opus)) {
                        add(rate to channels)
                    }
                }
            }
        }
    }
}
