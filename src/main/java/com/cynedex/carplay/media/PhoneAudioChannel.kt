package com.cynedex.carplay.media

import android.media.AudioAttributes

/** Output usage for call audio. */
enum class PhoneAudioChannel(val usage: Int) {
    CALL(AudioAttributes.USAGE_VOICE_COMMUNICATION),
}
