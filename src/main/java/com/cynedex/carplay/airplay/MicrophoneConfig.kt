package com.cynedex.carplay.airplay

import java.net.InetAddress
import kotlin.math.max

/** Negotiated microphone/audio stream. */
data class MicrophoneConfig(
    val audioType: String,
    val sampleRate: Int,
    val channels: Int,
    val payloadType: Int,
    val frameMillis: Int,
    val host: InetAddress,
    val port: Int,
    val key: ByteArray,
    val codec: AudioCodecKind = AudioCodecKind.LPCM,
    val bitrate: Int? = null,
    val mediaContinuation: Boolean = false,
) {
    /** PCM frames in one UDP packet, at least one. */
    val samplesPerPacket: Int get() = max(1, sampleRate * frameMillis / 1_000)

    /** RTP timestamp advance per packet; equal to [samplesPerPacket]. */
    val rtpSamplesPerPacket: Int get() = samplesPerPacket

    val frameBytes: Int get() = samplesPerPacket * channels * 2
}
