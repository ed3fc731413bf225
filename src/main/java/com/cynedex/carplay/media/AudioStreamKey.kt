/*
 * Combines an integer type and an audio-type string, and data-class equality and hashing use both
 * fields.
 */
package com.cynedex.carplay.media

internal data class AudioStreamKey(
    val type: Int,
    val audioType: String,
)
