/*
 * Registers the phone's now-playing state as a music source with the JallaTec media center, and
 * turns the center's play, pause, next and previous callbacks into iAP2 remote commands. start()
 * and stop() only post to one shared worker thread. There, startOnWorker() checks the unit and
 * loads and initialises the API, and register() runs once the API reports ready. publish() stores
 * a snapshot and schedules publishRegistered(), which pushes track info, lyric, progress and
 * artwork, requests focus and reposts itself each second while playing. A generation counter,
 * bumped on every start and stop, lets delayed work see that it belongs to an earlier session and
 * return.
 */
package com.cynedex.carplay

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import com.jallatec.sdk.mediacenter.MediaCenterAPI
import com.jallatec.sdk.mediacenter.MusicClient
import com.jallatec.sdk.mediacenter.MusicPlaybackInfo
import com.jallatec.sdk.openapi.JallaTecApiClient
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand
import com.cynedex.carplay.iap2.message.Iap2NowPlayingState
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.CarPlayArtwork
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot

/**
 * 把 CarPlay 提供的媒体信息注册进 JallaTec 系统媒体中心。
 *
 * 注册成功后，原车的音源控件能识别 CarPlay 音源，
 * 可用于开始、暂停、上一首和下一首；原车实际触发这些控件时，
 * 本类回调到现有 iAP2 指令发送通道。
 */
