/*
 * Lists the audio output channels, each pairing an AudioAttributes usage and content type with a
 * display label. of() turns a stored name back into an entry.
 */
package com.cynedex.carplay.media

import android.media.AudioAttributes

/** Audio output channels with their AudioAttributes usage and content type. */
enum class MediaAudioChannel(
  /** AudioAttributes usage. */
  val usage: Int,
  /** AudioAttributes content type. */
  val contentType: Int,
  val label: String
) {
  MEDIA(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC, "媒体声道 (1)"),
  NAVIGATION(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, AudioAttributes.CONTENT_TYPE_MUSIC, "导航声道 (12)"),
  ASSISTANT(AudioAttributes.USAGE_ASSISTANT, AudioAttributes.CONTENT_TYPE_MUSIC, "语音助手 (11)"),
  NOTIFICATION(
    AudioAttributes.USAGE_NOTIFICATION,
    AudioAttributes.CONTENT_TYPE_SONIFICATION,
    "通知提示音 (5)"
  ),
  CALL(AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioAttributes.CONTENT_TYPE_MUSIC, "通话声道 (2)");

  companion object {
    const val NO_CUSTOM_USAGE: Int = -1

    /**
     * Matching is by exact enum name, so null or unknown names fall back to MEDIA.
     */
    fun of(name: String?): MediaAudioChannel =
      entries.firstOrNull { it.name == name } ?: MEDIA

    fun contentTypeForUsage(usage: Int): Int = NavigationAudioChannel.contentTypeForUsage(usage)
  }
}
