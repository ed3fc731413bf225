package com.cynedex.carplay

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.cynedex.carplay.airplay.AirPlayContact
import com.cynedex.carplay.airplay.AirPlayDisplayConfig
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.airplay.AirPlaySessionListener
import com.cynedex.carplay.airplay.CarPlayDisplayScale
import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.device.CarDayNight
import com.cynedex.carplay.device.DiPlayRefreshHook
import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand
import com.cynedex.carplay.iap2.message.Iap2PlaybackStatus
import com.cynedex.carplay.media.AndroidMediaSink
import com.cynedex.carplay.media.CarPlayCallState
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayTouchMapper
import com.cynedex.carplay.media.VideoDisplayMode
import com.cynedex.carplay.media.VideoViewArea
import com.cynedex.carplay.network.CarHotspotController
import com.cynedex.carplay.orchestration.CarPlayController
import com.cynedex.carplay.orchestration.advertisedClusterDisplay
import com.cynedex.carplay.orchestration.CarPlayTouchQueue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The CarPlay screen: the connecting view ([ConnectionIntroView] with its text-and-button
 * fallback), the phone's main screen on a video view, the connection stage, the on-screen and file
 * log, and the main-screen corner mask. It holds one controller generation at a time with its
 * [CarPlayHostSessionListener], the media sink, the media guard, the cluster projection and the
 * reconnects; leaving it keeps the session in [CarPlayBackgroundSession] for the next host to adopt.
 */
class CarPlayHostActivity : Activity() {
    /** A queued restart of CarPlay; [ReconnectAfterLossPending] is the one the host queues. */
    interface ReconnectRequest : Runnable {
        var description: String
        var condition: (() -> Boolean)?
    }

    private lateinit var intro: ConnectionIntroView
    private lateinit var stageView: TextView
    private lateinit var logView: TextView
    private lateinit var cornerMask: MainScreenCornerMaskView
    private lateinit var videoView: TextureView
    private lateinit var frameView: ImageView
    private lateinit var mainDisplay: AirPlayDisplayConfig

    val mainHandler = Handler(Looper.getMainLooper())
    val shuttingDown = AtomicBoolean(false)
    var resumed = false
        private set
    /** The settings page was opened from this screen and is in front of it. */
    var menuOpen = false
        private set
    var handshakeResetInProgress = false
        private set

    // One controller generation at a time: the listener of an older one finds the generation moved on.
    var restartGeneration = 0
        private set
    var controller: CarPlayController? = null
        private set
    var sink: AndroidMediaSink? = null
        private set
    @Volatile var activeAirPlaySession: AirPlaySession? = null
    val activeScreenStreamTypes: MutableSet<Int> = linkedSetOf()
    internal var audioDiagnostics: CarPlayAudioDiagnostics? = null
        private set
    private var mediaGuard: CarPlayMediaGuard? = null
    private var wheelLogStarted = false
    var displayDiagnosticAttempt = 0
        private set
    var handshakeTimeline: HandshakeTimeline? = null
        private set
    var handshakePanel: HandshakePanel? = null
        private set

    // The main video: its window, the first frame of a session, wakes and recovery.
    var currentSurface: Surface? = null
        private set
    var mainFramePresented = false
        private set
    var foregroundVideoWakeGeneration = 0
        private set
    var mainRenderBaseline = 0L
        private set
    val mainFrameConsumed: Boolean get() = (sink?.mainRenderTick() ?: 0L) > mainRenderBaseline
    var mainStreamRecoveryGeneration = -1
    var mainStreamRecoveryToken = 0

    // View areas: the sizes the session may switch between, and the one in use.
    var fastViewAreaSizes: List<Pair<Int, Int>> = emptyList()
        private set
    var viewAreaRequestGeneration = 0
    var activeViewAreaIndex = 0
    var activeDisplaySize: Pair<Int, Int>? = null
    var pendingViewAreaIndex: Int? = null
    var viewAreaRetryCount = 0
    var highResolutionSessionActiveAtMillis = 0L
    private var fullscreenWindowSize: Pair<Int, Int>? = null
    private var fastViewAreaViewport: FastViewAreaViewport? = null

    var reconnectScheduled = false
    var pendingReconnect: ReconnectRequest? = null
    var reconnectAttempts = 0
    var keepAlivePersistAt = 0L
    var keepAliveLoggedAt = 0L

    // The instrument cluster.
    var clusterMapRequested = false
    var clusterDisconnectDisplayReleased = false
    var clusterSessionDisconnected = false
    var iphoneNavigating = false
    var pendingRouteGuidanceEnd: Runnable? = null
        private set
    var lastClusterTurnId = 0
    var lastClusterTurnLog: String? = null
    var lastClusterRoadName: String? = null
    var lastClusterAutoRecoverAt = 0L
    val clusterGuidanceStabilizer = ClusterGuidanceStabilizer()
    private var clusterSurface: Surface? = null
    private var navigationDataSession: AirPlaySession? = null

    val bluetoothAudioActive: Boolean
        get() = AirPlayPersistence.loadCarPlayAudioChannel(this) == CarPlayAudioChannel.BLUETOOTH

