/*
 * Checks the audio route entries that CarPlayAudioFormats.build returns for a wired and a wireless
 * session, each keyed as "type audioType" with its output and input format masks.
 */
package com.cynedex.carplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Test

class CarPlayAudioFormatsTest {
    /**
     * Folds bit positions into a Long mask; bits(2, 4) is 4 + 16 = 20.
     */
    private fun bits(vararg bit: Int) = bit.fold(0L) { mask, b -> mask or (1L shl b) }

    /**
     * If a key repeats, associate keeps only the last entry.
     */
    private fun formats(profile: AudioFormatProfile, wireless: Boolean) =
        CarPlayAudioFormats.build(profile.settings()!!, microphone = true, wireless = wireless)
            .associate { "${it["type"]} ${it["audioType"]}" to (it["audioOutputFormats"] to it["audioInputFormats"]) }

    @Test
    fun wiredSessionAdvertisesLpcmRoutes() {
        val wired = formats(AudioFormatProfile.STANDARD, wireless = false)
        // Nine distinct type and audioType pairs for the wired standard profile.
        assertEquals(9, wired.size)
        // Assistant: LPCM mono 24/32/44.1/48 kHz; microphone 8/16 kHz mono.
        assertEquals(bits(6, 8, 10, 14) to bits(2, 4), wired["100 speechRecognition"])
        assertEquals(bits(2, 4, 6, 8) to bits(2, 4), wired["100 telephony"])
        // A null input mask means the entry carries no audioInputFormats.
        assertEquals(bits(10, 11, 14, 15) to null, wired["101 default"])
        assertEquals(bits(11, 15) to null, wired["100 media"])
        assertEquals(bits(22, 23) to null, wired["102 media"])
    }

    @Test
    fun wirelessSessionAdvertisesAacMusicWithinTheProfileLimits() {
        // Each wireless low-bandwidth mask checked here is a subset of its wired counterpart
        // above; media on 102, for example, keeps bit 22 of 22 and 23.
        val wireless = formats(AudioFormatProfile.LOW_BANDWIDTH, wireless = true)
        assertEquals(bits(22) to null, wireless["102 media"])
        assertEquals(bits(6) to bits(4), wireless["100 speechRecognition"])
        assertEquals(bits(10, 14) to null, wireless["101 default"])
        assertEquals(bits(4) to bits(4), wireless["100 telephony"])
    }
}
