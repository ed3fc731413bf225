package com.cynedex.carplay.iap2.message

/** Playback status of a now-playing update, in the order of its wire values 0..4. */
enum class Iap2PlaybackStatus {
    STOPPED,
    PLAYING,
    PAUSED,
    SEEKING_FORWARD,
    SEEKING_BACKWARD,
}
