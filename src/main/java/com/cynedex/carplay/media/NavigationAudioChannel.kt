package com.cynedex.carplay.media

import android.media.AudioAttributes

/** Output usage for the phone's navigation prompts. */
enum class NavigationAudioChannel(val usage: Int) {
    NAVIGATION(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);

    companion object {
        /** Content type that suits an output usage: music for media and games, sonification for alerts, else speech. */
        fun contentTypeForUsage(usage: Int): Int = when (usage) {
            AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME -> AudioAttributes.CONTENT_TYPE_MUSIC
            AudioAttributes.USAGE_ALARM, in AudioAttributes.USAGE_NOTIFICATION..AudioAttributes.USAGE_NOTIFICATION_EVENT,
            AudioAttributes.USAGE_ASSISTANCE_SONIFICATION -> AudioAttributes.CONTENT_TYPE_SONIFICATION
            else -> AudioAttributes.CONTENT_TYPE_SPEECH
        }
    }
}
