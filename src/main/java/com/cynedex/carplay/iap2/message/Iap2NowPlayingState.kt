/*
 * Keeps the phone's now-playing state as an immutable value; update folds one NowPlayingUpdate
 * frame into a new copy. It walks the frame body's top-level groups, keeps only the media-item and
 * playback groups, and maps each known attribute id inside them to one field, skipping unknown
 * groups and attributes. startUpdates builds the matching request: the same attribute ids, each as
 * an empty parameter inside its group.
 */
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
        // Malformed parameter bytes make the parse throw IllegalArgumentException, which escapes
        // update.
        for (group in Iap2BodyReader.of(frame).list()) {
            if (group.id != MEDIA_ITEM && group.id != PLAYBACK) continue
            for (p in Iap2BodyReader.of(group).list()) {
                // An attribute that appears twice ends with its later value, since each copy
                // builds on next.
                next = if (group.id == MEDIA_ITEM) when (p.id) {
                    ITEM_TITLE -> next.copy(title = p.text())
                    // Numbers are big-endian reads of every payload byte: a two-byte payload 0x01
                    // 0x2C gives 300.
                    ITEM_DURATION -> next.copy(durationMillis = p.number())
                    ITEM_ALBUM -> next.copy(album = p.text())
                    ITEM_ARTIST -> next.copy(artist = p.text())
                    // toInt keeps only the low 32 bits of the number.
                    ITEM_ARTWORK -> next.copy(artworkFileTransferId = p.number().toInt())
                    else -> next
                } else when (p.id) {
                    // Wire values 0 to 4 map by enum order; an out-of-range value, such as 7,
                    // leaves the previous status.
                    PLAYBACK_STATUS -> next.copy(status = Iap2PlaybackStatus.entries.getOrNull(p.number().toInt()) ?: next.status)
                    // The elapsed time and its realtime stamp are always set together, so they
                    // describe the same moment.
                    PLAYBACK_ELAPSED -> next.copy(elapsedMillis = p.number(), positionUpdateRealtimeMillis = realtimeMillis)
                    PLAYBACK_QUEUE_INDEX -> next.copy(queueIndex = p.number())
                    PLAYBACK_APP_NAME -> next.copy(appName = p.text())
                    else -> next
                }
            }
        }
        return next
    }

    companion object {
        const val START_NOW_PLAYING_UPDATES = 0x5000
        const val NOW_PLAYING_UPDATE = 0x5001

        /**
         * Group ids and attribute ids are separate number spaces: 1 is both PLAYBACK and
         * ITEM_TITLE, and 0 is both MEDIA_ITEM and PLAYBACK_STATUS, so the enclosing group decides
         * the meaning.
         */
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

        /**
         * Each requested attribute is a parameter with an empty payload, so it encodes as its
         * 4-byte header alone; five attributes give a 20-byte group payload.
         */
        private fun group(id: Int, vararg attributes: Int) = Iap2Parameter(
            id,
            Iap2ParameterList(attributes.map { Iap2Parameter(it, ByteArray(0)) }).toByteArray(),
        )
    }
}
