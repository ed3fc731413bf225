/*
 * Keeps head-unit media controls pointed at CarPlay while the app runs in the background. start()
 * runs one vendor channel: Flyme when the AirPlay session is active, the Flyme HUD tuning setting
 * is on and the bridge is available, JALLATEC otherwise. It also opens a MediaSession that reports
 * playing and forwards buttons through consume, and requests media focus; stop() undoes all of it.
 * NowPlaying snapshots are posted to the main thread and sent to the session and the running
 * channel. The call hooks, the periodic reassertFocus check, the focus listener and the
 * resume-playback edge in applyNowPlaying all read and write the shared focus flags.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.AndroidMediaSink
import com.cynedex.carplay.media.CarPlayArtwork
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot

private const val MEDIA_SESSION_TAG = "CarPlay"

/**
 * Reads the KeyEvent extra with the typed getParcelableExtra from API 33 on and the deprecated
 * untyped form below it; returns null when the extra is absent.
 */
internal fun Intent.keyEvent(): KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
} else {
    @Suppress("DEPRECATION")
    getParcelableExtra(Intent.EXTRA_KEY_EVENT)
}

/**
 * 让车机媒体控件在本应用处于后台时也能稳定控制 CarPlay：
 *
 * 接管一个活跃的 [MediaSession]，把播放状态报成「正在播放」，把媒体按键路由给 CarPlay 控制通道；
 * 独占播放开启时持有音乐用途音频焦点，通话期间由 [onCallStarted]/[onCallEnded] 标记通话状态，
 * 通话结束后收回焦点。
 *
 * NowPlaying 元数据与封面发布到 MediaSession，同时发布到 JALLATEC / Flyme 通道。
 */
