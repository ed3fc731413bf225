package com.cynedex.carplay.iap2.message

import com.cynedex.carplay.iap2.body.Iap2BodyReader
import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList

/** The phone's now-playing item and playback state, as its NowPlayingUpdate messages leave it. */
data class Iap2NowPlayingState(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val appName: String? = null,
    val durationMillis: Long? = null,
    val status: Iap2PlaybackStatus = Iap2PlaybackStatus.STOPPED,
    val queueIndex: Long? = null,
    val elapsedMillis: Long = 0L,
    val positionUpdateRealtimeMillis: Long = 0L,
    val artworkFileTransferId: Int? = null,
) {
    /**
     * Applies one NowPlayingUpdate. The phone sends only what changed, so absent attributes keep
     * their values; a new elapsed time is stamped with [realtimeMillis].
     */
    fun update(frame: Iap2Frame, realtimeMillis: Long): Iap2NowPlayingState {
        var next = this
        for (group in Iap2BodyReader.of(frame).list()) {
            if (group.id != MEDIA_ITEM && group.id != PLAYBACK) continue
            for (p in Iap2BodyReader.of(group).list()) {
                next = if (group.id == MEDIA_ITEM) when (p.id) {
                    ITEM_TITLE -> next.copy(title = text(p))
                    ITEM_DURATION -> next.copy(durationMillis = number(p))
                    ITEM_ALBUM -> next.copy(album = text(p))
                    ITEM_ARTIST -> next.copy(artist = text(p))
                    ITEM_ARTWORK -> next.copy(artworkFileTransferId = number(p).toInt())
                    else -> next
                } else when (p.id) {
                    PLAYBACK_STATUS -> next.copy(status = Iap2PlaybackStatus.entries.getOrNull(number(p).toInt()) ?: next.status)
                    PLAYBACK_ELAPSED -> next.copy(elapsedMillis = number(p), positionUpdateRealtimeMillis = realtimeMillis)
                    PLAYBACK_QUEUE_INDEX -> next.copy(queueIndex = number(p))
                    PLAYBACK_APP_NAME -> next.copy(appName = text(p))
                    else -> next
                }
            }
        }
        return next
    }

    companion object {
        const val START_NOW_PLAYING_UPDATES = 0x5000
        const val NOW_PLAYING_UPDATE = 0x5001

        private const val MEDIA_ITEM = 0
        private const val PLAYBACK = 1
        private const val ITEM_TITLE = 1
        private const val ITEM_DURATION = 4
        private const val ITEM_ALBUM = 6
        private const val ITEM_ARTIST = 12
        private const val ITEM_ARTWORK = 26
        private const val PLAYBACK_STATUS = 0
        private const val PLAYBACK_ELAPSED = 1
        private const val PLAYBACK_QUEUE_INDEX = 2
        private const val PLAYBACK_APP_NAME = 7

        /** StartNowPlayingUpdates asking for the attributes that [update] reads. */
        fun startUpdates(): Iap2Frame = Iap2Frame(
            START_NOW_PLAYING_UPDATES,
            Iap2ParameterList(
                listOf(
                    group(MEDIA_ITEM, ITEM_TITLE, ITEM_DURATION, ITEM_ALBUM, ITEM_ARTIST, ITEM_ARTWORK),
                    group(PLAYBACK, PLAYBACK_STATUS, PLAYBACK_ELAPSED, PLAYBACK_QUEUE_INDEX, PLAYBACK_APP_NAME),
                )
            ),
        )

        private fun group(id: Int, vararg attributes: Int) = Iap2Parameter(
            id,
            Iap2ParameterList(attributes.map { Iap2Parameter(it, ByteArray(0)) }).toByteArray(),
        )

        // UTF-8 values end in a NUL.
        private fun text(p: Iap2Parameter): String? =
            p.payload.toString(Charsets.UTF_8).trimEnd('\u0000').takeIf { it.isNotEmpty() }

        private fun number(p: Iap2Parameter): Long =
            p.payload.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xFF) }
    }
}
