/*
 * Pairs one channel with one content type, and data-class equality compares both.
 */
package com.cynedex.carplay.media

internal data class AudioChannelSelection(
    val channel: AudioChannel,
    val contentType: AudioContentType,
)
