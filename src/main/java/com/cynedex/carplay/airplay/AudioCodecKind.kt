package com.cynedex.carplay.airplay

/** Codec of an audio stream. */
enum class AudioCodecKind { LPCM, AAC_LC, OPUS }
