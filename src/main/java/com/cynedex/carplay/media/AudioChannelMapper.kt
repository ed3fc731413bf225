package com.cynedex.carplay.media

/** Classifies the phone's audio streams (type 100 main, 101 alternate) into output channels. */
internal object AudioChannelMapper {
    fun isTelephony(audioType: String): Boolean = audioType.equals("telephony", ignoreCase = true)

    /**
     * Telephony is the phone channel; media, and Siri audio that continues media, the media
     * channel; the alternate stream and alerts are navigation prompts; speech recognition is the
     * assistant. Other main-stream audio ("default", "compatibility") has its own voice bus on an
     * automotive audio bus and plays as media on a phone-style mapping.
     */
    fun map(audioType: String, type: Int, mode: AudioChannelMappingMode, mediaContinuation: Boolean): AudioChannelSelection {
        val channel = when {
            isTelephony(audioType) -> AudioChannel.PHONE
            audioType.equals("media", ignoreCase = true) || mediaContinuation -> AudioChannel.MEDIA
            type == 101 || audioType.equals("alert", ignoreCase = true) ||
                audioType.equals("navigation", ignoreCase = true) -> AudioChannel.NAVIGATION
            audioType.equals("speechRecognition", ignoreCase = true) -> AudioChannel.ASSISTANT
            mode == AudioChannelMappingMode.AUTOMOTIVE_BUS -> AudioChannel.ASSISTANT
            else -> AudioChannel.MEDIA
        }
        return AudioChannelSelection(
            channel,
            if (channel == AudioChannel.MEDIA) AudioContentType.MUSIC else AudioContentType.SPEECH,
        )
    }
}
