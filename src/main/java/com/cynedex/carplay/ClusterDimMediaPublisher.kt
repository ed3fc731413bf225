/*
 * Pushes now-playing metadata and the current lyric line to a cluster media interface that is
 * reached only through reflection. publish() builds a Payload from the playback state and skips it
 * when it equals the last pushed one. push() wraps the payload in a dynamic proxy of the
 * interface's playback-info type and invokes updatePlaybackInfo on the target. acquire() looks the
 * target up lazily, caches it and throttles lookups to one per RETRY_MS. A failed update drops the
 * cache, and failure messages are reported once until the next successful update.
 */
package com.cynedex.carplay

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import java.lang.reflect.Proxy

internal class ClusterDimMediaPublisher(
    private val context: Context,
    private val onEvent: (String) -> Unit,
    private val sourceType: Int = SOURCE_TYPE,
) {
    /**
     * Cached target, cleared whenever an update fails.
     */
    private var interaction: Any? = null
    private var playbackInterface: Class<*>? = null
    private var lastPublished: Payload? = null
    private var lastAttemptAt = 0L
    private var failureReported = false
    private var successReported = false

    val hasPublished: Boolean get() = lastPublished != null

    /**
     * Dropping lastPublished makes the next publish() push even an unchanged payload. It also
     * turns a blank-lyric publish back into a no-op.
     */
    fun forget() {
        lastPublished = null
    }

    fun publish(
        info: Iap2NowPlayingState,
        title: String,
        lyric: String,
        artwork: Uri?,
    ) {
        publish(info, title, lyric, artwork, force = false)
    }

    fun publish(
        info: Iap2NowPlayingState,
        title: String,
        lyric: String,
        artwork: Uri?,
        force: Boolean,
    ): Boolean {
        // A blank lyric falls back to the title for the payload's title field, while the lyric
        // field stays blank.
        val payloadLyric = lyric.ifBlank { title }
        // Nothing is pushed for a blank lyric until something has been published. After that, a
        // blank lyric still pushes, so the title replaces the previous line.
        if (lyric.isBlank() && lastPublished == null) return true
        // uuid combines hash codes of the app name, artist and album with the duration, queue
        // index and artwork transfer id. A missing index or id becomes -1, so a track with neither
        // ends in ":-1:-1".
        val payload = Payload(
            title = payloadLyric,
            artist = info.artist.orEmpty(),
            album = info.album.orEmpty(),
            duration = info.durationMillis ?: 0L,
            playing = info.status == Iap2PlaybackStatus.PLAYING,
            queueIndex = info.queueIndex,
            artwork = artwork,
            lyric = lyric,
            uuid = "carplay:" +
                "${info.appName.orEmpty().hashCode()}:" +
                "${info.artist.orEmpty().hashCode()}:" +
                "${info.album.orEmpty().hashCode()}:" +
                "${info.durationMillis ?: 0L}:" +
                "${info.queueIndex ?: -1L}:" +
                (info.artworkFileTransferId ?: -1),
        )
        // Payload is a data class, so equality compares every field. force pushes even an
        // identical payload.
        if (!force && payload == lastPublished) return true
        return push(payload)
    }

    fun clear() {
        // An empty payload is pushed only if something was published. lastPublished stays set when
        // that push fails, so a later clear() retries.
        if (lastPublished == null ||
            push(Payload("", "", "", 0L, false, null, null, "", ""))
        ) {
            lastPublished = null
        }
    }

    private fun push(payload: Payload): Boolean {
        val target = acquire() ?: return false
        val itemType = playbackInterface ?: return false
        // The proxy answers the interface's getters from payload. It uses identity for hashCode
        // and equals, so each proxy equals only itself.
        val item = Proxy.newProxyInstance(
            itemType.classLoader ?: javaClass.classLoader,
            arrayOf(itemType),
        ) { proxy, method, args ->
            when (method.name) {
                "getSourceType" -> sourceType
                "getPlaybackStatus" -> if (payload.playing) 1 else 0
                "getTitle" -> payload.title
                "getArtist" -> payload.artist
                "getAlbum" -> payload.album
                "getDuration" -> payload.duration
                "getArtwork" -> payload.artwork
                "getLyric", "getMediaPath" -> null
                "getCurrentLyricSentence", "getLyricContent" -> payload.lyric
                "getNextArtwork", "getPreviousArtwork" -> null
                "getPlayingItemPositionInQueue" -> payload.queueIndex?.toInt() ?: -1
                "getLoopMode", "getRadioMode", "getFavoriteState" -> 0
                "getRadioStationName", "getRadioFrequency" -> ""
                "getUUID" -> payload.uuid
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.firstOrNull()
                "toString" -> "CarPlay DIM media"
                else -> when (method.returnType) {
                    // Unknown methods get 0 or false for primitive return types and null
                    // otherwise, so a primitive getter never receives null.
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    Boolean::class.javaPrimitiveType -> false
                    else -> null
                }
            }
        }
        // The method is looked up by name on the target's runtime class, with the interface type
        // as the parameter. Any reflection or invocation error ends up in result.
        val result = runCatching {
            target.javaClass.getMethod("updatePlaybackInfo", itemType).invoke(target, item)
        }
        // Success records the payload for de-duplication and re-arms failure reporting. The
        // success message is sent at most once per instance, and only for a non-blank lyric.
        if (result.isSuccess) {
            lastPublished = payload
            failureReported = false
            if (payload.lyric.isNotBlank() && !successReported) {
                successReported = true
                onEvent("仪表 DIM：已调用媒体歌词更新，等待原车小组件显示")
            }
        }
        result.exceptionOrNull()?.let {
            // Dropping the cached target sends the next push through acquire(), which is subject
            // to the RETRY_MS throttle.
            interaction = null
            if (!failureReported) {
                failureReported = true
                // Reflective invocation wraps the target's exception, so the cause's class name is
                // reported when there is one.
                val reason = (it.cause ?: it).javaClass.simpleName
                onEvent("⚠ 仪表 DIM 媒体歌词更新失败：$reason")
            }
        }
        return result.isSuccess
    }

    private fun acquire(): Any? {
        interaction?.let { return it }
        val now = SystemClock.elapsedRealtime()
        // Zero means no attempt has been made yet. Otherwise, an attempt at 5 000 ms blocks
        // further lookups until 15 000 ms, and calls in between return null.
        if (lastAttemptAt != 0L && now - lastAttemptAt < RETRY_MS) return null
        lastAttemptAt = now
        return runCatching {
            // The interface class is loaded before the target is fetched. If the class is absent,
            // onFailure reports it and nothing is cached.
            val itemType = Class.forName(PLAYBACK_INFO)
            val target = ClusterDimController.mediaInteraction(context)
            if (target == null) {
                if (!failureReported) {
                    failureReported = true
                    onEvent("⚠ 仪表 DIM 媒体接口返回空值，稍后重试")
                }
                null
            } else {
                // playbackInterface and interaction are set together, and only for a non-null
                // target.
                playbackInterface = itemType
                interaction = target
                target
            }
        }.onFailure {
            if (!failureReported) {
                failureReported = true
                onEvent("⚠ 仪表 DIM 媒体接口不可用：${it.javaClass.simpleName}")
            }
        }.getOrNull()
    }

    private data class Payload(
        val title: String,
        val artist: String,
        val album: String,
        val duration: Long,
        val playing: Boolean,
        val queueIndex: Long?,
        val artwork: Uri?,
        val lyric: String,
        val uuid: String,
    )

    private companion object {
        /**
         * This is the value the proxy returns for getSourceType() unless the constructor is given
         * another one.
         */
        const val SOURCE_TYPE = 36
        const val RETRY_MS = 10_000L
        const val PLAYBACK_INFO =
            "com.jallatec.xui.adaptapi.diminteraction.IMediaInteraction\$IPlaybackInfo"
    }
}
