/*
 * Reads a video's width and height from codec configuration bytes, giving null if extraction or
 * parsing throws.
 */
package com.cynedex.carplay.media

import com.cynedex.carplay.airplay.VideoCodec

internal data class VideoCodecDimensions(
    val width: Int,
    val height: Int,
) {
    companion object {
        fun fromConfiguration(codec: VideoCodec, codecData: ByteArray): VideoCodecDimensions? =
            runCatching {
                // Every codec other than H265 takes the AVC path, which parses only the first
                // element of the extracted parameter sets.
                val accessUnit = when (codec) {
                    VideoCodec.H265 ->
                        MediaCodecSupport.hevcCodecSpecificData(codecData)
                    else -> {
                        val parameterSet =
                            MediaCodecSupport.avcParameterSets(codecData).first
                        // Prepends the four-byte 0,0,0,1 start code.
                        byteArrayOf(0, 0, 0, 1) + parameterSet
                    }
                }
                val parameters = VideoParameters.parse(codec, accessUnit)
                VideoCodecDimensions(parameters.width, parameters.height)
            }.getOrNull()
    }
}