class CarPlayMediaGuard(
    private val context: Context,
    private val onEvent: (String) -> Unit,
    private val onWheelReady: (Boolean) -> Unit = {},
    private val navigationFocusActive: () -> Boolean = { false },
    private val flymeAudioSink: () -> AndroidMediaSink? = { null },
) {

    // May be null; every use goes through a safe call, so focus work is skipped instead of
    // failing.
    private val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
    // Focus callbacks and NowPlaying publishing both run on this main-thread handler, so the
    // mutable state below is changed from that one thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    private var session: MediaSession? = null
    private var focusRequest: AudioFocusRequest? = null
    private var focusHeld = false

    /** 通话进行中：后台自检不重夺焦点，通话结束时收回。 */
    private var callActive = false

    /** 系统或别的 App 永久收走了音频焦点；返回 CarPlay 或 iPhone 恢复播放时据此重新申请。 */
    private var focusLostPermanently = false
    // Elapsed-realtime of the last reassertFocus request; the initial 0 lets the first check pass
    // the cooldown.
    private var lastReassert = 0L
    // Created once with the guard; start and stop only switch it on and off.
    private val jallatecMedia = JallaTecMediaBridge(context.applicationContext, onEvent, onWheelReady)
    // Non-null only while the Flyme channel runs; stopFlymeControls clears it together with
    // flymeSession.
    private var flymeMedia: FlymeMediaCenterBridge? = null
    private var flymeSession: AirPlaySession? = null
    // Supplies a stable song title for the Flyme HUD; reset whenever NowPlaying clears or the
    // guard stops.
    private val flymeSongTitles = NowPlayingLyricTracker()
    // Last iPhone status seen, used to detect the change into PLAYING.
    private var lastIphonePlaybackStatus = Iap2PlaybackStatus.STOPPED
    private var artworkBitmap: Bitmap? = null
    // Transfer id whose decode result artworkBitmap holds; a repeated id skips decoding.
    private var artworkTransferId: Int? = null
    // Title and artist last announced in the event log, so that message appears once per track.
    private var lastPublishedTrack: Pair<String, String?>? = null
    // Key of the metadata last set on the session; an equal key skips rebuilding it.
    private var lastMetadataKey: MetadataKey? = null

    /** 本应用是否已接管车机媒体按键（看是否建起了媒体会话）。 */
    val ownsMediaButtons: Boolean get() = session != null

    // The Flyme sink counts as focus owner only when it reports usesFlymeAudioFocus; focus is then
    // requested through it instead of AudioManager.
    private fun streamFocusOwner() = flymeAudioSink()?.takeIf { it.usesFlymeAudioFocus }

    /** 是否真的持有音频焦点（决定 CarPlay 外放是否可用）。 */
    val holdsAudioFocus: Boolean get() = streamFocusOwner()?.holdsFlymeMediaFocus() ?: focusHeld

    /**
     * 启动媒体控制：按需启用 Flyme 或 JALLATEC 通道、建立媒体会话，
     * 并在独占播放开启时申请音频焦点。
     */
    fun start(
        airPlaySession: AirPlaySession?,
        isSessionActive: () -> Boolean,
        consume: (Int, String) -> Boolean,
    ) {
        // Captured before startMediaSession so the first start can be told apart from a later
        // return to CarPlay.
        val hadSession = session != null
        // A different AirPlay session, or null, tears down the Flyme bridge so it is not kept
        // bound to the old session.
        if (flymeSession !== airPlaySession) stopFlymeControls()
        if (airPlaySession != null && isSessionActive() && AirPlayPersistence.loadFlymeAutoHudAudioTuning(context) &&
            FlymeMediaCenterBridge.isAvailable(context)) {
            // Exactly one of the Flyme and JALLATEC channels runs at a time.
            jallatecMedia.stop()
            // flymeMedia survives only while flymeSession is unchanged, so a repeat start with the
            // same session reuses the running bridge.
            flymeSession = airPlaySession
            (flymeMedia ?: FlymeMediaCenterBridge(context.applicationContext, onEvent, onWheelReady, isSessionActive).also { flymeMedia = it }).apply {
                // Copies the current call state into the bridge before starting it, so a bridge
                // created mid-call starts in call mode.
                callActive = this@CarPlayMediaGuard.callActive
                start()
            }
        } else {
            stopFlymeControls()
            jallatecMedia.start()
        }
        // Routes snapshots from the shared bridge into this guard; stop clears it again.
        CarPlayMediaSessionBridge.setPlatformPublisher(this::publishNowPlaying)
        startMediaSession(consume)
        // First start: request focus only when exclusive playback is on, and skip the
        // return-to-CarPlay check below.
        if (!hadSession) {
            if (exclusiveAudio) acquireAudioFocus() else onEvent("独占播放已关闭：不申请音频焦点")
            return
        }
        // Later starts re-request only when focus was lost permanently or Flyme owns stream focus,
        // nothing is held now, and the unit is in normal rather than call audio mode.
        if (exclusiveAudio && (focusLostPermanently || streamFocusOwner() != null) && !holdsAudioFocus && audioManager?.mode == AudioManager.MODE_NORMAL) {
            onEvent("返回 CarPlay，重新申请媒体音频焦点")
            acquireAudioFocus()
        }
    }

    // Clears the publisher first so no new snapshots arrive, then resets all per-track caches so
    // the next start republishes metadata and artwork from scratch.
    fun stop() {
        CarPlayMediaSessionBridge.setPlatformPublisher(null)
        jallatecMedia.stop()
        releaseMediaSession()
        stopFlymeControls()
        flymeSongTitles.reset()
        artworkBitmap = null
        artworkTransferId = null
        lastPublishedTrack = null
        lastMetadataKey = null
        lastIphonePlaybackStatus = Iap2PlaybackStatus.STOPPED
        focusLostPermanently = false
        abandonAudioFocus()
    }

    private fun stopFlymeControls() { flymeMedia?.stop(); flymeMedia = null; flymeSession = null }

    // Posting keeps session and cache updates on the main thread; the session, JALLATEC and, if
    // running, Flyme receive the same snapshot in that order.
    fun publishNowPlaying(snapshot: CarPlayMediaSnapshot) {
        mainHandler.post {
            applyNowPlaying(snapshot)
            jallatecMedia.publish(snapshot)
            flymeMedia?.publish(snapshot)
        }
    }

    /** 由独占播放开关控制：false 时从不请求焦点，并释放已经持有的焦点。 */
    private var exclusiveAudio = true

    // Setting the same value does nothing. Turning off forgets a permanent loss and drops focus;
    // turning on requests focus only once the media session exists.
    fun setExclusiveAudio(enabled: Boolean) {
        if (exclusiveAudio == enabled) return
        exclusiveAudio = enabled
        if (!enabled) {
            focusLostPermanently = false
            abandonAudioFocus()
        } else if (session != null) {
            acquireAudioFocus()
        }
    }

    /** 通话开始：通知各通道进入通话状态，后台自检在通话期间不再重夺焦点。 */
    fun onCallStarted() {
        // Focus is not abandoned here; reassertFocus and onCallEnded read this flag.
        callActive = true
        jallatecMedia.setCallActive(true)
        flymeMedia?.callActive = true
        onEvent("通话开始：媒体音频焦点让给电话")
    }

    /** 通话结束：车机已回到普通模式时收回焦点，仍在通话模式时暂不申请。 */
    fun onCallEnded() {
        callActive = false
        jallatecMedia.setCallActive(false)
        flymeMedia?.callActive = false
        // Nothing to reclaim when exclusive playback is off or no media session is open.
        if (!exclusiveAudio || session == null) return
        // Cleared even when the unit is still in call mode; reassertFocus can then reclaim focus
        // once the mode returns to normal.
        focusLostPermanently = false
        if (audioManager?.mode == AudioManager.MODE_NORMAL) {
            onEvent("通话结束：把媒体音频焦点交回 CarPlay")
            acquireAudioFocus()
        } else {
            onEvent("通话结束，但车机仍在通话模式，暂不申请媒体音频焦点")
        }
    }

    fun reselectAfterWheelLogTrackKey() {
        // Wheel-log track keys are passed on only outside a call and while no call owns playback.
        if (!callActive && !CarPlayMediaSessionBridge.callOwnsPlayback) jallatecMedia.reselectAfterWheelLogTrackKey()
    }

    /** 后台周期自检：没有焦点且不在通话时安静重夺（[REASSERT_COOLDOWN_MILLIS] 节流）。 */
    fun reassertFocus() {
        // Returns when there is no session, exclusive playback is off, focus is already held, or a
        // call is running by either flag.
        if (session == null || !exclusiveAudio || holdsAudioFocus || callActive ||
            CarPlayMediaSessionBridge.callOwnsPlayback // 通话占用播放时不申请焦点
        ) return
        if (audioManager?.mode != AudioManager.MODE_NORMAL) return // 车机通话时宁可外放静音也别抢焦点
        val now = SystemClock.elapsedRealtime()
        // Example: a request at 10000 ms blocks checks at 10200 ms; the next request can happen at
        // 10400 ms, since a gap of exactly 400 is not below the cooldown.
        if (now - lastReassert < REASSERT_COOLDOWN_MILLIS) return
        lastReassert = now
        acquireAudioFocus()
    }

    // MARK: - 独占播放：接管车机媒体按键

    private fun startMediaSession(consume: (Int, String) -> Boolean) {
        // One session per start/stop cycle; a failed creation leaves it null so the next start
        // retries.
        if (session != null) return
        session = try {
            MediaSession(context.applicationContext, MEDIA_SESSION_TAG).apply {
                setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                        // Non-button intents and ones without a KeyEvent fall back to the default
                        // handling.
                        if (mediaButtonIntent.action != Intent.ACTION_MEDIA_BUTTON) return super.onMediaButtonEvent(mediaButtonIntent)
                        val event = mediaButtonIntent.keyEvent() ?: return super.onMediaButtonEvent(mediaButtonIntent)
                        // The call-link bridge sees every key first, told whether it is the
                        // initial press; a key it takes counts as handled.
                        if (FlymeCallLinkBridge.onAndroidCallKey(event.keyCode, AirPlayPersistence.loadMediaKeyMapping(context), "媒体会话", event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)) return true
                        // Once the Flyme bridge confirms it dispatches media keys, the key is
                        // reported unhandled and left to that channel.
                        if (flymeDispatchesMediaKeys) return false
                        // Key-ups are swallowed so only presses reach CarPlay.
                        if (event.action != KeyEvent.ACTION_DOWN) return true
                        // Only the first down event is forwarded and consume's result decides
                        // handled; auto-repeats are swallowed, so holding next gives one skip.
                        return if (event.repeatCount == 0) consume(event.keyCode, "媒体会话") else true
                    }
                    // 车机控件可能直接回调 onSkipToNext 等而不发 ACTION_MEDIA_BUTTON，这里同样转给 CarPlay。
                    override fun onSkipToNext() { consume(KeyEvent.KEYCODE_MEDIA_NEXT, "车机小卡片") }
                    override fun onSkipToPrevious() { consume(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "车机小卡片") }
                    override fun onPlay() { consume(KeyEvent.KEYCODE_MEDIA_PLAY, "车机小卡片") }
                    override fun onPause() { consume(KeyEvent.KEYCODE_MEDIA_PAUSE, "车机小卡片") }
                })
                // 只设 FLAG_HANDLES_MEDIA_BUTTONS：接管媒体按键，不加 TRANSPORT_CONTROLS。
                setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS)
                // Per the class contract the session reports playing, with unknown position, from
                // the moment it is created.
                setPlaybackState(
                    PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                        .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build()
                )
                isActive = true
            }
        } catch (error: Throwable) {
            // On failure session stays null, so ownsMediaButtons is false and the next start tries
            // again.
            Log.w(TAG, "Could not create the media session", error)
            onEvent("媒体按键接管失败：${error.message ?: error.javaClass.simpleName}")
            null
        }
        if (session != null) onEvent("已接管媒体按键（CarPlay 独占）")
    }

    private fun releaseMediaSession() {
        val active = session ?: return
        // Nulled before teardown so callbacks, focus changes and queued snapshots see no session
        // even if release throws.
        session = null
        try {
            // 先把播放状态报为空，再停用并释放会话。
            active.setPlaybackState(
                PlaybackState.Builder()
                    .setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                    .build()
            )
            active.isActive = false
            active.release()
        } catch (error: Throwable) {
            Log.w(TAG, "Could not release the media session", error)
        }
    }

    /** 把 NowPlaying 元数据与播放状态发布到媒体会话。 */
    private fun applyNowPlaying(snapshot: CarPlayMediaSnapshot) {
        // Without a session nothing is published here; the JALLATEC and Flyme channels still receive
        // the snapshot.
        val active = session ?: return
        val nowPlaying = snapshot.nowPlaying
        // No track: forget all per-track state and clear the metadata so the next track publishes
        // fresh.
        if (nowPlaying == null) {
            flymeSongTitles.reset()
            lastIphonePlaybackStatus = Iap2PlaybackStatus.STOPPED
            lastPublishedTrack = null
            lastMetadataKey = null
            runCatching { active.setMetadata(null) }
            return
        }
        // Edge detection: statuses PAUSED, PLAYING, PLAYING trigger only on the second snapshot.
        val remoteStartedPlaying = nowPlaying.status == Iap2PlaybackStatus.PLAYING && lastIphonePlaybackStatus != Iap2PlaybackStatus.PLAYING
        lastIphonePlaybackStatus = nowPlaying.status
        // Same conditions as the return-to-CarPlay path in start, applied when the iPhone resumes.
        if (remoteStartedPlaying && exclusiveAudio && (focusLostPermanently || streamFocusOwner() != null) && !holdsAudioFocus && audioManager?.mode == AudioManager.MODE_NORMAL) {
            onEvent("iPhone 恢复播放，重新申请媒体音频焦点")
            acquireAudioFocus()
        }
        val decodeStart = SystemClock.elapsedRealtime()
        val validArtwork = decodeArtwork(snapshot.artwork)
        val decodeMs = SystemClock.elapsedRealtime() - decodeStart
        val flymeHud = AirPlayPersistence.loadFlymeAutoHudAudioTuning(context)
        // With the Flyme HUD tuning on, the tracker supplies a stable title, falling back to the
        // raw title when it has none.
        val stableTitle = if (flymeHud) { flymeSongTitles.observe(nowPlaying); flymeSongTitles.songTitle.ifBlank { nowPlaying.title.orEmpty() } } else nowPlaying.title.orEmpty()
        // Includes whether artwork decoded, so a later successful decode for the same track still
        // republishes.
        val metadataKey = MetadataKey(stableTitle, nowPlaying.artist, nowPlaying.album, nowPlaying.appName, nowPlaying.durationMillis, nowPlaying.artworkFileTransferId, validArtwork != null)
        runCatching {
            val playbackActions = (PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP).let { if (snapshot.controlsAvailable) it or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SKIP_TO_NEXT else it }
            if (metadataKey != lastMetadataKey) {
                val previousMetadataKey = lastMetadataKey
                val metadataStart = SystemClock.elapsedRealtime()
                // A blank title falls back to the app name, then to "CarPlay"; the Flyme HUD also
                // gets it as display title, and a missing artist falls back to the app name.
                val metadata = MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, stableTitle.ifBlank { nowPlaying.appName ?: "CarPlay" })
                    .apply {
                        if (flymeHud) putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, stableTitle.ifBlank { nowPlaying.appName ?: "CarPlay" })
                        (nowPlaying.artist ?: nowPlaying.appName)?.let { putString(MediaMetadata.METADATA_KEY_ARTIST, it) }
                        nowPlaying.album?.let { putString(MediaMetadata.METADATA_KEY_ALBUM, it) }
                        // Unknown duration is published as 0.
                        putLong(MediaMetadata.METADATA_KEY_DURATION, nowPlaying.durationMillis ?: 0L)
                        validArtwork?.let { putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
                    }
                    .build()
                active.setMetadata(metadata)
                lastMetadataKey = metadataKey
                onEvent("MediaSession diagnostic metadataChanged title=${previousMetadataKey?.title != metadataKey.title} artist=${previousMetadataKey?.artist != metadataKey.artist} artwork=${previousMetadataKey?.artworkTransferId != metadataKey.artworkTransferId} decodeMs=$decodeMs publishMs=${SystemClock.elapsedRealtime() - metadataStart}")
                // Announced once per title and artist pair, even when other key fields change.
                val trackKey = stableTitle to nowPlaying.artist
                if (trackKey != lastPublishedTrack) {
                    lastPublishedTrack = trackKey
                    onEvent("已发布 CarPlay 曲目信息到车机媒体会话")
                }
            }
            val playbackStart = SystemClock.elapsedRealtime()
            // Republished on every snapshot to carry the position, with negative elapsed times
            // clamped to 0; only publishes taking 100 ms or more are logged.
            active.setPlaybackState(PlaybackState.Builder().setActions(playbackActions)
                .setState(PlaybackState.STATE_PLAYING, nowPlaying.elapsedMillis.coerceAtLeast(0L), 1f).build())
            val playbackMs = SystemClock.elapsedRealtime() - playbackStart
            if (playbackMs >= 100) onEvent("MediaSession diagnostic playbackState publishMs=$playbackMs")
        }.onFailure {
            Log.w(TAG, "Could not publish the NowPlaying state", it)
        }
    }

    /**
     * 按 [MAX_ARTWORK_PIXELS] 降采样解码封面；同一传输 ID 复用上次结果，解码失败时保留旧封面。
     */
    private fun decodeArtwork(artwork: CarPlayArtwork?): Bitmap? {
        // Null or empty data means no artwork and leaves the cache untouched.
        if (artwork == null) return null
        if (artwork.data.isEmpty()) return null
        // A repeated transfer id returns the cached bitmap, even when that earlier decode failed
        // and kept an older image.
        if (artworkTransferId == artwork.fileTransferId) return artworkBitmap
        val decoded = runCatching {
            // First pass reads only dimensions; the second decodes with a power-of-two sample
            // size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(artwork.data, 0, artwork.data.size, bounds)
            // Unreadable bounds report -1, clamped to 1 so the sample size stays 1.
            val largestSide = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
            var sampleSize = 1
            // Example: 1500 x 1000 gives 1500, then 750, then 375, so the sample size is 4 and the
            // result is about 375 x 250.
            while (largestSide / sampleSize > MAX_ARTWORK_PIXELS) sampleSize *= 2
            BitmapFactory.decodeByteArray(artwork.data, 0, artwork.data.size, BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            })
        }.getOrElse {
            Log.w(TAG, "Could not decode the album art", it)
            null
        }
        // The id is recorded even on failure, so the same transfer is not decoded again; a failed
        // decode keeps the previous bitmap.
        artworkTransferId = artwork.fileTransferId
        artworkBitmap = decoded ?: artworkBitmap
        return artworkBitmap
    }

    // MARK: - 音频焦点

    private fun acquireAudioFocus() {
        // When Flyme owns stream focus, any AudioManager request is dropped first and the sink is
        // asked instead.
        streamFocusOwner()?.let { sink ->
            abandonAudioFocus()
            sink.requestFlymeMediaPlaybackFocus()
            return
        }
        // Nothing is requested while navigationFocusActive reports true.
        if (navigationFocusActive()) return

        val manager = audioManager ?: return
        // The request and its listener are reused until abandonAudioFocus discards them.
        val request = focusRequest ?: buildFocusRequest(manager).also { focusRequest = it }
        val result = try {
            manager.requestAudioFocus(request)
        } catch (error: Throwable) {
            Log.w(TAG, "requestAudioFocus failed", error)
            // An exception counts as a failed request.
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        onEvent("Audio focus diagnostic requestResult=$result mode=${manager.mode}")
        if (granted) focusLostPermanently = false
        // Only a change in held state produces a user-facing event.
        if (granted != focusHeld) {
            focusHeld = granted
            onEvent(
                if (granted) {
                    "已取得媒体音频焦点（车机其他音乐会被暂停）"
                } else {
                    "音频焦点申请被拒绝"
                }
            )
        }
    }

    private fun buildFocusRequest(manager: AudioManager): AudioFocusRequest {
        val listener = AudioManager.OnAudioFocusChangeListener { change -> onFocusChanged(change) }
        // Full media/music gain; setWillPauseWhenDucked(false) lets the system duck without a duck
        // callback, and the listener runs on mainHandler.
        return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(listener, mainHandler)
            .build()
    }

    private fun onFocusChanged(change: Int) {
        // Ignored after release or while the Flyme sink manages focus.
        if (session == null || streamFocusOwner() != null) return // 已释放或由其它通道管理焦点：忽略回调
        onEvent("Audio focus diagnostic change=$change mode=${audioManager?.mode ?: -1}")
        when (change) {
            // Both losses clear focusHeld; permanent loss sets the flag and transient loss clears
            // it. Other changes, such as a duckable loss, are only logged.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> {
                focusHeld = false
                // 记录永久丢焦（-1），之后在返回 CarPlay 或 iPhone 恢复播放时重新申请。
                focusLostPermanently = change == AudioManager.AUDIOFOCUS_LOSS
                if (exclusiveAudio) {
                    onEvent("音频焦点已让给电话或其他媒体，等待系统恢复或用户主动播放")
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                focusHeld = true
                focusLostPermanently = false
                onEvent("媒体音频焦点已恢复")
            }
        }
    }

    private fun abandonAudioFocus() {
        // Cleared even without a request so holdsAudioFocus reads false.
        focusHeld = false
        val request = focusRequest ?: return
        // Dropping the request makes the next acquire build a new one.
        focusRequest = null
        audioManager?.let {
            try {
                it.abandonAudioFocusRequest(request)
            } catch (error: Throwable) {
                Log.w(TAG, "abandonAudioFocusRequest failed", error)
            }
        }
    }

    // True only when a Flyme bridge is running and has confirmed it dispatches keys; the media
    // session then declines buttons.
    val flymeDispatchesMediaKeys get() = flymeMedia?.dispatchConfirmed == true

    // Equality over these fields decides whether applyNowPlaying rebuilds the metadata.
    private data class MetadataKey(val title: String?, val artist: String?, val album: String?, val appName: String?, val durationMillis: Long?, val artworkTransferId: Int?, val artworkAvailable: Boolean)

    companion object {
        private const val TAG = "CarPlayMediaGuard"
        private const val REASSERT_COOLDOWN_MILLIS = 400L
        private const val MAX_ARTWORK_PIXELS = 512
    }
}
