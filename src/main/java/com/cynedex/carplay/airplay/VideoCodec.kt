package com.cynedex.carplay.airplay

/** Codec of a screen stream. */
enum class VideoCodec { H264, H265 }
