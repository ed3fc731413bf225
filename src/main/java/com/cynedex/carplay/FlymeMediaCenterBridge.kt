/*
 * Puts the current now-playing track on the media center as an immutable card and requests play
 * focus each time the card's content changes. Callers on any thread use publish, which stores the
 * snapshot and posts work to one worker thread shared by all bridges; start, stop and every card
 * rebuild run there in order. publish does nothing until start has run on the worker, and stop
 * gives up focus and clears all card state. Each focus result updates dispatchConfirmed and fires
 * the wheel callback.
 */
package com.cynedex.carplay

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.CarPlayMediaSnapshot
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * 把 CarPlay 音源接入 Flyme 媒体中心（jallatec.xsf.mediacenter）：经 EAS 车机框架带着
 * [FlymeMediaCenterBridgePlaybackInfo] 卡片申请播放焦点、上报播放状态。媒体中心给了焦点后由它派发
 * 媒体键（[dispatchConfirmed]），媒体会话不再自己处理按键。
 */
class FlymeMediaCenterBridge(
    val context: Context,
    private val onEvent: (String) -> Unit,
    private val onWheelReady: ((Boolean) -> Unit)? = null,
    private val isSessionActive: () -> Boolean,
) {
    /** 通话中不申请播放焦点。 */
    @Volatile
    var callActive = false

    /**
     * True only while the most recent focus request was granted; changed only through
     * setDispatchConfirmed, so listeners fire once per change.
     */
    @Volatile
    var dispatchConfirmed = false
        private set

    /** State below is touched on the worker thread only. */
    private val handler = Handler(workerThread.looper)
    @Volatile
    private var started = false
    @Volatile
    private var snapshot = CarPlayMediaSnapshot()
    private val lyricTracker = NowPlayingLyricTracker()
    private var card: FlymeMediaCenterBridgePlaybackInfo? = null
    /**
     * Key of the last card whose focus request was granted; a denied request leaves it unchanged,
     * so the next publish retries even with identical content.
     */
    private var lastCard: List<Any?>? = null
    private var lastPlaying: Boolean? = null
    /**
     * Cache key for artworkUri, so the artwork store is called only when the transfer id changes.
     */
    private var artworkId: Int? = null
    private var artworkUri: Uri? = null

    /** 卡片图标与原厂音源列表里的 CarPlay 图标相同。 */
    val playbackIconUri: String? get() = FlymeAudioCardSource.iconUri(context)

    fun start() {
        handler.post {
            // A repeated start is ignored, and registering as active lets
            // onSourceConfigurationReady reach this bridge.
            if (started) return@post
            started = true
            active = this
            EasPlayStateChannel.ensureBound(context)
            onEvent("Flyme 媒体中心：已接入 CarPlay 音源")
            publishOnWorker(force = true)
        }
    }

    fun stop() {
        handler.post {
            if (!started) return@post
            started = false
            if (active === this) active = null
            // A failure to abandon focus is swallowed so the rest of the reset still runs.
            card?.let { runCatching { EasPlayStateChannel.abandonPlayFocus(it) } }
            // A stopped state is sent only if playing was the last state reported.
            if (lastPlaying == true) runCatching { EasPlayStateChannel.sendPlayState(context.packageName, false) }
            card = null
            lastCard = null
            lastPlaying = null
            lyricTracker.reset()
            setDispatchConfirmed(false)
        }
    }

    fun publish(value: CarPlayMediaSnapshot) {
        snapshot = value
        if (started) handler.post { publishOnWorker(force = false) }
    }

    private fun publishOnWorker(force: Boolean) {
        if (!started || !isSessionActive()) return
        val info = snapshot.nowPlaying
        // The tracker sees every update, but its lyric reaches the card only when the persisted
        // lyric setting is on.
        val lyric = lyricTracker.observe(info)?.takeIf { AirPlayPersistence.loadFlymeAudioCardLyrics(context) }.orEmpty()
        val title = lyricTracker.songTitle.ifBlank { info?.title.orEmpty() }
        val playing = info?.status == Iap2PlaybackStatus.PLAYING
        // Play state is reported on every change, even during a call or with no track, where it
        // counts as not playing.
        if (playing != lastPlaying) {
            lastPlaying = playing
            runCatching { EasPlayStateChannel.sendPlayState(context.packageName, playing) }
        }
        // The card is immutable, so a changed one is handed over again with a new focus request.
        val cardKey = listOf(title, info?.artist, info?.album, info?.durationMillis, info?.status, snapshot.artwork?.fileTransferId, lyric)
        // Example: a status change from PLAYING to PAUSED alters the key, so a new card and focus
        // request go out; an identical key returns early unless forced.
        if (callActive || info == null || (!force && cardKey == lastCard)) return
        val next = FlymeMediaCenterBridgePlaybackInfo(artworkUri(), title, info, this, lyric, encodeFlymeCardLyric(lyric))
        // A request that throws counts as denied.
        val granted = runCatching { EasPlayStateChannel.requestPlayFocus(next) }.getOrDefault(false)
        if (granted) {
            card = next
            lastCard = cardKey
        }
        // On denial the previous card and key stay, but dispatch falls back to this app.
        setDispatchConfirmed(granted)
    }

    private fun setDispatchConfirmed(value: Boolean) {
        if (dispatchConfirmed == value) return
        dispatchConfirmed = value
        onEvent(if (value) "Flyme 媒体中心：已取得播放焦点，媒体键由原厂派发" else "Flyme 媒体中心：未取得播放焦点，媒体键由本应用处理")
        onWheelReady?.invoke(value)
    }

    private fun artworkUri(): Uri? {
        val artwork = snapshot.artwork
        // The store is not called again while the transfer id is unchanged, including when both
        // are null.
        if (artwork?.fileTransferId != artworkId) {
            artworkId = artwork?.fileTransferId
            artworkUri = CarPlayArtworkStore.publish(context.applicationContext, artwork)
        }
        return artworkUri
    }

    /**
     * Falls back to DiPlayActivity when the package has no launch intent; any failure yields null.
     */
    fun openAppIntent(): PendingIntent? = runCatching {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, DiPlayActivity::class.java)
        PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }.getOrNull()

    companion object {
        private const val MEDIA_CENTER = "jallatec.xsf.mediacenter"

        // Created and started on first use, then shared by all bridge instances for the process
        // lifetime.
        private val workerThread: HandlerThread by lazy {
            HandlerThread("carplay-flyme-media").apply { start() }
        }

        @Volatile
        private var active: FlymeMediaCenterBridge? = null

        fun isAvailable(context: Context): Boolean =
            runCatching { context.packageManager.getPackageInfo(MEDIA_CENTER, 0) }.isSuccess

        /** 原厂音源列表确认了 CarPlay：重新交一次卡片。 */
        fun onSourceConfigurationReady() {
            // Only the most recently started bridge that has not been stopped is refreshed.
            val bridge = active ?: return
            bridge.handler.post { bridge.publishOnWorker(force = true) }
        }
    }
}

// Flyme 卡片歌词使用 URL 编码正文。
fun encodeFlymeCardLyric(sentence: String): String {
    // Ampersands are replaced first so the entities added by the later replacements are not
    // escaped twice.
    fun xml(value: String) = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
    // Example: " a<b\nc " becomes "a<b c", then "[00:00.00]a&lt;b c", then
    // "%5B00%3A00.00%5Da%26lt%3Bb+c".
    val clean = sentence.trim().replace('\r', ' ').replace('\n', ' ')
    if (clean.isEmpty()) return ""
    // 固定使用零时间戳，正文做 XML 转义。
    return URLEncoder.encode("[00:00.00]${xml(clean)}", Charsets.UTF_8.name())
}