    private val touchQueue = CarPlayTouchQueue<AirPlaySession>(touchSender, { it === activeAirPlaySession }) { session, contacts ->
        session.sendTouch(contacts)
    }
    private val dayNightChanged: () -> Unit = { syncAirPlayDarkMode() }
    private val callStateChanged: (Boolean) -> Unit = { active ->
        mainHandler.post { mediaGuard?.run { if (active) onCallStarted() else onCallEnded() } }
    }
    /** The media guard's periodic self-check while it runs with a session; the guard decides whether to act. */
    private val mediaFocusCheck = object : Runnable {
        override fun run() {
            mediaGuard?.takeIf { activeAirPlaySession != null }?.reassertFocus() ?: return
            mainHandler.postDelayed(this, MEDIA_FOCUS_CHECK_MILLIS)
        }
    }
    private val clusterLbsRefresh = object : Runnable {
        override fun run() {
            refreshClusterLbsHook()
            mainHandler.postDelayed(this, CLUSTER_LBS_REFRESH_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainDisplay = resources.displayMetrics.let { AirPlayDisplayConfig(it.widthPixels, it.heightPixels) }
        setContentView(buildContentView())
        setConnectionStage("正在等待 iPhone 连接")
        appendLog("CarPlay 界面已打开")
        if (intent.getBooleanExtra("crash_restart", false)) {
            appendLog("崩溃后自动重启：${CarPlayCrashReporter.latest(this)?.lineSequence()?.first().orEmpty()}")
        }
        DiPlayRefreshHook.add(dayNightChanged)
        applyBootHotspot()
        if (!adoptBackgroundSession()) {
            fastViewAreaSizes = if (!AirPlayPersistence.loadFastViewAreas(this)) emptyList()
            else (AirPlayPersistence.loadFastViewAreaCustomSizes(this) + AirPlayPersistence.loadLearnedFastViewAreaSizes(this)).distinct()
            // A session no host can adopt is ended before this one starts.
            CarPlayBackgroundSession.stop { runOnUiThread { startCarPlay() } }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        menuOpen = false
        userRequestedHome = false
        KeepAliveActivity.dismissAll()
        // Settings may have changed while another screen was in front.
        cornerMask.isVisible = AirPlayPersistence.loadMainCornerMaskEnabled(this)
        cornerMask.setRadiusDp(AirPlayPersistence.loadMainCornerRadiusDp(this))
        logView.isVisible = AirPlayPersistence.loadDebugLogsEnabled(this)
        handshakePanel?.isVisible = logView.isVisible
        intro.update(ready = mainFramePresented, allowVideo = true, resumed = true)
        if (sink?.hasRenderedMainFrame() == true) wakeMainVideoAfterForeground("回到前台")
    }

    override fun onPause() {
        resumed = false
        intro.pause()
        super.onPause()
    }

    /** Stepping back with the session running: the keep-alive window, in a task of its own so it leaves this one behind. */
    override fun onStop() {
        if (activeAirPlaySession != null && !menuOpen && AirPlayPersistence.loadKeepAliveEnabled(this)) {
            startActivity(Intent(this, KeepAliveActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
        }
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        syncAirPlayDarkMode()
    }

    /** Leaving keeps the controller, the sink and the session running for the next host to adopt. */
    override fun onDestroy() {
        shuttingDown.set(true)
        mainHandler.removeCallbacksAndMessages(null)
        DiPlayRefreshHook.remove(dayNightChanged)
        val session = activeAirPlaySession
        if (session != null && CarPlayBackgroundSession.isOwner(this)) {
            runCatching { videoView.bitmap }.getOrNull()?.let { CarPlayBackgroundSession.saveMainFrame(this, session, it) }
        }
        currentSurface?.let { sink?.clearSurface(VideoDisplayMode.MAIN, it) }
        intro.release()
        audioDiagnostics?.close()
        super.onDestroy()
    }

    private fun buildContentView(): View = FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        val host = this@CarPlayHostActivity
        videoView = TextureView(host).apply {
            val log = CreateUiLogFunction(host)::invoke
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    val surface = Surface(texture)
                    currentSurface = surface
                    log("主屏视频窗口就绪：${width}×$height")
                    attachSurface(surface)
                    wakeMainVideoAfterForeground("视频窗口重建")
                    refreshDisplaySizeAfterLayout()
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) =
                    refreshDisplaySizeAfterLayout()

                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    currentSurface?.let { surface ->
                        sink?.clearSurface(VideoDisplayMode.MAIN, surface)
                        surface.release()
                    }
                    currentSurface = null
                    return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
            }
            setOnTouchListener { view, event -> sendTouch(view, event) }
        }
        addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        frameView = ImageView(host).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            isVisible = false
        }
        addView(frameView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        intro = ConnectionIntroView(host, BuildContentViewFallbackRef(host), BuildContentViewLogRef(host))
        addView(intro, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        logView = TextView(host).apply {
            textSize = 12f
            setTextColor(0xCCFFFFFF.toInt())
            setPadding(dp(16), dp(12), dp(16), 0)
        }
        addView(logView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        handshakePanel = HandshakePanel(host).apply {
            textSize = 12f
            setTextColor(0xCCA8B6CA.toInt())
            setPadding(dp(16), dp(12), dp(16), 0)
        }
        addView(handshakePanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        stageView = TextView(host).apply {
            textSize = 17f
            setTextColor(0xFFA8B6CA.toInt())
            gravity = Gravity.CENTER
        }
        addView(stageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            bottomMargin = dp(36)
        })
        cornerMask = MainScreenCornerMaskView(host)
        addView(cornerMask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** The page shown when the connecting animation has run its time without a connection. */
    fun buildConnectionFallback(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        addView(TextView(context).apply {
            text = "等待 iPhone 连接"
            textSize = 28f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        addView(TextView(context).apply {
            text = "用 USB 连接 iPhone，或确认 iPhone 的蓝牙和 Wi-Fi 已开启"
            textSize = 17f
            setTextColor(0xFFA8B6CA.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(12), dp(24), dp(28))
        })
        addView(TextView(context).apply {
            text = "设置"
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            minWidth = dp(160)
            minHeight = dp(56)
            background = GradientDrawable().apply { setColor(0xFF2A384B.toInt()); cornerRadius = dp(28).toFloat() }
            setOnClickListener {
                menuOpen = true
                startActivity(Intent(this@CarPlayHostActivity, DiPlayActivity::class.java))
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    fun setConnectionStage(text: String) {
        stageView.text = text
    }

    /**
     * A log line from any thread: the whole message goes to the file log, its screen summary into
     * [HostLogRing] and the on-screen log. TRACE lines have no summary and stay in the file.
     */
    fun appendLog(message: String) {
        appendFileLog(message)
        val summary = ScreenLogPolicy.summary(message) ?: return
        HostLogRing.add("${stamp()}  $summary")
        runOnUiThread { logView.text = HostLogRing.lines().takeLast(SCREEN_LOG_LINES).joinToString("\n") }
    }

    /** Writes to the file log only, and only while local logging is on. */
    fun appendFileLog(message: String) {
        if (!AirPlayPersistence.loadLocalLoggingEnabled(this)) return
        val file = File(getExternalFilesDir("logs") ?: filesDir, FILE_LOG)
        val line = "${stamp()}  $message\n"
        fileLogWriter.execute { runCatching { file.appendText(line) } }
    }

    // ---- Controller generations, the background session and reconnects ----

    /** Ends the running generation and starts the next one. */
    fun restartCarPlay(reason: String) {
        if (shuttingDown.get()) return
        appendLog(reason)
        handshakeResetInProgress = true
        try {
            controller?.close()
            activeAirPlaySession = null
            stopClusterLbsRefresh()
            startCarPlay()
        } finally {
            handshakeResetInProgress = false
        }
    }

    private fun startCarPlay() {
        if (shuttingDown.get()) return
        val video = CarPlayDisplayScale.apply(mainDisplay, AirPlayPersistence.loadDisplayScalePercent(this))
        // A sink is made for one display; a changed scale gets a new one.
        val activeSink = sink?.takeIf { it.videoRequest().let { (width, height) -> width == video.widthPixels && height == video.heightPixels } }
            ?: newSink(video).also { sink?.close(); attachSink(it) }
        if (audioDiagnostics == null) audioDiagnostics = CarPlayAudioDiagnostics(this, StartCarPlayPreparedSecondLog(this)).also { it.start() }
        restartGeneration = ++generations
        displayDiagnosticAttempt++
        handshakeTimeline = HandshakeTimeline().also { handshakePanel?.timeline = it }
        val generationRelay = GenerationRelay(CarPlayHostSessionListener(this, restartGeneration))
        val started = CarPlayController(this, generationRelay, activeSink, mainDisplay.copy(viewAreas = fastViewAreaSizes))
        controller = started
        held = started to generationRelay
        storeBackgroundSession(started, activeSink, ReleaseSessionMediaControlsRef(this))
        started.start()
    }

    private fun newSink(video: AirPlayDisplayConfig): AndroidMediaSink {
        val cluster = advertisedClusterDisplay(this)
        return AndroidMediaSink(
            this,
            xingrui25Tuning = AirPlayPersistence.loadXingrui25Tuning(this),
            videoWidth = video.widthPixels,
            videoHeight = video.heightPixels,
            clusterVideoWidth = cluster?.widthPixels,
            clusterVideoHeight = cluster?.heightPixels,
            videoFps = AirPlayPersistence.loadFps(this),
            videoDisplayMode = AirPlayPersistence.loadClusterVideoMode(this),
            preferSoftwareVideoDecoder = AirPlayPersistence.loadPreferSoftwareVideoDecoder(this),
            videoDecoderOverrides = listOf("video/avc", "video/hevc").mapNotNull { mime ->
                AirPlayPersistence.loadVideoDecoderOverride(this, mime)?.let { mime to it }
            }.toMap(),
            advancedAudioChannelMapping = AirPlayPersistence.loadAdvancedAudioChannelMapping(this),
            flymeAutoHudAudioTuning = AirPlayPersistence.loadFlymeAutoHudAudioTuning(this),
            navigationAudioChannel = AirPlayPersistence.loadNavigationAudioChannel(this),
            customNavigationAudioUsage = AirPlayPersistence.loadNavigationAudioUsage(this),
            mediaAudioChannel = AirPlayPersistence.loadMediaAudioChannel(this),
            customMediaAudioUsage = AirPlayPersistence.loadMediaAudioUsage(this),
            phoneAudioChannel = AirPlayPersistence.loadPhoneAudioChannel(this),
            customPhoneAudioUsage = AirPlayPersistence.loadPhoneAudioUsage(this),
            microphoneGainPercent = AirPlayPersistence.loadMicrophoneGainPercent(this),
            microphoneAudioSource = AirPlayPersistence.loadMicrophoneAudioSource(this),
            microphoneCommunicationMode = AirPlayPersistence.loadMicrophoneCommunicationMode(this),
            callEchoCancellationEnabled = AirPlayPersistence.loadCallEchoCancellationEnabled(this),
            mediaBufferMillis = AirPlayPersistence.loadMediaBufferMillis(this),
            onAudioDiagnostic = StartCarPlayPreparedLog(this),
            duckMusicForPrompts = AirPlayPersistence.loadDuckMusicForPrompts(this),
        )
    }

    private fun attachSink(activeSink: AndroidMediaSink) {
        sink = activeSink
        activeSink.setScreenStreamActiveChangedListener { type, active ->
            runOnUiThread { if (active) activeScreenStreamTypes += type else activeScreenStreamTypes -= type }
        }
        currentSurface?.let(::attachSurface)
        clusterSurface?.let { activeSink.setSurface(VideoDisplayMode.CLUSTER, it) }
    }

    private fun storeBackgroundSession(owned: CarPlayController, ownedSink: AndroidMediaSink, release: () -> Unit) {
        val (videoWidth, videoHeight) = ownedSink.mainVideoCanvasSize()
        CarPlayBackgroundSession.store(
            owned, ownedSink, mainDisplay.widthPixels, mainDisplay.heightPixels, videoWidth, videoHeight, this,
            fastViewAreaSizes, fullscreenWindowSize, release,
        ) { done ->
            owned.close()
            ownedSink.close()
            CarPlayBackgroundSession.clear(owned)
            if (held?.first === owned) held = null
            done()
        }
    }

    /**
     * Takes over the session a former host left running; false when there is no live session to
     * take, and the caller stops what is stored and starts afresh.
     */
    private fun adoptBackgroundSession(): Boolean {
        if (!CarPlayBackgroundSession.hasReusableSession()) return false
        val snapshot = CarPlayBackgroundSession.snapshot() ?: return false
        val (adopted, adoptedRelay) = held?.takeIf { it.first === snapshot.controller } ?: return false
        val session = adoptedRelay.session ?: return false
        controller = adopted
        attachSink(snapshot.sink)
        fastViewAreaSizes = snapshot.fastViewAreaSizes
        fullscreenWindowSize = snapshot.fullscreenWindowSize
        restartGeneration = ++generations
        adoptedRelay.target = CarPlayHostSessionListener(this, restartGeneration)
        // A new owner: the former host's media controls are released.
        storeBackgroundSession(adopted, snapshot.sink, AdoptBackgroundSessionReleaseRef(this))
        ClusterProjectionHost.rebind(::onClusterSurface, ClusterSurfaceLogRef(this))
        AdoptBackgroundSessionLogRef(this)("接管后台 CarPlay 会话")
        activeAirPlaySession = session
        CarPlayBackgroundSession.mainFrame(session)?.let {
            frameView.setImageBitmap(it)
            frameView.isVisible = true
        }
        setConnectionStage("等待 CarPlay 主屏画面")
        startMediaGuard()
        syncSemanticKeyReceiver()
        syncAirPlayDarkMode()
        if (snapshot.sink.hasRenderedMainFrame()) presentMainFrame()
        return true
    }

    /** Restarts after the session was lost, waiting longer after each attempt that found none. */
    fun reconnectAfterLoss(reason: String) {
        val delay = RECONNECT_BASE_MILLIS shl reconnectAttempts.coerceAtMost(4)
        reconnectAttempts++
        queueReconnect(reason, null, ignoreMenu = false, delay)
    }

    private fun queueReconnect(description: String, condition: (() -> Boolean)?, ignoreMenu: Boolean, delayMillis: Long) {
        pendingReconnect?.let(mainHandler::removeCallbacks)
        val request = ReconnectAfterLossPending(description, condition, this, ignoreMenu, restartGeneration)
        pendingReconnect = request
        reconnectScheduled = true
        mainHandler.postDelayed(request, delayMillis)
    }

    /** A session lost soon after it came up at a raised resolution lowers the display scale one step. */
    fun backOffUnstableHighResolution(reason: String) {
        val scale = AirPlayPersistence.loadDisplayScalePercent(this)
        val since = SystemClock.elapsedRealtime() - highResolutionSessionActiveAtMillis
        if (scale <= CarPlayDisplayScale.DEFAULT_PERCENT || highResolutionSessionActiveAtMillis == 0L || since > UNSTABLE_SESSION_MILLIS) return
        highResolutionSessionActiveAtMillis = 0L
        val lower = CarPlayDisplayScale.presets.firstOrNull { it < scale } ?: CarPlayDisplayScale.DEFAULT_PERCENT
        AirPlayPersistence.saveDisplayScalePercent(this, lower)
        appendLog("$reason：高分辨率会话 ${since / 1000}s 内断开，显示缩放由 $scale% 降到 $lower%")
    }

    // ---- The main video ----

    fun attachSurface(surface: Surface) {
        val activeSink = sink ?: return
        if (!activeSink.ensureScreenSurface(VideoDisplayMode.MAIN, surface)) activeSink.onMainSurfaceUpdated(surface)
    }

    /** Redraws the main video once the screen is back in front, while the phone keeps sending it. */
    fun wakeMainVideoAfterForeground(reason: String) {
        val surface = currentSurface ?: return
        val activeSink = sink ?: return
        val session = activeAirPlaySession ?: return
        mainRenderBaseline = activeSink.mainRenderTick()
        mainHandler.post(ForegroundVideoWake(++foregroundVideoWakeGeneration, this, surface, activeSink, session, reason))
    }

    fun requestFreshForegroundMainFrame(sink: AndroidMediaSink, session: AirPlaySession, generation: Int, reason: String) {
        if (mainFrameConsumed || session !== activeAirPlaySession) return
        appendFileLog("TRACE 主屏唤醒 #$generation（$reason）：请求关键帧=${sink.requestKeyFrame(VideoDisplayMode.MAIN)}")
    }

    fun mainVideoQuiet(lastArrivalNs: Long): Boolean = System.nanoTime() - lastArrivalNs > MAIN_VIDEO_QUIET_NANOS

    fun resetMainFramePresentation() {
        mainFramePresented = false
        intro.update(ready = false, allowVideo = true, resumed = resumed)
    }

    private fun presentMainFrame() {
        if (mainFramePresented) return
        mainFramePresented = true
        mainStreamRecoveryGeneration = -1
        clearRetainedMainFrame()
        intro.update(ready = true, allowVideo = true, resumed = resumed)
        setConnectionStage("")
        appendLog("CarPlay 主屏画面已显示")
    }

    /** Drops the last frame of a former host, shown until the live video takes over. */
    fun clearRetainedMainFrame() {
        frameView.setImageDrawable(null)
        frameView.isVisible = false
    }

    /**
     * Shows the main screen once its first frame renders; without one within the startup time it
     * asks the phone for a key frame and then starts the next generation, unless the frame came.
     */
    fun startMainVideoStartupWatchdog(session: AirPlaySession, generation: Int) {
        val owner = controller ?: return
        val activeSink = sink ?: return
        val token = ++mainStreamRecoveryToken
        mainStreamRecoveryGeneration = generation
        val stillNeeded = MainStreamRecoveryStillNeeded(this, generation, token, session, owner, activeSink)
        val baseline = activeSink.mainRenderTick()
        val startedAt = SystemClock.elapsedRealtime()
        mainHandler.post(object : Runnable {
            override fun run() {
                if (!stillNeeded()) return
                if (activeSink.mainRenderTick() > baseline) return presentMainFrame()
                if (SystemClock.elapsedRealtime() - startedAt < MAIN_VIDEO_STARTUP_MILLIS) {
                    mainHandler.postDelayed(this, 250L)
                    return
                }
                appendLog("CarPlay 主屏 ${MAIN_VIDEO_STARTUP_MILLIS / 1000} 秒未出画面：请求关键帧，仍无画面则重新连接")
                activeSink.requestKeyFrame(VideoDisplayMode.MAIN)
                queueReconnect("主屏视频未启动", stillNeeded::invoke, ignoreMenu = true, MAIN_STREAM_RECOVERY_MILLIS)
            }
        })
    }

    fun unlockVideoViewSize() {
        videoView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    /**
     * Only a full-size window is recorded as the full-screen size. With fast view areas on, a
     * smaller window's size is learned, and the phone is asked for the view area that fits it.
     */
    fun refreshDisplaySizeAfterLayout() {
        videoView.post {
            val width = videoView.width
            val height = videoView.height
            if (width <= 0 || height <= 0) return@post
            val (fullWidth, fullHeight) = fullscreenWindowSize ?: (mainDisplay.widthPixels to mainDisplay.heightPixels)
            val smaller = FastViewAreaViewport.isSmallerWindow(width, height, fullWidth, fullHeight)
            if (!smaller) {
                fullscreenWindowSize = width to height
                CarPlayBackgroundSession.updateFullscreenWindowSize(this, width to height)
            }
            val canvas = sink?.mainVideoCanvasSize()
            if (canvas != null && AirPlayPersistence.loadFastViewAreas(this)) {
                val seen = if (!smaller) canvas else width * canvas.first / fullWidth to height * canvas.second / fullHeight
                val learned = AirPlayPersistence.loadLearnedFastViewAreaSizes(this)
                if (smaller && seen !in learned) AirPlayPersistence.saveLearnedFastViewAreaSizes(this, learned + seen)
                requestFastViewArea(seen)
            }
            updateFastViewAreaViewport()
        }
    }

    /** Asks the phone for the largest view area within [window], again while it is unconfirmed. */
    private fun requestFastViewArea(window: Pair<Int, Int>) {
        val session = activeAirPlaySession ?: return
        val index = fastViewAreaSizes.indices.filter { fastViewAreaSizes[it].first <= window.first && fastViewAreaSizes[it].second <= window.second }
            .maxByOrNull { fastViewAreaSizes[it].first * fastViewAreaSizes[it].second } ?: return
        if (index == (pendingViewAreaIndex ?: activeViewAreaIndex)) return
        pendingViewAreaIndex = index
        viewAreaRetryCount = 0
        val generation = ++viewAreaRequestGeneration
        mainHandler.post(object : Runnable {
            override fun run() {
                if (generation != viewAreaRequestGeneration || pendingViewAreaIndex != index || session !== activeAirPlaySession) return
                if (viewAreaRetryCount++ > VIEW_AREA_RETRIES) return
                val (areaWidth, areaHeight) = fastViewAreaSizes[index]
                appendLog("视图区域 #$index（${areaWidth}×$areaHeight）→ iPhone：${session.sendViewArea(index)}")
                mainHandler.postDelayed(this, VIEW_AREA_RETRY_MILLIS)
            }
        })
    }

    /** Shows only the active view area of the stream, fitted to the video view. */
    fun updateFastViewAreaViewport() {
        val activeSink = sink ?: return
        val (canvasWidth, canvasHeight) = activeSink.mainVideoCanvasSize()
        val area = activeDisplaySize?.takeIf { (width, height) ->
            width in 1..canvasWidth && height in 1..canvasHeight && (width != canvasWidth || height != canvasHeight)
        }
        fastViewAreaViewport = area?.takeIf { videoView.width > 0 && videoView.height > 0 }
            ?.let { FastViewAreaViewport.fit(videoView.width, videoView.height, canvasWidth, canvasHeight, it.first, it.second) }
        activeSink.setVideoViewArea(VideoDisplayMode.MAIN, area?.let { VideoViewArea(canvasWidth, canvasHeight, it.first, it.second, videoView.width, videoView.height) })
    }

    private fun sendTouch(view: View, event: MotionEvent): Boolean {
        val session = activeAirPlaySession ?: return false
        val (streamWidth, streamHeight) = activeDisplaySize ?: sink?.mainVideoCanvasSize() ?: return false
        // A touch in the view area lands on the phone's screen where the area sits.
        val viewport = fastViewAreaViewport
        fun onScreen(contacts: List<AirPlayContact>) =
            viewport?.let { area -> contacts.map { it.copy(x = it.x * area.touchScaleX, y = it.y * area.touchScaleY) } } ?: contacts
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            for (index in 0 until event.historySize) {
                touchQueue.enqueue(session, onScreen(CarPlayTouchMapper.contacts(event, view.width, view.height, streamWidth, streamHeight, index)))
            }
        }
        val contacts = onScreen(CarPlayTouchMapper.contacts(event, view.width, view.height, streamWidth, streamHeight))
        if (contacts.isNotEmpty()) touchQueue.enqueue(session, contacts)
        return true
    }

    // ---- Session media, keys and the phone's appearance ----

    fun startMediaGuard() {
        val guard = mediaGuard ?: CarPlayMediaGuard(
            this,
            onEvent = ::appendLog,
            navigationFocusActive = { sink?.isFlymeNavigationFocusActive() == true },
            flymeAudioSink = { sink },
        ).also {
            mediaGuard = it
            // The listener hears only changes: a call already in progress is handed to the new guard.
            if (CarPlayCallState.callPresent) it.onCallStarted()
        }
        guard.setExclusiveAudio(AirPlayPersistence.loadMediaExclusiveEnabled(this))
        CarPlayCallState.addListener(callStateChanged)
        guard.start(activeAirPlaySession, { activeAirPlaySession != null }, ::consumeMediaKey)
        mainHandler.removeCallbacks(mediaFocusCheck)
        mainHandler.postDelayed(mediaFocusCheck, MEDIA_FOCUS_CHECK_MILLIS)
    }

    fun releaseSessionMediaControls() {
        CarPlayCallState.removeListener(callStateChanged)
        mediaGuard?.stop()
        mediaGuard = null
        syncSemanticKeyReceiver()
        syncFlymeCallLink()
    }

    /** A car media key, as the media guard hands it on: true when it went to the phone. */
    private fun consumeMediaKey(keyCode: Int, source: String): Boolean {
        if (MediaKeyLearning.capture(keyCode)) return true
        val index = MediaKeys.hidIndexForKeyCode(keyCode, AirPlayPersistence.loadMediaKeyMapping(this)) ?: return false
        return sendMediaKey(index, source)
    }

    private fun sendMediaKey(index: Int, source: String): Boolean {
        val command = when (index) {
            MediaKeys.INDEX_PLAY -> Iap2MediaRemoteCommand.PLAY
            MediaKeys.INDEX_PAUSE -> Iap2MediaRemoteCommand.PAUSE
            MediaKeys.INDEX_NEXT -> Iap2MediaRemoteCommand.NEXT
            MediaKeys.INDEX_PREVIOUS -> Iap2MediaRemoteCommand.PREVIOUS
            MediaKeys.INDEX_PLAY_PAUSE ->
                if (CarPlayMediaSessionBridge.playbackStatus() == Iap2PlaybackStatus.PLAYING) Iap2MediaRemoteCommand.PAUSE
                else Iap2MediaRemoteCommand.PLAY
            else -> return false
        }
        appendLog("$source：${MediaKeys.labelForIndex(index)} → CarPlay")
        return CarPlayMediaSessionBridge.send(command)
    }

    /** A wheel key read from the system log, as its HID index. */
    fun onWheelLogKey(index: Int) {
        if (sendMediaKey(index, "日志方控") && (index == MediaKeys.INDEX_NEXT || index == MediaKeys.INDEX_PREVIOUS)) {
            mediaGuard?.reselectAfterWheelLogTrackKey()
        }
    }

    /** Wheel keys read from the system log go to CarPlay while a session runs and the log is the key source. */
    fun syncSemanticKeyReceiver() {
        val templates = AirPlayPersistence.loadWheelLogTemplates(this)
        if (activeAirPlaySession != null && templates.isNotEmpty() &&
            AirPlayPersistence.loadMediaKeySource(this) == MediaKeys.SOURCE_WHEEL_LOG
        ) {
            WheelLogMonitor.start(templates, WheelLogKeyMonitor(this), ::appendLog)
            wheelLogStarted = true
        } else if (wheelLogStarted) {
            WheelLogMonitor.stop()
            wheelLogStarted = false
        }
    }

    /**
     * The wheel's call keys are taken from the head unit only for a session that can answer them;
     * the session here carries no call control, so the link is only released with the session.
     */
    fun syncFlymeCallLink() {
        if (activeAirPlaySession == null) FlymeCallLinkBridge.stop(this)
        else FlymeCallLinkBridge.start(this, { activeAirPlaySession != null }, ::appendLog) { hangUp, source ->
            (controller?.sendCallAction(hangUp) == true).also { appendLog("方向盘电话键（$source）：${if (hangUp) "挂断" else "接听"}=$it") }
        }
    }

    fun syncAirPlayDarkMode() {
        val session = activeAirPlaySession ?: return
        val night = CarDayNight.read(this) == CarDayNight.NIGHT
        if (session.sendNightMode(night)) appendLog("日夜模式 → iPhone：${if (night) "夜间" else "白天"}（${CarDayNight.source(this)}）")
    }

    /** With CarPlay audio on Bluetooth, the phone is asked once a session to start playing there. */
    fun maybeLaunchBluetoothMusic() {
        val session = activeAirPlaySession ?: return
        if (!bluetoothAudioActive || !CarPlayBackgroundSession.claimBluetoothMusicBootstrap(session)) return
        appendLog("蓝牙音乐：请 iPhone 开始播放")
        CarPlayMediaSessionBridge.send(Iap2MediaRemoteCommand.PLAY)
    }

    /** The phone asked for the head unit's home: the screen steps back, the session runs on behind it. */
    fun endBootGuard() {
        if (userRequestedHome) moveTaskToBack(true)
    }

    /** Once a process: the boot job is the fallback while the host starts the saved hotspot itself. */
    private fun applyBootHotspot() {
        if (bootHotspotApplied) return
        bootHotspotApplied = true
        val wanted = BootHotspotJobService.isEnabled(this)
        BootHotspotJobService.schedule(this, hostWillApply = wanted)
        if (!wanted) return
        val app = applicationContext
        CarHotspotController.applyOnBoot(
            this,
            AirPlayPersistence.loadManualHotspotSsid(this),
            AirPlayPersistence.loadManualHotspotPassphrase(this),
            AirPlayPersistence.loadManualHotspotBand(this),
            AirPlayPersistence.loadManualHotspotSecurity(this),
            stillNeeded = { AirPlayPersistence.loadHotspotAutoStartOnBoot(app) },
            logger = ApplyBootHotspotLogRef(this),
        )
    }

    // ---- The instrument cluster ----

    fun openClusterProjection(reason: String) {
        clusterMapRequested = true
        controller?.takeIf { !it.isClusterMapRequested }?.setClusterMapRequested(true)
        val shown = ClusterProjectionHost.show(this, AirPlayPersistence.loadClusterDisplayId(this), ::onClusterSurface, OpenClusterProjectionShownLog(this))
        appendLog("仪表投屏（$reason）：窗口${if (shown) "已显示" else "未显示"}")
        if (!shown) return
        val app = applicationContext
        val log = OpenClusterProjectionShownNestedLog(this)
        clusterWorker.execute { ClusterDimController.open(app, log, allowBootstrap = true) }
    }

    private fun dismissClusterProjection(reason: String) {
        clusterMapRequested = false
        controller?.setClusterMapRequested(false)
        ClusterProjectionHost.dismiss()
        onClusterSurface(null)
        val app = applicationContext
        val log = DismissClusterLogFunction(this)::invoke
        clusterWorker.execute { ClusterDimController.close(app, log) }
        appendLog("仪表投屏已撤：$reason")
    }

    private fun onClusterSurface(surface: Surface?) {
        clusterSurface?.takeIf { it !== surface }?.let { sink?.clearSurface(VideoDisplayMode.CLUSTER, it) }
        clusterSurface = surface
        if (surface != null) sink?.setSurface(VideoDisplayMode.CLUSTER, surface)
    }

    /** Shows the cluster window again and asks for the cluster stream if it has not come. */
    fun scheduleClusterStreamRecovery(generation: Int, reason: String) {
        mainHandler.postDelayed({
            if (generation == restartGeneration && activeAirPlaySession != null) ensureClusterProjection(reason)
        }, CLUSTER_STREAM_RECOVERY_MILLIS)
    }

    private fun ensureClusterProjection(reason: String) {
        val activeSink = sink ?: return
        if (clusterMapRequested && !ClusterProjectionHost.isActive()) {
            ClusterProjectionHost.show(this, AirPlayPersistence.loadClusterDisplayId(this), ::onClusterSurface, EnsureClusterProjectionLog(this))
        }
        if (activeSink.lastClusterVideoFrameArrivalNs() == 0L) {
            appendLog("仪表视频（$reason）：尚未收到画面，请求关键帧=${activeSink.requestKeyFrame(VideoDisplayMode.CLUSTER)}")
        }
    }

    /** The session is gone: the cluster shows no session and the car gets its display back until the next one. */
    fun clearClusterAfterDisconnect(reason: String) {
        clusterSessionDisconnected = true
        ClusterProjectionHost.setSessionActive(false)
        cancelPendingRouteGuidanceEnd()
        iphoneNavigating = false
        clusterGuidanceStabilizer.reset()
        navigationDataSession = null
        if (clusterDisconnectDisplayReleased || !clusterMapRequested) return
        clusterDisconnectDisplayReleased = true
        appendLog("仪表：$reason，收回车厂显示源，重连后恢复")
        val app = applicationContext
        clusterWorker.execute { ClusterDimController.releaseDisplaySource(app, ::appendLog) }
    }

    fun scheduleRouteGuidanceEnd(detail: String) {
        cancelPendingRouteGuidanceEnd()
        val end = Runnable {
            pendingRouteGuidanceEnd = null
            appendLog("iPhone 导航结束确认：$detail")
            applyRouteGuidanceEnd()
        }
        pendingRouteGuidanceEnd = end
        mainHandler.postDelayed(end, ROUTE_GUIDANCE_END_DEBOUNCE_MILLIS)
    }

    /** True when an end was pending: guidance resumed within the debounce, after a reroute. */
    fun cancelPendingRouteGuidanceEnd(): Boolean {
        val pending = pendingRouteGuidanceEnd ?: return false
        mainHandler.removeCallbacks(pending)
        pendingRouteGuidanceEnd = null
        return true
    }

    fun applyRouteGuidanceEnd() {
        iphoneNavigating = false
        clusterGuidanceStabilizer.reset()
        lastClusterTurnId = 0
        lastClusterTurnLog = null
        lastClusterRoadName = null
        ClusterProjectionHost.setGuidanceInfo(null)
        ClusterDimController.setNavigationStatus(false, ::appendLog)
        if (clusterMapRequested) dismissClusterProjection("iPhone 导航结束")
    }

    /** Hands the car's own navigation interface the phone's guidance, once a session. */
    fun maybeStartVehicleNavigationData() {
        val session = activeAirPlaySession ?: return
        if (navigationDataSession === session) return
        navigationDataSession = session
        val app = applicationContext
        val projection = AirPlayPersistence.loadClusterEnabled(app)
        clusterWorker.execute {
            ClusterDimController.prepareNavigationOnly(app, ::appendLog, { activeAirPlaySession === session }, showIdleIcon = false, projectionEnabled = projection)
        }
    }

    fun startClusterLbsRefresh() {
        mainHandler.removeCallbacks(clusterLbsRefresh)
        mainHandler.postDelayed(clusterLbsRefresh, CLUSTER_LBS_REFRESH_MILLIS)
    }

    fun stopClusterLbsRefresh() = mainHandler.removeCallbacks(clusterLbsRefresh)

    fun refreshClusterLbsHook() = ClusterLbsHook.refresh(this)

    private fun stamp() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The controller's listener for one generation: it hands each event to the host holding the
     * generation now, so a host that adopts the session hears what the former host started.
     */
    private class GenerationRelay(@Volatile var target: AirPlaySessionListener) : AirPlaySessionListener {
        @Volatile var session: AirPlaySession? = null

        override fun onSessionActive(session: AirPlaySession) {
            this.session = session
            target.onSessionActive(session)
        }

        override fun onSessionEnded(session: AirPlaySession) {
            if (this.session === session) this.session = null
            target.onSessionEnded(session)
        }

        override fun onTransportError(message: String) {
            session = null
            target.onTransportError(message)
        }

        override fun onViewAreaSent(session: AirPlaySession, index: Int) = target.onViewAreaSent(session, index)
        override fun onKeepAlive(session: AirPlaySession, received: Long, gapMillis: Long) = target.onKeepAlive(session, received, gapMillis)
        override fun onHostUiRequested(session: AirPlaySession) = target.onHostUiRequested(session)
        override fun onDebugLog(message: String) = target.onDebugLog(message)
        override fun onRouteGuidance(active: Boolean, detail: String) = target.onRouteGuidance(active, detail)
        override fun onRouteGuidanceInfo(info: RouteGuidanceInfo) = target.onRouteGuidanceInfo(info)
    }

    companion object {
        private const val SCREEN_LOG_LINES = 12
        private const val FILE_LOG = "carplay.log"
        private const val RECONNECT_BASE_MILLIS = 1_000L
        private const val UNSTABLE_SESSION_MILLIS = 30_000L
        private const val MAIN_VIDEO_STARTUP_MILLIS = 8_000L
        private const val MAIN_STREAM_RECOVERY_MILLIS = 2_000L
        private const val MAIN_VIDEO_QUIET_NANOS = 3_000_000_000L
        private const val CLUSTER_STREAM_RECOVERY_MILLIS = 3_000L
        /** Within the bridge's 15 s projection lease (LbsProjectionLease). */
        private const val CLUSTER_LBS_REFRESH_MILLIS = 10_000L
        private const val MEDIA_FOCUS_CHECK_MILLIS = 1_000L
        private const val VIEW_AREA_RETRY_MILLIS = 1_000L
        private const val VIEW_AREA_RETRIES = 3
        private const val ROUTE_GUIDANCE_END_DEBOUNCE_MILLIS = 5_000L
        /** One writer for every host instance keeps file lines in order. */
        private val fileLogWriter = Executors.newSingleThreadExecutor()
        private val touchSender = Executors.newSingleThreadExecutor()
        /** The vendor cluster calls block, so they run off the main thread, one at a time. */
        private val clusterWorker = Executors.newSingleThreadExecutor()
        private var generations = 0
        private var bootHotspotApplied = false
        /** The controller a host stored in [CarPlayBackgroundSession], with its listener. */
        private var held: Pair<CarPlayController, GenerationRelay>? = null

        /** The phone asked for the head unit's home; cleared when the CarPlay screen is back. */
        @Volatile
        var userRequestedHome = false

        /** Whether the main-stream recovery armed with these values still applies to the host. */
        fun isMainStreamRecoveryStillNeeded(
            host: CarPlayHostActivity,
            generation: Int,
            recoveryToken: Int,
            session: AirPlaySession,
            controller: CarPlayController,
            sink: AndroidMediaSink,
        ): Boolean = !host.shuttingDown.get() && !host.mainFramePresented &&
            host.restartGeneration == generation && host.mainStreamRecoveryGeneration == generation &&
            host.mainStreamRecoveryToken == recoveryToken && host.activeAirPlaySession === session &&
            host.controller === controller && host.sink === sink
    }
}
