/*
 * Holds a stream's codec, rate, channels and payload type; RTP clock defaults to sample rate.
 */
package com.cynedex.carplay.airplay

data class AudioFormat(
    val codec: AudioCodecKind,
    val sampleRate: Int,
    val channels: Int,
    val payloadType: Int,
    val audioType: String = "media",
    val mediaContinuation: Boolean = false,
    val rtpClockRate: Int = sampleRate,
)
