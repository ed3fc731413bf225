/*
 * Defines two public content kinds, music and speech, with no behavior attached.
 */
package com.cynedex.carplay.media

enum class AudioContentType { MUSIC, SPEECH }
