package com.cynedex.carplay.media

import com.cynedex.carplay.airplay.VideoCodec

/**
 * Receives a copy of the phone's streams for another consumer (a web display or a forwarder).
 * A tap that forwards a video type takes over that stream: the sink then decodes it locally only
 * where a window is bound.
 */
interface MediaTap {
    fun forwardsVideo(type: Int): Boolean

    fun onVideoConfig(type: Int, codec: VideoCodec, codecData: ByteArray)

    /** [frame] is length-prefixed (4-byte big-endian NAL sizes). */
    fun onVideoFrame(type: Int, frame: ByteArray, ptsUs: Long)

    fun onVideoActive(type: Int, active: Boolean)

    /** 16-bit PCM as the renderer plays it. */
    fun onAudioPcm(type: Int, pcm: ByteArray, sampleRate: Int, channels: Int)

    fun onAudioStopped(type: Int)
}
