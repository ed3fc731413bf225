package com.cynedex.carplay

import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import kotlin.math.abs

/**
 * Detects now-playing titles that carry lyric lines.  When the item identity stays stable but
 * the title changes, the title is treated as a lyric line; a changed artist field is then used
 * as the song title.
 */
class NowPlayingLyricTracker {
    var songTitle: String = ""
        private set
    private var lastInfo: Iap2NowPlayingState? = null
    private var lastTitle: String? = null
    private var titleIsLyric = false

    /** Returns the lyric line only while the live title currently appears to be lyrics. */
    fun observe(info: Iap2NowPlayingState?): String? {
        if (info == null) {
            reset()
            return null
        }
        val title = info.title?.trim().orEmpty()
        val artist = info.artist?.trim().orEmpty()
        val last = lastInfo
        val lastDuration = last?.durationMillis
        val duration = info.durationMillis
        // A missing identity is unknown, not a change; a duration change of more than five
        // seconds marks a new item.
        val stable = last != null &&
            (last.queueIndex == null || info.queueIndex == null ||
                last.queueIndex == info.queueIndex) &&
            (last.artworkFileTransferId == null || info.artworkFileTransferId == null ||
                last.artworkFileTransferId == info.artworkFileTransferId) &&
            !changedKnownText(last.appName, info.appName) &&
            (lastDuration == null || lastDuration <= 0L || duration == null ||
                duration <= 0L || abs(lastDuration - duration) <= 5_000L)
        // A new item ends lyric mode and takes its title as the song title.
        if (!stable) {
            titleIsLyric = false
            songTitle = title
        } else if (title.isNotBlank() && lastTitle?.isNotBlank() == true && title != lastTitle) {
            titleIsLyric = true
        }
        // Example: titles "A" then "B", artist "X" then "Song" gives songTitle "Song". The artist
        // must change from a known value and differ from the title.
        if (stable && titleIsLyric && changedKnownText(last?.artist, info.artist) &&
            artist.isNotBlank() && artist != title) {
            songTitle = artist
        }
        // songTitle is never left blank while a title exists.
        if (songTitle.isBlank() && title.isNotBlank()) songTitle = title
        if (title != lastTitle) lastTitle = title
        lastInfo = info
        return title.takeIf { titleIsLyric && it.isNotBlank() }
    }

    private fun changedKnownText(before: String?, after: String?): Boolean =
        !before.isNullOrBlank() && !after.isNullOrBlank() && before.trim() != after.trim()

    /** A tracker that goes on from where this one is, for a consumer that starts mid-song. */
    fun copy(): NowPlayingLyricTracker = NowPlayingLyricTracker().also {
        it.songTitle = songTitle
        it.lastInfo = lastInfo
        it.lastTitle = lastTitle
        it.titleIsLyric = titleIsLyric
    }

    fun reset() {
        lastInfo = null
        lastTitle = null
        titleIsLyric = false
        songTitle = ""
    }
}
