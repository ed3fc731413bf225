/*
 * Lists four public audio channels with no behavior attached.
 */
package com.cynedex.carplay.media

enum class AudioChannel { MEDIA, PHONE, ASSISTANT, NAVIGATION }
