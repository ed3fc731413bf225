package com.cynedex.carplay

/**
 * Android KeyCodes mapped to CarPlay's three HID media controls.  A value of -1 means the
 * control has no custom key.
 */
data class MediaKeyMapping(
    val custom: Boolean = false,
    val previous: Int = -1,
    val next: Int = -1,
    val playPause: Int = -1,
) {
    /**
     * Only the three controls with a custom slot resolve; PLAY, PAUSE and unknown indexes give -1,
     * the same as "no custom key".
     */
    fun codeFor(index: Int): Int = when (index) {
        MediaKeys.INDEX_PREVIOUS -> previous
        MediaKeys.INDEX_NEXT -> next
        MediaKeys.INDEX_PLAY_PAUSE -> playPause
        else -> -1
    }

    fun withCode(index: Int, code: Int): MediaKeyMapping = when (index) {
        MediaKeys.INDEX_PREVIOUS -> copy(previous = code)
        MediaKeys.INDEX_NEXT -> copy(next = code)
        MediaKeys.INDEX_PLAY_PAUSE -> copy(playPause = code)
        else -> this
    }

    /**
     * Only positive codes are kept, so unset -1 slots drop out, and a code shared by two controls
     * appears once: previous=5, next=5, playPause=-1 gives [5].
     */
    fun customCodes(): IntArray =
        listOf(previous, next, playPause).filter { it > 0 }.distinct().toIntArray()
}