class JallaTecMediaBridge(
    private val context: Context,
    private val onEvent: (String) -> Unit,
    private val onWheelReady: ((Boolean) -> Unit)? = null,
) {
    companion object {
        /**
         * Shared by all instances and changed only through setWheelControlReady(), which calls
         * onWheelReady just when the value flips. It becomes true after registration or a granted
         * requestPlay(), and false on stop.
         */
        @Volatile
        var wheelControlReady = false
            private set

        /** 收到过车厂接口派来的方向盘按键，说明车厂媒体接口已经通。 */
        @Volatile
        var wheelCommandsSeen = false
            private set

        /**
         * Latest readable connection state, written on the worker thread. currentArtworkUri()
         * compares it with the registered text set by register() to decide whether a cache failure
         * gets a log line.
         */
        @Volatile
        var diagnosticStatus = "等待 CarPlay 连接"
            private set

        /**
         * Declared in getMediaSourceTypeList(), reported as the current type and as the info's
         * source type, and the only value onSourceSelected() accepts; any other type passed there
         * is refused.
         */
        private const val SOURCE_TYPE = 36
        /**
         * Period of the status log line while flymeTuningEnabled() is on.
         */
        private const val FLYME_DIAGNOSTIC_INTERVAL_MILLIS = 10_000L
        /**
         * Focus regained at 100 000 ms and lost at 125 000 ms gives 25 000 ≥ 20 000, so
         * focusRetries is reset and all retries are available again.
         */
        private const val FLYME_STABLE_FOCUS_MS = 20_000L
        /**
         * Delay before reclaimFocus() after a loss, so a burst of focus callbacks folds into one
         * attempt.
         */
        private const val FOCUS_RECLAIM_DELAY_MILLIS = 800L
        /** 媒体焦点被拿走后最多重索的次数。 */
        private const val MAX_FOCUS_RETRIES = 4

        /**
         * A key at 1 000 ms is handled; one at 1 400 ms (400 < 600) is dropped; one at 1 700 ms is
         * handled again.
         */
        private const val WHEEL_RESELECT_COOLDOWN_MILLIS = 600L
        /**
         * Pause between accepting a logged key and calling requestPlay().
         */
        private const val WHEEL_RESELECT_DELAY_MILLIS = 180L

        /**
         * Commands that go through claimTrackChange() and sendTrackChange() in command() rather
         * than a plain send().
         */
        private val TRACK_COMMANDS = setOf(
            Iap2MediaRemoteCommand.NEXT,
            Iap2MediaRemoteCommand.PREVIOUS,
        )

        /**
         * Created and started on first use and shared by every instance. Each bridge's handler
         * posts to it, so most state changes in this class happen on one thread.
         */
        private val workerThread: HandlerThread by lazy {
            HandlerThread("carplay-jallatec-media").apply { start() }
        }

    }

    /**
     * The fields that decide whether the center needs a new playback state. publishRegistered()
     * compares a fresh value with lastPublished and skips the update call when they are equal.
     */
    private data class Published(
        val title: String?,
        val artist: String?,
        val album: String?,
        val appName: String?,
        val duration: Long?,
        val status: Iap2PlaybackStatus,
        val artworkId: Int?,
        val lyric: String,
    )

    /**
     * Start, stop, publish and focus work all run through this handler, so the plain fields below
     * are read and written on the worker thread.
     */
    private val handler = Handler(workerThread.looper)
    private var api: MediaCenterAPI? = null
    private var client: MusicClient? = null
    /**
     * Registration handle from registerMusic(). Non-null means registered, and every later API
     * call passes it. It is cleared together with api on stop.
     */
    private var token: Any? = null
    /**
     * Volatile because publish() and the MusicClient getters run off the worker thread.
     */
    @Volatile
    private var snapshot = CarPlayMediaSnapshot()
    /**
     * The last value the center accepted; null when nothing is shown, which also tells
     * publishRegistered() whether there is a card to clear.
     */
    private var lastPublished: Published? = null
    /**
     * Elapsed-realtime of the last progress push, so progress is pushed at most about once per
     * second.
     */
    private var lastProgressAt = 0L
    /**
     * Artwork cache keyed by file transfer id. It and artworkUri change only under this object's
     * lock, in currentArtworkUri() and stopOnWorker().
     */
    private var artworkId = -1
    private var artworkUri: Uri? = null
    private val lyricTracker = NowPlayingLyricTracker()
    private val dimMedia = ClusterDimMediaPublisher(context, onEvent)
    /** 当前实时歌词正文；有歌词时同时写入官方歌名字段，兼顾原车系统小组件。 */
    @Volatile
    private var currentLyric = ""
    /**
     * Song title without the lyric, taken from lyricTracker or else the raw title. playbackInfo()
     * shows it when there is no lyric.
     */
    @Volatile
    private var stableSongTitle = ""
    /**
     * Lyric last handed to updateCurrentLyric() without error; when currentLyric differs, the
     * lyric is sent again.
     */
    private var lastPublishedLyric = ""
    /**
     * These one-shot flags keep each lyric message to one log line per card; clearCard() and
     * stopOnWorker() reset them.
     */
    private var lyricDetectedReported = false
    private var lyricDeliveredReported = false
    private var lyricErrorReported = false
    private var lyricTitleFallbackReported = false
    /**
     * Set from outside the worker and read in callbacks and delayed blocks. While true, command()
     * sends nothing and no focus is requested or reclaimed.
     */
    @Volatile
    private var callActive = false
    /**
     * Bumped on each start and stop; delayed blocks capture it and return if it has moved on.
     */
    private var generation = 0
    /**
     * True from a passed unit check until stop(). It stays true if the API later fails to load or
     * init, so start() does nothing until stop() runs.
     */
    @Volatile
    private var started = false
    /**
     * 通话中不回头重选 CarPlay 音源、不主动争媒体焦点。
     */
    fun setCallActive(active: Boolean) {
        callActive = active
    }

    /**
     * 日志监听到方向盘切歌键后，稍等片刻重新选中 CarPlay 车厂音乐源；
     * 通话中、未允许争焦点或仍在冷却期内时不做。
     */
    fun reselectAfterWheelLogTrackKey() {
        // Hops onto the worker so lastWheelReselectAt and generation are touched only there.
        handler.post {
            val now = SystemClock.elapsedRealtime()
            if (!started || callActive || !focusGrabEnabled()) return@post
            if (now - lastWheelReselectAt < WHEEL_RESELECT_COOLDOWN_MILLIS) return@post
            lastWheelReselectAt = now
            // Captured so that a stop or restart during the delay cancels the reselect.
            val retryGeneration = generation
            handler.postDelayed({
                val currentApi = api
                val currentToken = token
                if (!started || callActive || generation != retryGeneration || !focusGrabEnabled() ||
                    currentApi == null || currentToken == null
                ) return@postDelayed
                // An exception counts the same as a refusal.
                val ok = runCatching { currentApi.requestPlay(currentToken) }.getOrDefault(false)
                onEvent(
                    if (ok) {
                        "日志方控：已重新选中 CarPlay 车厂音乐源"
                    } else {
                        "⚠ 日志方控：车厂音乐源重选失败，原车音乐可能仍会响应按键"
                    },
                )
            }, WHEEL_RESELECT_DELAY_MILLIS)
        }
    }

    // 是否已向车厂媒体中心请求过播放（媒体焦点）
    private var focusRequested = false
    /**
     * Package name of the last known focus owner, set by the focus callback and reportFocus();
     * reclaimFocus() skips when it is this app.
     */
    private var lastFocusClient: String? = null
    /**
     * Counts reclaimFocus() attempts up to MAX_FOCUS_RETRIES; reset only on stop or after stable
     * focus, as described above.
     */
    private var focusRetries = 0
    /** 媒体焦点最近一次回到本应用的时间；稳定够久后焦点再被拿走会清零重试次数。 */
    private var flymeFocusRecoveredAt = 0L
    /**
     * Keeps the give-up warning to one line until stop().
     */
    private var focusGiveUpLogged = false
    /** 焦点刚掉时系统可能连发几条回调，合并成一次延迟重索，别连环触发 */
    private var focusReclaimPending = false
    /** 上一次因方向盘按键重新选中 CarPlay 音源的时间，用于压住连续日志按键。 */
    private var lastWheelReselectAt = 0L

    /**
     * publishRegistered() reposts this one second ahead while playing, so progress and lyric keep
     * flowing without new snapshots. It ends itself once not registered.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            if (!started || token == null) return
            publishRegistered()
        }
    }

    /**
     * Logs one status line and reposts itself every 10 s. It ends when stopped, unregistered or
     * the setting is off; register() starts it again.
     */
    private val flymeDiagnosticTicker = object : Runnable {
        override fun run() {
            if (!started || token == null || !flymeTuningEnabled()) return
            val playback = snapshot.nowPlaying?.status ?: "无曲目"
            onEvent(
                "Flyme音源状态：iPhone=$playback，车厂焦点(最近一次)=${lastFocusClient ?: "未知"}，" +
                    "车厂方控已回调=$wheelCommandsSeen，焦点重试=$focusRetries，" +
                    "自动争焦点=${focusGrabEnabled()}，通话中=$callActive",
            )
            handler.postDelayed(this, FLYME_DIAGNOSTIC_INTERVAL_MILLIS)
        }
    }

    /**
     * One shared instance lets publish() remove a pending copy before posting, so rapid snapshots
     * fold into one publishRegistered() run.
     */
    private val publishRunnable = Runnable {
        if (started) publishRegistered()
    }

    fun start() {
        handler.post {
            startOnWorker()
        }
    }

    private fun startOnWorker() {
        // On a non-JallaTec unit started stays false, so a later start() checks again.
        if (started) return
        if (!ClusterOemNavigationGuard.isPresent(context)) {
            diagnosticStatus = "非 JallaTec 车机"
            return
        }
        started = true
        diagnosticStatus = "正在连接"
        // New session number; the ready callback and the timeout below compare against it.
        val startGeneration = ++generation
        // Checks for the implementation class first; if it cannot be loaded, MediaCenterAPI is
        // never touched.
        val implementationProbe = runCatching {
            Class.forName("com.jallatec.sdk.mediacenter.MediaCenterAPIImpl")
        }
        if (implementationProbe.isFailure) {
            diagnosticStatus = "⚠ 车厂媒体接口实现不可用"
            onEvent("⚠ 车机未提供 JallaTec MediaCenterAPIImpl，沿用现有媒体会话")
            return
        }
        // A null from get() and an exception both fall through to the same fallback message.
        val mediaApi = runCatching {
            MediaCenterAPI.get(context.applicationContext)
        }.getOrElse {
            onEvent("JallaTec 媒体中心加载失败：${it.javaClass.simpleName}")
            null
        } ?: run {
            diagnosticStatus = "⚠ 车厂媒体接口实现不可用"
            onEvent("⚠ JallaTec 媒体中心实现不可用，沿用现有媒体会话")
            return
        }
        api = mediaApi
        try {
            mediaApi.init(
                context.applicationContext,
                object : JallaTecApiClient.Callback {
                    // May arrive on any thread. The block reposts to the worker and drops the
                    // result if stopped, restarted, or the api instance has changed.
                    override fun onAPIReady(ready: Boolean) {
                        handler.post {
                            if (!started || generation != startGeneration || api !== mediaApi) return@post
                            if (ready) register(mediaApi)
                            else {
                                diagnosticStatus = "⚠ 认证或连接未就绪"
                                onEvent("⚠ JallaTec 媒体中心认证或连接未就绪")
                            }
                        }
                    }
                },
            )
            // Only reports the timeout. The session keeps running, so a late ready callback can
            // still register.
            handler.postDelayed({
                if (started && generation == startGeneration && token == null) {
                    diagnosticStatus = "⚠ 车厂媒体接口连接超时"
                    onEvent("⚠ JallaTec 媒体中心 30 秒内未完成注册")
                }
            }, 30_000L)
        } catch (error: Throwable) {
            // api is cleared, but started stays true.
            diagnosticStatus = "⚠ 初始化失败"
            onEvent("⚠ JallaTec 媒体中心初始化失败：${error.javaClass.simpleName}")
            api = null
        }
    }

    fun stop() {
        handler.post {
            stopOnWorker()
        }
    }

    private fun stopOnWorker() {
        if (!started) return
        started = false
        wheelCommandsSeen = false
        focusRequested = false
        lastFocusClient = null
        focusRetries = 0
        flymeFocusRecoveredAt = 0L
        focusGiveUpLogged = false
        focusReclaimPending = false
        lastWheelReselectAt = 0L
        setWheelControlReady(false)
        diagnosticStatus = "等待 CarPlay 连接"
        // Makes already-posted delayed blocks (reselect, reclaim, timeout, ready) return without
        // acting.
        generation++
        val mediaApi = api
        val registration = token
        api = null
        token = null
        client = null
        snapshot = CarPlayMediaSnapshot()
        stableSongTitle = ""
        lastPublished = null
        lastProgressAt = 0L
        // Same lock as currentArtworkUri(), which the media center may call at the same time.
        synchronized(this) {
            artworkUri = null
            artworkId = -1
        }
        lyricTracker.reset()
        currentLyric = ""
        lastPublishedLyric = ""
        lyricDetectedReported = false
        lyricDeliveredReported = false
        lyricErrorReported = false
        lyricTitleFallbackReported = false
        handler.removeCallbacks(progressTicker)
        handler.removeCallbacks(publishRunnable)
        handler.removeCallbacks(flymeDiagnosticTicker)
        dimMedia.clear()
        // The card is blanked and unregistered only if a registration exists; release() runs
        // whenever an api was loaded.
        if (mediaApi == null) return
        if (registration != null) {
            clearCard(mediaApi, registration)
            runCatching { mediaApi.unregister(registration) }
        }
        runCatching { mediaApi.release() }
    }

    /**
     * Callable from any thread. The snapshot is kept even before registration and is used by the
     * first publishRegistered() after register().
     */
    fun publish(value: CarPlayMediaSnapshot) {
        snapshot = value
        if (started) {
            handler.removeCallbacks(publishRunnable)
            handler.post(publishRunnable)
        }
    }

    private fun register(mediaApi: MediaCenterAPI) {
        // Stops a second ready callback from creating a second registration.
        if (token != null) return
        try {
            // The getters read the volatile snapshot directly on the center's thread; the control
            // callbacks go through command().
            val newClient = object : MusicClient() {
                override fun getMediaSourceTypeList(): IntArray = intArrayOf(SOURCE_TYPE)

                override fun getCurrentProgress(): Long = progress(snapshot.nowPlaying)

                override fun getMusicPlaybackInfo(): MusicPlaybackInfo = playbackInfo(snapshot.nowPlaying)

                override fun onPlay(): Boolean = command(Iap2MediaRemoteCommand.PLAY)

                override fun onPause(): Boolean = command(Iap2MediaRemoteCommand.PAUSE)

                override fun onNext(): Boolean = command(Iap2MediaRemoteCommand.NEXT)

                override fun onPrevious(): Boolean = command(Iap2MediaRemoteCommand.PREVIOUS)

                // Exit and the list-level play and pause reuse the plain handlers; the sourceType
                // argument is ignored there.
                override fun onExit(): Boolean = onPause()

                override fun ctrlPlayMediaList(sourceType: Int): Boolean = onPlay()

                override fun ctrlPauseMediaList(sourceType: Int): Boolean = onPause()

                override fun onSourceSelected(sourceType: Int): Boolean {
                    onEvent("车厂媒体中心：音源被选中 sourceType=$sourceType（CarPlay 是 $SOURCE_TYPE）")
                    // Passing false keeps a source selection from counting as a wheel key or
                    // reaching the directional key handler. A foreign source type returns false
                    // without sending.
                    return sourceType == SOURCE_TYPE && command(Iap2MediaRemoteCommand.PLAY, false)
                }

                override fun onSourceChanged(sourceType: Int, mediaListId: String?): Boolean {
                    onEvent("车厂媒体中心：音源切换 sourceType=$sourceType list=$mediaListId（CarPlay 是 $SOURCE_TYPE）")
                    return onSourceSelected(sourceType)
                }

                override fun getCurrentSourceType(): Int = SOURCE_TYPE

                // Runs on the worker. Regaining focus only records the time when the setting is
                // on; a loss schedules at most one pending reclaim.
                override fun onMediaCenterFocusChanged(currentFocusClient: String) {
                    handler.post {
                        if (!started || token == null) return@post
                        lastFocusClient = currentFocusClient
                        if (currentFocusClient == context.packageName) {
                            if (flymeTuningEnabled()) {
                                flymeFocusRecoveredAt = SystemClock.elapsedRealtime()
                            }
                            return@post
                        }
                        onEvent("车厂媒体中心：媒体焦点被 $currentFocusClient 拿走（本应用=${context.packageName}）")
                        if (flymeTuningEnabled()) {
                            val now = SystemClock.elapsedRealtime()
                            if (flymeFocusRecoveredAt > 0L && now - flymeFocusRecoveredAt >= FLYME_STABLE_FOCUS_MS) {
                                focusRetries = 0
                            }
                            // With the setting on, focus is reclaimed only for a playing track.
                            if (snapshot.nowPlaying?.status != Iap2PlaybackStatus.PLAYING) return@post
                        }
                        // 有曲目、不在通话中且允许争焦点时，延迟重索一次媒体焦点；
                        // 重试次数用完后只提示一次
                        if (snapshot.nowPlaying != null && !callActive && focusGrabEnabled()) {
                            if (focusRetries >= MAX_FOCUS_RETRIES) {
                                if (!focusGiveUpLogged) {
                                    focusGiveUpLogged = true
                                    onEvent("⚠ 媒体焦点被 $currentFocusClient 占着（已重试 $focusRetries 次）：可尝试日志监听方控")
                                }
                            } else if (!focusReclaimPending) {
                                focusReclaimPending = true
                                val reclaimGeneration = generation
                                // The pending flag is cleared here only within the same session;
                                // stopOnWorker() resets it otherwise.
                                handler.postDelayed({
                                    if (generation != reclaimGeneration) return@postDelayed
                                    focusReclaimPending = false
                                    reclaimFocus()
                                }, FOCUS_RECLAIM_DELAY_MILLIS)
                            }
                        }
                    }
                }
            }
            // A null result means the center refused; token stays null, so the 30 s timeout also
            // reports.
            val registration = mediaApi.registerMusic(context.packageName, newClient) ?: run {
                diagnosticStatus = "⚠ 注册失败"
                onEvent("⚠ JallaTec 媒体中心注册失败，沿用现有媒体会话")
                return
            }
            client = newClient
            token = registration
            // 声明媒体键处理能力；不声明时车机不会把媒体键派给本应用
            runCatching {
                // The capability array is passed as given. A failure is logged, but registration
                // continues.
                mediaApi.declareMediaCenterCapability(
                    registration,
                    intArrayOf(0, 2, 3),
                )
            }.onFailure {
                onEvent("⚠ 方向盘能力声明失败（${it.javaClass.simpleName}）：车机不会把媒体键派给我们")
            }
            // Best-effort updates; their failures are ignored.
            runCatching { mediaApi.updateMediaSourceTypeList(registration, intArrayOf(SOURCE_TYPE)) }
            runCatching { mediaApi.updateCurrentSourceType(registration, SOURCE_TYPE) }
            runCatching { mediaApi.updateCurrentLyric(registration, "") }
            lastPublishedLyric = ""
            diagnosticStatus = "已注册"
            setWheelControlReady(true)
            onEvent("JallaTec 媒体中心已注册 CarPlay 音乐源")
            // 允许争焦点时预选 CarPlay 音源；关闭时不抢音源焦点
            if (focusGrabEnabled()) {
                // focusRequested follows the result, so a refusal leaves publishRegistered() one
                // more requestPlay() attempt.
                val granted = runCatching { mediaApi.requestPlay(registration) }.getOrDefault(false)
                focusRequested = granted
                onEvent(
                    if (granted) "车厂媒体中心：已预先选中 CarPlay 音乐源，等待方向盘按键"
                    else "⚠ 车厂媒体中心：预先选择 CarPlay 音乐源失败，收到曲目信息后再试一次",
                )
            }
            publishRegistered()
            if (flymeTuningEnabled()) {
                handler.removeCallbacks(flymeDiagnosticTicker)
                handler.post(flymeDiagnosticTicker)
            }
        } catch (error: Throwable) {
            diagnosticStatus = "⚠ 注册异常"
            onEvent("⚠ JallaTec 媒体中心注册异常：${error.javaClass.simpleName}")
        }
    }

    /**
     * Runs on the caller's thread. With wheelCommand set, NEXT and PREVIOUS go first to
     * onDirectionalMediaKey(); if it takes them, this returns true. During a call it returns true
     * without sending, so the center treats the key as handled. Track changes must win
     * claimTrackChange() so they are not sent twice. Delayed steps from sendTrackChange() run on
     * the worker and are dropped after stop or once a call starts. The result says whether the
     * command reached the phone channel.
     */
    private fun command(value: Iap2MediaRemoteCommand, wheelCommand: Boolean = true): Boolean {
        if (!started) return false
        val wheelKeyIndex = when (value) {
            Iap2MediaRemoteCommand.NEXT -> MediaKeys.INDEX_NEXT
            Iap2MediaRemoteCommand.PREVIOUS -> MediaKeys.INDEX_PREVIOUS
            else -> null
        }
        if (wheelCommand && wheelKeyIndex != null &&
            FlymeCallLinkBridge.onDirectionalMediaKey(wheelKeyIndex, "JallaTec 媒体中心")
        ) {
            return true
        }
        if (callActive || CarPlayMediaSessionBridge.callOwnsPlayback) return true
        val trackChanged = TRACK_COMMANDS.contains(value)
        if (trackChanged && !CarPlayMediaSessionBridge.claimTrackChange()) {
            onEvent("方向盘：车厂接口派来${commandLabel(value)}，本应用已经发过，跳过")
            return true
        }
        val delivered = if (trackChanged) {
            CarPlayMediaSessionBridge.sendTrackChange(value) { delay, block ->
                handler.postDelayed({
                    if (started && !callActive) block()
                }, delay)
            }
        } else {
            CarPlayMediaSessionBridge.send(value)
        }
        // The first delivered wheel command sets wheelCommandsSeen, which stays true until stop().
        if (delivered && wheelCommand) {
            if (!wheelCommandsSeen) {
                wheelCommandsSeen = true
                onEvent("方向盘：车厂媒体接口开始派发按键（${commandLabel(value)}），按键监听让出媒体键")
            }
        } else if (!delivered) {
            onEvent("⚠ 车厂接口派来${commandLabel(value)}，但没发出去（媒体远程通道未就绪）")
        }
        if (wheelCommand && flymeTuningEnabled()) {
            onEvent(
                "Flyme方控：${commandLabel(value)}，转发iPhone=$delivered，最近焦点=${lastFocusClient ?: "未知"}",
            )
        }
        return delivered
    }

    /**
     * Fires only on an actual change, so repeated true from register, publish and reclaim reaches
     * onWheelReady once.
     */
    private fun setWheelControlReady(value: Boolean) {
        if (wheelControlReady == value) return
        wheelControlReady = value
        onWheelReady?.invoke(value)
    }

    private fun commandLabel(value: Iap2MediaRemoteCommand): String = when (value) {
        Iap2MediaRemoteCommand.NEXT -> "下一曲"
        Iap2MediaRemoteCommand.PREVIOUS -> "上一曲"
        Iap2MediaRemoteCommand.PLAY -> "播放"
        Iap2MediaRemoteCommand.PAUSE -> "暂停"
        else -> "媒体键 $value"
    }

    /**
     * With no track, clears the cluster publisher, blanks the card only if one was accepted,
     * resets lyric state and stops ticking. With a track, it derives the lyric and stable title
     * and feeds dimMedia even when unregistered. Once registered, it pushes state if Published
     * changed, the lyric if it changed, and progress at most once a second. It then tries focus
     * once, logs the focus owner and reschedules itself while playing.
     */
    private fun publishRegistered() {
        val info = snapshot.nowPlaying
        if (info == null) {
            dimMedia.clear()
            val mediaApi = api
            val registration = token
            if (mediaApi != null && registration != null && lastPublished != null) {
                clearCard(mediaApi, registration)
            }
            lastPublished = null
            lyricTracker.reset()
            currentLyric = ""
            stableSongTitle = ""
            handler.removeCallbacks(progressTicker)
            return
        }
        // The tracker always sees the info so it can split title from lyric; the setting only
        // decides whether the lyric is shown.
        val lyric = lyricTracker.observe(info).orEmpty()
        currentLyric = if (AirPlayPersistence.loadClusterOemLyrics(context)) lyric else ""
        stableSongTitle = lyricTracker.songTitle.ifBlank { info.title.orEmpty() }
        if (currentLyric.isNotEmpty() && !lyricDetectedReported) {
            lyricDetectedReported = true
            onEvent("已识别 iPhone 歌名字段中的实时歌词，开始推送仪表歌词")
        }
        dimMedia.publish(info, stableSongTitle, currentLyric, currentArtworkUri())
        val mediaApi = api ?: return
        val registration = token ?: return

        // A title field carrying a lyric line shows that line; an empty lyric shows the tracked
        // song title, the same rule playbackInfo() applies.
        val displayedTitle = if (currentLyric.isBlank()) stableSongTitle else currentLyric
        val artworkId = snapshot.artwork?.fileTransferId
        val displayed = Published(
            displayedTitle, info.artist, info.album, info.appName,
            info.durationMillis, info.status, artworkId, currentLyric,
        )
        // lastPublished is set only on acceptance, so a refused or failed update is tried again on
        // the next run.
        if (displayed != lastPublished) {
            try {
                val accepted = mediaApi.updateMusicPlaybackState(registration, playbackInfo(info))
                if (accepted) {
                    lastPublished = displayed
                    if (currentLyric.isNotBlank() && !lyricTitleFallbackReported) {
                        lyricTitleFallbackReported = true
                        onEvent("车厂媒体中心已接受歌词标题，等待原车仪表小组件刷新")
                    }
                } else {
                    diagnosticStatus = "⚠ 歌曲信息更新被拒绝"
                    onEvent("⚠ JallaTec 媒体中心拒绝歌曲信息更新")
                }
            } catch (error: Throwable) {
                diagnosticStatus = "⚠ 歌曲信息更新失败"
                onEvent("⚠ JallaTec 歌曲信息更新失败：${error.javaClass.simpleName}")
            }
        }
        // Tracked apart from Published, so an accepted state update cannot hide a failed lyric
        // update.
        if (currentLyric != lastPublishedLyric) {
            val lyricToPublish = currentLyric
            runCatching { mediaApi.updateCurrentLyric(registration, lyricToPublish) }
                .onSuccess {
                    lastPublishedLyric = lyricToPublish
                    lyricErrorReported = false
                    if (lyricToPublish.isNotEmpty() && !lyricDeliveredReported) {
                        lyricDeliveredReported = true
                        onEvent("车厂媒体中心：当前歌词已交给 SDK，等待仪表显示")
                    }
                }
                .onFailure {
                    if (!lyricErrorReported) {
                        onEvent("⚠ JallaTec 当前歌词更新失败：${it.javaClass.simpleName}")
                    }
                    lyricErrorReported = true
                }
        }
        val now = SystemClock.elapsedRealtime()
        // Runs at 10 000 ms and 10 600 ms push progress only at the first; the ticker's run at 11
        // 000 ms pushes again.
        if (now - lastProgressAt >= 1000L) {
            runCatching { mediaApi.updateCurrentProgress(registration, progress(info)) }
            lastProgressAt = now
        }
        // The flag is set before the call, so this path tries requestPlay() once per session
        // whatever the result.
        if (!focusRequested && focusGrabEnabled()) {
            focusRequested = true
            val playGranted = runCatching { mediaApi.requestPlay(registration) }.getOrDefault(false)
            if (playGranted) {
                diagnosticStatus = "媒体焦点请求成功"
                setWheelControlReady(true)
                onEvent("车厂媒体中心：requestPlay 成功，方向盘音乐键交给官方接口")
            } else {
                diagnosticStatus = "⚠ 媒体焦点请求被拒绝"
                onEvent("⚠ 车厂媒体中心：requestPlay 被拒绝")
            }
        }
        reportFocus(mediaApi, registration)
        handler.removeCallbacks(progressTicker)
        // Paused or stopped tracks don't tick; the next publish() restarts it.
        if (info.status == Iap2PlaybackStatus.PLAYING) {
            handler.postDelayed(progressTicker, 1000L)
        }
    }

    /**
     * 媒体焦点被别的客户端拿走后，重新 requestPlay 把它要回来，最多重试 MAX_FOCUS_RETRIES 次。
     */
    private fun reclaimFocus() {
        val mediaApi = api ?: return
        val registration = token ?: return
        // Checks again because state may have changed during the delay. No track, an active call,
        // focus already back, focus grab turned off, or retries used up all cause a return.
        if (!started || snapshot.nowPlaying == null || callActive) return
        if (flymeTuningEnabled() && snapshot.nowPlaying?.status != Iap2PlaybackStatus.PLAYING) return
        if (lastFocusClient == context.packageName || !focusGrabEnabled()) return
        if (focusRetries >= MAX_FOCUS_RETRIES) return
        // Raised before the call, so a refused attempt still uses up a retry.
        focusRetries++
        val granted = runCatching { mediaApi.requestPlay(registration) }.getOrDefault(false)
        onEvent(
            if (granted) {
                setWheelControlReady(true)
                "车厂媒体中心：已重新请求播放（第 $focusRetries 次），把媒体焦点从 $lastFocusClient 要回来"
            } else {
                "⚠ 车厂媒体中心：重新请求播放被拒绝（第 $focusRetries 次，焦点仍在 $lastFocusClient）"
            },
        )
    }

    private fun focusGrabEnabled(): Boolean = AirPlayPersistence.loadWheelFocusGrabEnabled(context)

    private fun flymeTuningEnabled(): Boolean = AirPlayPersistence.loadFlymeAutoHudAudioTuning(context)

    /**
     * 把当前选中的媒体中心客户端（焦点拥有者）变化记进日志；
     * 查询失败时保持原记录不变。
     */
    private fun reportFocus(mediaApi: MediaCenterAPI, registration: Any) {
        // Any query failure returns without touching lastFocusClient; a log line is written only
        // when the owner changes.
        val focused = runCatching { mediaApi.queryCurrentFocusClient(registration) }.getOrElse { return }
        if (focused == lastFocusClient) return
        lastFocusClient = focused
        onEvent("车厂媒体中心：当前媒体焦点客户端=$focused（本应用=${context.packageName}）")
    }

    /**
     * Pushes an empty info (playbackInfo(null) has an empty title and no artwork), zero progress
     * and an empty lyric inside one runCatching, so an exception skips the calls after it. The
     * lyric flags are reset so the next track logs again.
     */
    private fun clearCard(mediaApi: MediaCenterAPI, registration: Any) {
        dimMedia.clear()
        lyricTracker.reset()
        currentLyric = ""
        lastPublishedLyric = ""
        lyricDetectedReported = false
        lyricDeliveredReported = false
        lyricErrorReported = false
        lyricTitleFallbackReported = false
        runCatching {
            mediaApi.updateMusicPlaybackState(registration, playbackInfo(null))
            mediaApi.updateCurrentProgress(registration, 0L)
            mediaApi.updateCurrentLyric(registration, "")
        }
    }

    // The media centre asks on its own thread while the worker publishes or stops, so the cache
    // is read and written under one lock.
    @Synchronized
    private fun currentArtworkUri(): Uri? {
        // No artwork clears the cache, so later artwork with any id is written again.
        val artwork = snapshot.artwork ?: run {
            artworkUri = null
            artworkId = -1
            return null
        }
        // The same id returns the cached value, including a cached null after a failed write, so a
        // failed write is not retried for that id.
        if (artwork.fileTransferId == artworkId) return artworkUri

        val published = CarPlayArtworkStore.publish(context.applicationContext, artwork)
        artworkId = artwork.fileTransferId
        artworkUri = published
        if (published == null && diagnosticStatus == "已注册") {
            onEvent("⚠ 封面写入缓存失败，媒体卡片只显示文字")
        }
        return published
    }

    /**
     * Adds the time since the last report, while playing, to the reported position. For example,
     * 30 000 ms reported at 100 000 ms and now 102 500 ms gives 32 500 ms; paused, it gives 30 000
     * ms. Negative gaps and results clamp to 0.
     */
    private fun progress(info: Iap2NowPlayingState?): Long {
        if (info == null) return 0L
        val elapsedSinceUpdate =
            if (info.status == Iap2PlaybackStatus.PLAYING &&
                info.positionUpdateRealtimeMillis > 0L
            ) {
                (SystemClock.elapsedRealtime() - info.positionUpdateRealtimeMillis).coerceAtLeast(0L)
            } else {
                0L
            }
        return (info.elapsedMillis + elapsedSinceUpdate).coerceAtLeast(0L)
    }

    /**
     * Title, lyric and artwork are computed once here, so later snapshots don't change an info
     * already handed out. A null info gives empty text, zero duration and no artwork.
     */
    private fun playbackInfo(info: Iap2NowPlayingState?): MusicPlaybackInfo {
        val lyric = if (info == null) "" else currentLyric
        val displayTitle = when {
            info == null -> ""
            lyric.isBlank() -> stableSongTitle.ifBlank { info.title.orEmpty() }
            else -> lyric
        }
        val artwork = if (info == null) null else currentArtworkUri()
        return object : MusicPlaybackInfo() {
            override fun getTitle(): String = displayTitle

            override fun getArtist(): String = info?.artist.orEmpty()

            override fun getAlbum(): String = info?.album.orEmpty()

            override fun getAppName(): String = "CarPlay"

            override fun getPackageName(): String = context.packageName

            override fun getDuration(): Long = info?.durationMillis ?: 0L

            // Playing maps to 1, either seek direction to 3, and everything else, null included,
            // to 0.
            override fun getPlaybackStatus(): Int = when (info?.status) {
                Iap2PlaybackStatus.PLAYING -> 1
                Iap2PlaybackStatus.SEEKING_FORWARD,
                Iap2PlaybackStatus.SEEKING_BACKWARD -> 3
                else -> 0
            }

            // Built from hashes of app name, artist and album, plus duration, queue index and
            // artwork id. The title is left out, so lyric lines carried in the title keep the id
            // steady within one track.
            override fun getUuid(): String =
                "carplay:${info?.appName.orEmpty().hashCode()}:" +
                    "${info?.artist.orEmpty().hashCode()}:" +
                    "${info?.album.orEmpty().hashCode()}:" +
                    "${info?.durationMillis ?: 0L}:" +
                    "${info?.queueIndex ?: -1L}:" +
                    "${info?.artworkFileTransferId ?: -1}"

            override fun getArtwork(): Uri? = artwork

            override fun getLyric(): Uri? = null

            override fun getCurrentLyricSentence(): String = lyric

            override fun getLyricContent(): String = lyric

            override fun getPlayingMediaListId(): String = ""

            override fun getPlayingMediaListType(): Int = -1

            override fun getPlayingItemPositionInQueue(): Int = -1

            override fun getSourceType(): Int = SOURCE_TYPE

            override fun getLaunchIntent(): PendingIntent? = openAppIntent()

            override fun getPlayerIntent(): PendingIntent? = openAppIntent()
        }
    }

    /**
     * Opens the app's launch activity, or DiPlayActivity when there is none. Request code 0 with
     * FLAG_UPDATE_CURRENT makes the launch and player intents the same PendingIntent; any failure
     * gives null.
     */
    private fun openAppIntent(): PendingIntent? = runCatching {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, DiPlayActivity::class.java)
        PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }.getOrNull()
}
