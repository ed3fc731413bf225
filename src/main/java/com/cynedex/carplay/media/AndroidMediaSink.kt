/*
 * Implements MediaSink by sending the phone's video NAL units to one VideoDecoder per destination
 * screen, audio packets to one AudioRenderer per (type, audio type) stream, and microphone
 * requests to MicrophoneUplink objects. Each video source type fans out to destinations through
 * videoDisplayMode. The cluster destination is held back, buffering frames from its latest key
 * frame, until the main screen renders its first frame, a 1.2 s wait runs out, or a remount hold
 * ends; cached codec config and key frames are replayed whenever a surface is rebound. Audio
 * stream keys drive music ducking and, when flymeAutoHudAudioTuning is set, Android audio focus
 * requests for call, navigation and media that carry generation numbers so stale focus callbacks
 * are ignored. previewLock guards video binding, audioStateLock the audio key sets,
 * screenStateLock the active-screen listener, the sink's own monitor focus and renderer
 * replacement, and close() tears everything down once.
 */
package com.cynedex.carplay.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.cynedex.carplay.airplay.AudioFormat
import com.cynedex.carplay.airplay.MediaSink
import com.cynedex.carplay.airplay.MicrophoneConfig
import com.cynedex.carplay.airplay.VideoCodec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Routes phone media (video, audio, microphone) to Android platform APIs.
 */
class AndroidMediaSink(
    private val context: Context,
    private val xingrui25Tuning: Boolean = false,
    surface: Surface? = null,
    private val videoWidth: Int = 1920,
    private val videoHeight: Int = 720,
    private val videoFps: Int = 60,
    private val clusterVideoWidth: Int? = null,
    private val clusterVideoHeight: Int? = null,
    private val clusterVideoFps: Int? = null,
    private val videoDisplayMode: VideoDisplayMode = VideoDisplayMode.NATIVE,
    private val preferSoftwareVideoDecoder: Boolean = false,
    private val videoDecoderOverrides: Map<String, String> = emptyMap(),
    private val advancedAudioChannelMapping: Boolean = false,
    private val flymeAutoHudAudioTuning: Boolean = false,
    private val navigationAudioChannel: NavigationAudioChannel = NavigationAudioChannel.NAVIGATION,
    private val customNavigationAudioUsage: Int = MediaAudioChannel.NO_CUSTOM_USAGE,
    private val mediaAudioChannel: MediaAudioChannel = MediaAudioChannel.MEDIA,
    private val customMediaAudioUsage: Int = MediaAudioChannel.NO_CUSTOM_USAGE,
    private val phoneAudioChannel: PhoneAudioChannel = PhoneAudioChannel.CALL,
    private val customPhoneAudioUsage: Int = MediaAudioChannel.NO_CUSTOM_USAGE,
    private val microphoneGainPercent: Int = MicrophoneGain.DEFAULT_PERCENT,
    private val microphoneAudioSource: Int = MicrophoneSource.AUTO,
    private val microphoneCommunicationMode: Boolean = true,
    private val callEchoCancellationEnabled: Boolean = true,
    onScreenStreamActiveChanged: ((type: Int, active: Boolean) -> Unit)? = null,
    private val mediaBufferMillis: Int = 300,
    private val onAudioDiagnostic: (String) -> Unit = {},
    private val duckMusicForPrompts: Boolean = true,
    private val mediaTap: MediaTap? = null,
    private val onClosed: () -> Unit = {},
) : MediaSink {
    // Set only after a transient call focus request is granted; while non-null, a second call
    // focus request is skipped.
    private var flymeCallFocus: AudioFocusRequest? = null
    private var flymeMediaFocus: AudioFocusRequest? = null
    // Incremented on every media focus request and every abandon; each focus listener captures the
    // value at request time, so callbacks from a replaced or abandoned request no longer match and
    // are dropped.
    private var flymeMediaFocusGeneration = 0L
    // True only while the current media request was granted and no LOSS or LOSS_TRANSIENT callback
    // has arrived since; holdsFlymeMediaFocus reports it.
    private var flymeMediaFocusHeld = false
    private var flymeNavigationFocus: AudioFocusRequest? = null
    private var flymeNavigationFocusGeneration = 0L
    // Flipped once by close(); focus requests, microphone starts, focus callbacks and delayed
    // video tasks check it and do nothing afterwards.
    private val closed = AtomicBoolean(false)
    // Serializes surface binding, decoder creation and configuration, key frame replay and the
    // cluster deferral buffers between video callbacks and UI surface calls.
    private val previewLock = Any()

    // The most recently constructed sink becomes the one live() returns; close() clears it only
    // while it still points at this instance.
    init {
        live = this
    }

    private val screenStateLock = Any()
    private val audioStateLock = Any()
    // Insertion-ordered, so a newly registered listener is told about active types in the order
    // they became active; guarded by screenStateLock.
    private val activeScreenTypes = linkedSetOf<Int>()
    // Fallback output for the main screen (110) when no valid surface is bound.
    private val defaultSurface: Surface? = surface
    @Volatile private var screenStreamActiveChanged: ((type: Int, active: Boolean) -> Unit)? =
        onScreenStreamActiveChanged
    // Surfaces are keyed by destination screen type, not by stream source type.
    private val surfaces = ConcurrentHashMap<Int, Surface>()
    private val videoDecoders = ConcurrentHashMap<Int, VideoDecoder>()
    // The view area is kept independently of the decoder's lifetime, so a decoder created later
    // inherits the area that was requested before it existed.
    private val videoViewAreas = ConcurrentHashMap<Int, VideoViewArea>()
    // One renderer per (type, audio type); audioRenderer() replaces it when a stream arrives with
    // a different format.
    private val audioRenderers = ConcurrentHashMap<AudioStreamKey, AudioRenderer>()
    // Pending delayed close task for a prompt renderer that stopped; removed and cancelled
    // whenever that stream restarts, gets a new renderer, or is stopped for good.
    private val promptIdleClose = ConcurrentHashMap<AudioStreamKey, Runnable>()
    private val promptCloseHandler = Handler(Looper.getMainLooper())
    // Idle window for prompt renderers: a stopped prompt renderer is closed only after this long
    // without received audio.
    private val PROMPT_IDLE_CLOSE_MILLIS = 2_000L
    private val surfaceHandler = Handler(Looper.getMainLooper())
    // Non-media streams that started while duckMusicForPrompts is on; shouldDuckMusic reads this
    // set together with navigationDuckedByPhone.
    private val duckingStreams = linkedSetOf<AudioStreamKey>()
    // Navigation streams tracked for the transient navigation focus; the request is made when the
    // set goes from empty to one entry and released when it empties again.
    private val flymeNavigationStreams = linkedSetOf<AudioStreamKey>()
    // Navigation ducking state reported by the phone; null until the phone reports it.
    @Volatile private var navigationDuckedByPhone: Boolean? = null
    // Running uplink per microphone type, stored with the config that started it so a stop for an
    // older config leaves a newer uplink alone.
    private val microphoneUplinks = ConcurrentHashMap<Int, ActiveMicrophone>()
    private val audioModeLogged = AtomicBoolean(false)
    // Keys of active call streams; while non-empty, navigation and media focus are neither
    // requested nor resumed.
    private val telephonyKeys = linkedSetOf<AudioStreamKey>()
    // Codec announced for a source type before its config; onVideoConfig falls back to H264 when
    // none arrived, and isRandomAccessFrame uses it to choose H.265 header parsing.
    private val pendingVideoCodec = ConcurrentHashMap<Int, VideoCodec>()
    // Copy of the latest codec config per source type, replayed to decoders that are created or
    // rebound after the stream started.
    private val lastVideoConfig = ConcurrentHashMap<Int, Pair<VideoCodec, ByteArray>>()
    private val disabledScreens = ConcurrentHashMap.newKeySet<Int>()
    // Latest random-access frame per source type; only filled for non-main types, because
    // onVideoFrame gives main frames no sequence number.
    private val lastScreenKeyFrame = ConcurrentHashMap<Int, ScreenKeyFrame>()
    // Per-type frame counter; a cached key frame counts as current only while its sequence still
    // equals this counter, and a discontinuity bumps it so no older key frame matches.
    private val screenFrameSequence = ConcurrentHashMap<Int, AtomicLong>()
    // Key frame replayed to a decoder between its arrival and its own submission in onVideoFrame;
    // onVideoFrame consumes the entry and skips submitting that same frame again.
    private val replayedScreenSequence = ConcurrentHashMap<Int, Pair<VideoDecoder, Long>>()
    // Last (decoder, sequence) pair whose key frame was submitted, so replayScreenKeyFrame never
    // feeds the same key frame to the same decoder twice.
    private val submittedScreenKeyFrameSequence = ConcurrentHashMap<Int, Pair<VideoDecoder, Long>>()
    // Time the gate first saw a destination while the main screen was not ready; the deferral
    // timeout is measured from here and reset only when the stream goes inactive.
    private val clusterStreamStartedNs = ConcurrentHashMap<Int, Long>()
    // Destinations whose decoder creation is currently held back; drained by
    // releaseDeferredScreens.
    private val clusterDeferred = ConcurrentHashMap.newKeySet<Int>()

    // 副屏（仪表 111）的解码器延后到主屏出过首帧之后（或等待超时）才创建/配置；
    // 延后期间缓存自最近关键帧起的帧，放行时一并送入解码器。
    private val deferredClusterFrames = mutableMapOf<Int, MutableList<ByteArray>>()
    // Running byte total of deferredClusterFrames, checked against CLUSTER_DEFERRED_MAX_BYTES.
    private val deferredClusterBytes = mutableMapOf<Int, Int>()
    // Deadline on the System.nanoTime clock; 0, or any time already passed, means no hold.
    private val clusterRemountHoldNs = AtomicLong(0)
    private val screenKeyFrameListeners = ConcurrentHashMap<Int, () -> Unit>()
    private val videoRecoveryHandlers = ConcurrentHashMap<Int, () -> Boolean>()
    private val videoDiagnosticHandlers = ConcurrentHashMap<Int, (String) -> Unit>()
    // 0 means no audio or video arrived since construction or close; mediaIdleMillis turns that
    // into -1.
    private val lastMediaArrivalNs = AtomicLong()
    private val lastMainVideoArrivalNs = AtomicLong()
    private val lastClusterVideoArrivalNs = AtomicLong()
    private val lastMainVisibleRenderNs = AtomicLong()
    private val lastClusterVisibleRenderNs = AtomicLong()
    // Counts frames rendered to the currently bound main surface; recoverMainVideoSurface compares
    // it with a caller's baseline.
    private val mainRenderTick = AtomicLong()
    private val flymeMediaKeys = linkedSetOf<AudioStreamKey>()
    // Toggled by setFlymeMediaFocusAllowed; while false, requestFlymeMediaFocus does nothing.
    private var flymeMediaFocusAllowed = true
    // Reset to true whenever a different main surface is bound, so a hidden state from an older
    // window does not carry over.
    @Volatile private var mainWindowVisible = true
    // Set once the main decoder reports its first rendered frame and cleared when the main stream
    // goes inactive; while true the cluster gate opens at once.
    @Volatile private var mainScreenReady = false

    override fun onIapMessage(message: ByteArray) = super.onIapMessage(message)

    // Scans Annex B start codes and tests each NAL header: H.264 takes the low five bits and looks
    // for type 5, H.265 takes bits 1..6 and looks for types 16..21. Example: 00 00 00 01 65 gives
    // 0x65 and 0x1f = 5, true; 00 00 01 26 01 under H.265 gives (0x26 ushr 1) and 0x3f = 19, true.
    private fun isRandomAccessFrame(type: Int, naluBytes: ByteArray): Boolean {
        val h265 = pendingVideoCodec[type] == VideoCodec.H265
        var offset = 0
        while (offset < naluBytes.size - 4) {
            val startCodeLength = when {
                naluBytes[offset] == 0.toByte() &&
                    naluBytes[offset + 1] == 0.toByte() &&
                    naluBytes[offset + 2] == 0.toByte() &&
                    naluBytes[offset + 3] == 1.toByte() -> 4
                naluBytes[offset] == 0.toByte() &&
                    naluBytes[offset + 1] == 0.toByte() &&
                    naluBytes[offset + 2] == 1.toByte() -> 3
                else -> {
                    offset += 1
                    continue
                }
            }
            // A start code with no header byte after it ends the scan as not random-access.
            val header = naluBytes.getOrNull(offset + startCodeLength)?.toInt() ?: return false
            val nalType = if (h265) (header ushr 1) and 0x3f else header and 0x1f
            if ((h265 && nalType in 16..21) || (!h265 && nalType == 5)) return true
            // Skips the start code and header byte, then resumes byte-by-byte search; NAL payloads
            // are not length-parsed, only searched for the next start code.
            offset += startCodeLength + 1
        }
        return false
    }

    // A null handler unregisters the type, so requestVideoKeyFrame then returns false for it.
    override fun onVideoRecoveryHandler(type: Int, requestKeyFrame: (() -> Boolean)?) {
        if (requestKeyFrame == null) videoRecoveryHandlers.remove(type)
        else videoRecoveryHandlers[type] = requestKeyFrame
    }

    // False when no handler is registered for the type or the handler itself reports failure.
    fun requestVideoKeyFrame(type: Int): Boolean = videoRecoveryHandlers[type]?.invoke() == true
    fun hasRenderedMainFrame(): Boolean = mainScreenReady
    fun mainRenderTick(): Long = mainRenderTick.get()
    // Forwarded only when the surface is the one currently bound to the main screen; updates for a
    // stale surface are ignored.
    fun onMainSurfaceUpdated(surface: Surface) {
        if (surfaces[VideoDisplayMode.MAIN] === surface) videoDecoders[VideoDisplayMode.MAIN]?.onWindowUpdated(surface)
    }

    /** Asks the main decoder to recover its window while no newer frame has been rendered. */
    fun recoverMainVideoSurface(surface: Surface, renderBaseline: Long = Long.MAX_VALUE) {
        if (surfaces[VideoDisplayMode.MAIN] !== surface) return
        // The predicate lets the decoder stop recovering once a newer frame renders; with baseline
        // 42, it holds until mainRenderTick reaches 43. The default Long.MAX_VALUE keeps it true.
        videoDecoders[VideoDisplayMode.MAIN]?.recoverWindow(surface) { mainRenderTick.get() <= renderBaseline }
    }

    // Returns a recovery object only when the main screen shows its own stream rather than another
    // source, and only for the surface currently bound; otherwise null.
    fun mainVideoOutputResetRecovery(surface: Surface): MainVideoOutputResetRecovery? {
        if (videoDisplayMode.sourceFor(VideoDisplayMode.MAIN) == VideoDisplayMode.MAIN && surfaces[VideoDisplayMode.MAIN] === surface) {
            return videoDecoders[VideoDisplayMode.MAIN]?.outputResetRecovery(surface)
        }
        return null
    }

    /** Canvas size of the stream shown on the main screen. */
    fun mainVideoCanvasSize(): Pair<Int, Int> =
        if (videoDisplayMode.sourceFor(VideoDisplayMode.MAIN) == VideoDisplayMode.CLUSTER) {
            (clusterVideoWidth ?: videoWidth) to (clusterVideoHeight ?: videoHeight)
        } else {
            videoWidth to videoHeight
        }
    // Also true for a cached key frame too old to be replayed; replayScreenKeyFrame applies the
    // age and sequence checks.
    fun hasCachedScreenKeyFrame(type: Int): Boolean = lastScreenKeyFrame.containsKey(type)

    // Same result as requestVideoKeyFrame.
    fun requestKeyFrame(type: Int): Boolean = requestVideoKeyFrame(type)

    // Per-destination arrival and render timestamps.
    fun lastMainVideoFrameArrivalNs(): Long = lastMainVideoArrivalNs.get()
    fun lastClusterVideoFrameArrivalNs(): Long = lastClusterVideoArrivalNs.get()
    fun lastMainVisibleFrameRenderedNs(): Long = lastMainVisibleRenderNs.get()

    override fun setVideoDiagnosticHandler(type: Int, handler: (String) -> Unit) {
        videoDiagnosticHandlers[type] = handler
    }

    /** 单行摘要：当前屏幕的 Surface/解码器绑定状态。 */
    fun screenBindingState(type: Int): String {
        // Builds one fixed-order diagnostic line from surface validity, decoder state, cached key
        // frame, disabled flag, main readiness and deferral for the type.
        val surface = surfaces[type]
        val decoder = videoDecoders[type]
        return "surface=" + when {
            surface == null -> "未绑定"
            !surface.isValid -> "已失效"
            else -> "有效"
        } + " decoder=" + when {
            decoder == null -> "无解码器"
            decoder.needsRandomAccess() -> "未起解(等关键帧)"
            else -> "已出帧"
        } + " idr=" + lastScreenKeyFrame.containsKey(type) +
            " 停用=" + disabledScreens.contains(type) +
            " 主屏首帧=" + mainScreenReady + " 延后=" + clusterDeferred.contains(type)
    }

    // Returns false without touching anything when the same valid surface is already bound;
    // otherwise rebinds through setSurface and returns true, even if the new surface is invalid.
    fun ensureScreenSurface(type: Int, surface: Surface): Boolean {
        if (surfaces[type] === surface && surface.isValid) return false
        setSurface(type, surface)
        return true
    }

    fun setVideoViewArea(type: Int, area: VideoViewArea?) {
        if (area == null) videoViewAreas.remove(type) else videoViewAreas[type] = area
        videoDecoders[type]?.setViewArea(area)
    }

    fun setSurface(type: Int, surface: Surface) {
        // Change is detected by reference against the previous value; the map write happens before
        // previewLock is taken, so readers may see the new surface before the decoder does.
        val changed = surfaces.put(type, surface) !== surface
        synchronized(previewLock) {
            if (type == VideoDisplayMode.MAIN && changed) {
                mainWindowVisible = true
            }
            val decoder = videoDecoders[type]
            if (decoder != null) {
                if (type == VideoDisplayMode.MAIN) decoder.setWindowVisible(mainWindowVisible)
                decoder.setSurface(surface)
                if (changed) {
                    // Only a decoder still waiting for a random-access frame gets config and key
                    // frame replay; a decoder that is mid-stream keeps decoding on the new
                    // surface.
                    if (decoder.needsRandomAccess()) {
                        replayCodecConfig(type, decoder)
                        // The main type never has a cached key frame, so replay is tried only for
                        // other screens; when it fails, the watchdog retries once after
                        // SCREEN_KEY_FRAME_WATCHDOG_MS.
                        if (type != VideoDisplayMode.MAIN && !replayScreenKeyFrame(type, decoder, "换绑后需要重新起解")) {
                            scheduleScreenKeyFrameWatchdog(type, decoder)
                        }
                    } else {
                        videoDiagnosticHandlers[type]?.invoke(
                            "Surface 换绑：解码器仍在连续解码，不重放缓存 IDR（避免参考帧断裂花屏）",
                        )
                        if (type != VideoDisplayMode.MAIN) scheduleScreenKeyFrameWatchdog(type, decoder)
                    }
                }
            } else if (!clusterGate(type)) {
                noteClusterDeferred(type)
            } else {
                // 首次绑定迟于流启动：用已缓存的视频配置立即建解码器。
                val codec = lastVideoConfig[type] ?: lastVideoConfig[videoDisplayMode.sourceFor(type)]
                if (codec != null) {
                    val newDecoder = videoDecoder(type)
                    newDecoder.configure(codec.first, codec.second)
                    if (type != VideoDisplayMode.MAIN && !replayScreenKeyFrame(type, newDecoder, "新建解码器")) scheduleScreenKeyFrameWatchdog(type, newDecoder)
                }
            }
        }
    }

    // Re-sends the cached codec config to a decoder that has not been configured yet.
    private fun replayCodecConfig(type: Int, decoder: VideoDecoder) {
        // Does nothing for a decoder that already has its codec; the destination's own config is
        // preferred over the source type's.
        if (!decoder.needsCodec()) return
        val config = lastVideoConfig[type] ?: lastVideoConfig[videoDisplayMode.sourceFor(type)] ?: return
        decoder.configure(config.first, config.second)
        videoDiagnosticHandlers[type]?.invoke(
            "Surface 换绑：解码器还没有起解码（缺 SPS/PPS），补发视频配置（${config.first.name} ${config.second.size}B）",
        )
    }

    // Replays only when the decoder waits for random access, the key frame is at most 600 ms old,
    // no frame followed it, it was not already submitted to this decoder, and the surface is
    // valid. Example: key frame sequence 7 arrived 300 ms ago but the counter is now 9, so nothing
    // is replayed and decoding waits for the next natural key frame.
    private fun replayScreenKeyFrame(type: Int, decoder: VideoDecoder, reason: String): Boolean {
        val keyFrame = lastScreenKeyFrame[type] ?: return false
        val ageMs = (System.nanoTime() - keyFrame.arrivedNs) / 1_000_000
        val notSkipped = screenFrameSequence[type]?.get() == keyFrame.sequence
        val alreadySubmitted =
            submittedScreenKeyFrameSequence[type] == (decoder to keyFrame.sequence)
        if (decoder.needsRandomAccess() && ageMs <= SCREEN_KEY_FRAME_FRESH_MS && notSkipped && !alreadySubmitted && surfaces[type]?.isValid == true) {
            val result = runCatching { decoder.submit(keyFrame.bytes) }
                .onFailure { Log.w(TAG, "screen $type IDR replay failed", it) }
            // On a failed submit neither map is updated, so a later attempt can still replay the
            // same frame.
            if (result.isFailure) return false
            // Recorded in both maps: one lets onVideoFrame skip the same frame, the other blocks a
            // second replay to this decoder.
            replayedScreenSequence[type] = decoder to keyFrame.sequence
            submittedScreenKeyFrameSequence[type] = decoder to keyFrame.sequence
            videoDiagnosticHandlers[type]?.invoke("重放最新 IDR（${reason}，${keyFrame.bytes.size}B，${ageMs}ms 前到达）")
            return true
        }
        videoDiagnosticHandlers[type]?.invoke(
            "缓存 IDR 不可用于起解（${reason}，${ageMs}ms，后续帧已跳过=${!notSkipped}，已送入=${alreadySubmitted}）；等 iPhone 下一个自然关键帧",
        )
        return false
    }

    // Single delayed retry on the main looper; it acts only if the sink is open, the decoder is
    // still the registered one for the type and still waits for random access, and it does not
    // reschedule itself.
    private fun scheduleScreenKeyFrameWatchdog(type: Int, decoder: VideoDecoder) {
        surfaceHandler.postDelayed({
            synchronized(previewLock) {
                if (!closed.get() && videoDecoders[type] === decoder && decoder.needsRandomAccess() && type != VideoDisplayMode.MAIN) {
                    replayScreenKeyFrame(type, decoder, "换绑后解码器仍在等随机访问帧")
                }
            }
        }, SCREEN_KEY_FRAME_WATCHDOG_MS)
    }

    // Ignored unless the surface is the bound main surface; the flag is also applied to decoders
    // created later through videoDecoder().
    fun setMainWindowVisible(surface: Surface, visible: Boolean) {
        synchronized(previewLock) {
            if (surfaces[VideoDisplayMode.MAIN] !== surface) return
            mainWindowVisible = visible
            videoDecoders[VideoDisplayMode.MAIN]?.setWindowVisible(visible)
        }
    }

    // Acts only when this exact surface is still bound, then detaches the decoder output with a
    // 900 ms wait. A main decoder that cannot detach is removed and closed, and no new main
    // decoder is created until a surface is bound again, because onVideoFrame skips main without a
    // surface or decoder.
    fun clearSurface(type: Int, surface: Surface) {
        synchronized(previewLock) {
            if (!surfaces.remove(type, surface)) return
            val decoder = videoDecoders[type] ?: return
            val cleared = decoder.setSurfaceAndAwait(null, timeoutMs = 900L)
            if (!cleared && type == VideoDisplayMode.MAIN) {
                // The main decoder could not release the surface in time; close it.
                videoDecoders.remove(type, decoder)
                decoder.closeAndAwait(timeoutMs = 900L)
            }
            videoDiagnosticHandlers[type]?.invoke(
                "窗口暂离：窗口已解绑=${cleared}，主屏使用后台消费/视频重建保护",
            )
        }
    }

    // ── 第二路（仪表）视频开关 ──
    fun setScreenEnabled(type: Int, enabled: Boolean) {
        synchronized(previewLock) {
            val wasDisabled = disabledScreens.contains(type)
            if (enabled) {
                disabledScreens.remove(type)
                if (wasDisabled) replayVideoConfig(type)
            } else if (disabledScreens.add(type)) {
                // Drop buffered frames and replay state of the disabled screen.
                deferredClusterFrames.remove(type)
                deferredClusterBytes.remove(type)
                replayedScreenSequence.remove(type)
                submittedScreenKeyFrameSequence.remove(type)
                videoDecoders[type]?.discontinuity("screen disabled")
            }
        }
    }

    // Uses only the source type's cached config and creates the decoder if needed; a closed
    // cluster gate leaves it to releaseDeferredScreens.
    private fun replayVideoConfig(destination: Int) {
        if (!clusterGate(destination)) return
        val config = lastVideoConfig[videoDisplayMode.sourceFor(destination)] ?: return
        val (codec, configData) = config
        videoDiagnosticHandlers[destination]?.invoke(
            "第二路重新启用，补发视频配置（${codec.name} ${configData.size}B）",
        )
        videoDecoder(destination).configure(codec, configData)
    }

    // Checked in order: main always passes, an active remount hold blocks, a ready main screen
    // allows. Otherwise the first call records a start time; example: first cluster frame at t = 0
    // is deferred, a call at t = 1.3 s passes even if the main screen never rendered.
    private fun clusterDecodeAllowed(destination: Int): Boolean {
        if (destination == VideoDisplayMode.MAIN) return true
        if (clusterRemountHoldNs.get() > System.nanoTime()) return false
        if (mainScreenReady) return true
        val t0 = clusterStreamStartedNs.computeIfAbsent(destination) { System.nanoTime() }
        return System.nanoTime() - t0 >= CLUSTER_DEFER_MAX_NS // 主屏 1.2s 没出帧：仪表照常上
    }

    fun setScreenKeyFrameListener(type: Int, listener: (() -> Unit)?) {
        if (listener == null) screenKeyFrameListeners.remove(type) else screenKeyFrameListeners[type] = listener
    }

    // A hold sets a deadline 4 s ahead and also expires on its own. Releasing it rebinds every
    // non-main decoder to its current surface, which may be null if it was cleared, and then
    // releases deferred screens.
    fun setClusterRemountHold(hold: Boolean) {
        clusterRemountHoldNs.set(if (hold) System.nanoTime() + CLUSTER_REMOUNT_HOLD_NS else 0L)
        if (hold) return
        synchronized(previewLock) {
            for (destination in videoDecoders.keys.filter { it != VideoDisplayMode.MAIN }) {
                videoDecoders[destination]?.setSurface(surfaces[destination])
            }
            if (clusterDeferred.isNotEmpty()) releaseDeferredScreens()
        }
    }

    // Set semantics report the deferral once per deferral period; the message depends on whether a
    // remount hold or the main-screen wait is the cause.
    private fun noteClusterDeferred(destination: Int) {
        if (clusterDeferred.add(destination)) {
            val what = if (clusterRemountHoldNs.get() > System.nanoTime()) "等仪表窗口重挂完成" else "等主屏首帧（最多 1s）"
            videoDiagnosticHandlers[destination]?.invoke("副屏解码延后：${what}，期间只攒 IDR 不建解码器")
        }
    }

    // Only the cluster destination buffers. A key frame starts a fresh list; a non-key frame with
    // no list is dropped because it could not be decoded alone. Reaching 90 frames or exceeding 6
    // MiB drops the whole group until the next key frame. Example: 89 frames of 5 MiB plus a 2 MiB
    // frame gives 7 MiB and discards the group.
    private fun bufferDeferredClusterFrame(type: Int, bytes: ByteArray, isKeyFrame: Boolean) {
        if (type != VideoDisplayMode.CLUSTER) return
        if (isKeyFrame) {
            deferredClusterFrames[type] = mutableListOf()
            deferredClusterBytes[type] = 0
        }
        val frames = deferredClusterFrames[type] ?: return
        val nextBytes = (deferredClusterBytes[type] ?: 0) + bytes.size
        if (frames.size >= CLUSTER_DEFERRED_MAX_FRAMES || nextBytes > CLUSTER_DEFERRED_MAX_BYTES) {
            deferredClusterFrames.remove(type)
            deferredClusterBytes.remove(type)
            videoDiagnosticHandlers[type]?.invoke("副屏延后帧超过安全上限，丢弃本段 GOP，等待新关键帧")
            return
        }
        // Copied because the caller's array is not kept by this method.
        frames.add(bytes.copyOf())
        deferredClusterBytes[type] = nextBytes
    }

    // Callers already inside previewLock can call this because Java monitors are reentrant. For
    // every deferred, enabled destination it configures the decoder, submits the buffered group,
    // or, with nothing buffered, tries a cached key frame replay.
    private fun releaseDeferredScreens() {
        val reason = if (mainScreenReady) "主屏已出首帧" else "等待超时兜底"
        if (clusterRemountHoldNs.get() > System.nanoTime()) return
        synchronized(previewLock) {
        for (destination in clusterDeferred.toList()) {
            if (disabledScreens.contains(destination)) continue
            val sourceType = videoDisplayMode.sourceFor(destination)
            val codec = lastVideoConfig[sourceType] ?: lastVideoConfig[destination]
            val hasCachedKeyFrame = lastScreenKeyFrame.containsKey(sourceType) || lastScreenKeyFrame.containsKey(destination)
            // Config failure is only logged; the following steps still run for this destination.
            if (codec != null && hasClusterOutputOrRunningDecoder(destination)) {
                runCatching { videoDecoder(destination).configure(codec.first, codec.second) }
                    .onFailure { Log.w(TAG, "screen $destination deferred config failed", it) }
            }
            val frames = deferredClusterFrames.remove(destination).orEmpty()
            deferredClusterBytes.remove(destination)
            if (codec != null && frames.isNotEmpty() && hasClusterOutputOrRunningDecoder(destination)) {
                val decoder = videoDecoder(destination)
                frames.forEach(decoder::submit)
                // Marks the source's cached key frame as submitted so replayScreenKeyFrame will
                // not feed it again to this decoder.
                lastScreenKeyFrame[sourceType]?.let { submittedScreenKeyFrameSequence[destination] = decoder to it.sequence }
            }
            val decoder = videoDecoders[destination]
            // Replay the cached IDR only when no buffered frames were submitted.
            val replayedCachedIdr = frames.isEmpty() && codec != null &&
                (decoder == null || decoder.needsRandomAccess()) &&
                hasClusterOutputOrRunningDecoder(destination) &&
                replayScreenKeyFrame(destination, videoDecoder(destination), reason)
            // 0 when the gate never recorded a start time for the destination.
            val waited = clusterStreamStartedNs[destination]?.let { (System.nanoTime() - it) / 1_000_000 } ?: 0L
            videoDiagnosticHandlers[destination]?.invoke(
                "副屏解码放行（${reason}，等待 ${waited}ms）config=${codec != null} " +
                    "idr=$hasCachedKeyFrame 连续缓存帧=${frames.size} " +
                    "补IDR=$replayedCachedIdr",
            )
        }
        // Disabled destinations leave the deferred set too; setScreenEnabled already dropped their
        // buffers.
        clusterDeferred.clear()
        }
    }

    /** 副屏解码门禁。返回 false = 先攒 IDR，不建解码器 */
    private fun clusterGate(destination: Int): Boolean = when {
        destination == VideoDisplayMode.MAIN -> true
        clusterDecodeAllowed(destination) -> {
            // Opening the gate for one destination also releases every other deferred destination.
            if (clusterDeferred.isNotEmpty()) releaseDeferredScreens()
            true
        }
        else -> { noteClusterDeferred(destination); false }
    }

    // Main and cluster always count as having an output; other destinations need a valid surface
    // or a decoder that already has its codec.
    private fun hasClusterOutputOrRunningDecoder(destination: Int): Boolean =
        destination == VideoDisplayMode.MAIN ||
            destination == VideoDisplayMode.CLUSTER ||
            surfaces[destination]?.isValid == true ||
            // Without a valid surface, an already configured decoder keeps the destination running.
            videoDecoders[destination]?.needsCodec() == false

    // Runs once per main stream; the flag is cleared only in onScreenStreamActive.
    private fun markMainScreenReady() {
        if (mainScreenReady) return
        mainScreenReady = true
        if (clusterDeferred.isNotEmpty()) releaseDeferredScreens()
    }

    fun isScreenEnabled(type: Int): Boolean = !disabledScreens.contains(type)

    /** Whether a CarPlay video stream of this type is active. */
    fun isScreenStreamActive(type: Int): Boolean =
        synchronized(screenStateLock) { type in activeScreenTypes }

    // The new listener is told about already active types while still under screenStateLock, so no
    // activation between registration and replay is missed or reported twice.
    fun setScreenStreamActiveChangedListener(listener: ((type: Int, active: Boolean) -> Unit)?) {
        synchronized(screenStateLock) {
            screenStreamActiveChanged = listener
            if (listener == null) return
            activeScreenTypes.forEach { listener(it, true) }
        }
    }

    /** Telemetry of the main decoder, or of any decoder when there is no main one. */
    fun videoTelemetry(): VideoTelemetry? =
        (videoDecoders[VideoDisplayMode.MAIN] ?: videoDecoders.values.firstOrNull())?.telemetry()

    /** Requested video width, height and frame rate. */
    fun videoRequest(): Triple<Int, Int, Int> = Triple(videoWidth, videoHeight, videoFps)

    // Stored until the next config for the type; a config without a prior codec is treated as
    // H264.
    override fun onVideoCodec(type: Int, codec: VideoCodec) {
        pendingVideoCodec[type] = codec
    }

    // Caches a copy before anything else, so destinations that get a surface or open their gate
    // later can be configured from it. Main is configured only with a surface or an existing
    // decoder, and while a tap forwards the video, only where a surface exists or a main decoder
    // already runs.
    override fun onVideoConfig(type: Int, codecData: ByteArray) {
        val codec = pendingVideoCodec[type] ?: VideoCodec.H264
        lastVideoConfig[type] = codec to codecData.copyOf()
        mediaTap?.onVideoConfig(type, codec, codecData.copyOf())
        synchronized(previewLock) {
            videoDisplayMode.destinationsFor(type)
                .asSequence()
                .filterNot { disabledScreens.contains(it) }
                .filter(::clusterGate)
                .filter(::hasClusterOutputOrRunningDecoder)
                .filter { destination ->
                    destination != VideoDisplayMode.MAIN || surfaces[destination] != null || videoDecoders[destination] != null
                }
                .filter { destination ->
                    // A forwarding tap consumes the stream; decode locally only where there is a
                    // surface or an existing main decoder.
                    mediaTap?.forwardsVideo(type) != true || surfaces[destination] != null ||
                        (destination == VideoDisplayMode.MAIN && videoDecoders[destination] != null)
                }
                .forEach { destination -> videoDecoder(destination).configure(codec, codecData) }
        }
    }

    // Dropping the cached key frame and bumping the counter stops any earlier key frame from being
    // replayed; every destination drops buffered frames and replay marks, and decoders restart at
    // the next key frame.
    override fun onVideoDiscontinuity(type: Int, reason: String) {
        synchronized(previewLock) {
            // Drop the cached key frame and reset the decoders; decoding resumes at the next key frame.
            lastScreenKeyFrame.remove(type)
            screenFrameSequence[type]?.incrementAndGet()
            videoDisplayMode.destinationsFor(type).forEach { destination ->
                deferredClusterFrames.remove(destination)
                deferredClusterBytes.remove(destination)
                replayedScreenSequence.remove(destination)
                submittedScreenKeyFrameSequence.remove(destination)
                videoDecoders[destination]?.discontinuity(reason)
            }
        }
    }

    // Records arrival times, numbers non-main frames and caches their key frames, forwards to the
    // tap, then, under previewLock, submits to every enabled destination whose gate is open and
    // that has an output.
    override fun onVideoFrame(type: Int, naluBytes: ByteArray) {
        lastMediaArrivalNs.set(System.nanoTime())
        if (type == VideoDisplayMode.MAIN) lastMainVideoArrivalNs.set(System.nanoTime())
        if (type == VideoDisplayMode.CLUSTER) lastClusterVideoArrivalNs.set(System.nanoTime())
        // Main frames get no sequence, so they are never cached as key frames and never considered
        // for replay.
        val sequence = if (type != VideoDisplayMode.MAIN) {
            screenFrameSequence.computeIfAbsent(type) { AtomicLong() }.incrementAndGet()
        } else {
            null
        }
        val isKeyFrame = sequence != null && isRandomAccessFrame(type, naluBytes)
        if (sequence != null && isKeyFrame) {
            lastScreenKeyFrame[type] = ScreenKeyFrame(naluBytes.copyOf(), System.nanoTime(), sequence)
            // Listener runs on the calling thread before the frame is submitted to any decoder.
            screenKeyFrameListeners[type]?.invoke()
        }
        // The tap receives a length-prefixed copy stamped in microseconds; a conversion that
        // yields nothing is not forwarded.
        mediaTap?.takeIf { it.forwardsVideo(type) }?.let { tap ->
            MediaCodecSupport.toLengthPrefixed(naluBytes).takeIf { it.isNotEmpty() }?.let { frame ->
                tap.onVideoFrame(type, frame, System.nanoTime() / 1_000L)
            }
        }
        synchronized(previewLock) {
            videoDisplayMode.destinationsFor(type).forEach { destination ->
                if (destination !in disabledScreens) {
                    // With the gate closed, only the cluster buffers frames; other deferred
                    // destinations drop them and rely on replay when released.
                    if (!clusterGate(destination)) {
                        if (destination == VideoDisplayMode.CLUSTER) {
                            // When the main stream feeds the cluster, isKeyFrame is false because
                            // main frames have no sequence, so the frame is checked again here.
                            bufferDeferredClusterFrame(destination, naluBytes, isKeyFrame || (type == VideoDisplayMode.MAIN && isRandomAccessFrame(type, naluBytes)))
                        }
                        return@forEach
                    }
                    if (!hasClusterOutputOrRunningDecoder(destination)) return@forEach
                    if (destination == VideoDisplayMode.MAIN && surfaces[destination] == null && videoDecoders[destination] == null) return@forEach
                    if (mediaTap?.forwardsVideo(type) == true && surfaces[destination] == null &&
                        !(destination == VideoDisplayMode.MAIN && videoDecoders[destination] != null)
                    ) return@forEach
                    // Creates the decoder if needed; its codec comes from onVideoConfig or a
                    // replay, not from this call.
                    val decoder = videoDecoder(destination)
                    // Skip the frame that was already submitted as a replayed key frame.
                    val replayed = replayedScreenSequence.remove(destination)
                    // The same decoder already got this frame as a replayed key frame; the map
                    // entry is removed on every frame, so it matches at most once.
                    if (sequence != null && replayed?.first === decoder && replayed.second == sequence) {
                        return@forEach
                    }
                    decoder.submit(naluBytes)
                    if (isKeyFrame && sequence != null) submittedScreenKeyFrameSequence[destination] = decoder to sequence
                }
            }
        }
    }

    // Milliseconds since the last audio or video arrival, or -1 when none arrived since
    // construction or close.
    fun mediaIdleMillis(): Long {
        val arrived = lastMediaArrivalNs.get()
        return if (arrived == 0L) -1L else (System.nanoTime() - arrived) / 1_000_000L
    }

    // Going inactive clears key frame caches, handlers and codec, closes every destination decoder
    // with a 900 ms wait each, and resets main readiness so the cluster is deferred again on the
    // next main stream. The tap and listener are told in both directions.
    override fun onScreenStreamActive(type: Int, active: Boolean) {
        if (!active) {
            lastScreenKeyFrame.remove(type)
            screenFrameSequence.remove(type)
            videoDisplayMode.destinationsFor(type).forEach { replayedScreenSequence.remove(it) }
            videoDisplayMode.destinationsFor(type).forEach { submittedScreenKeyFrameSequence.remove(it) }
            videoRecoveryHandlers.remove(type)
            videoDiagnosticHandlers.remove(type)
            videoDisplayMode.destinationsFor(type).forEach { destination ->
                videoDecoders.remove(destination)?.closeAndAwait(timeoutMs = 900L)
            }
            pendingVideoCodec.remove(type)
            if (type == VideoDisplayMode.MAIN) mainScreenReady = false
            if (type == VideoDisplayMode.CLUSTER) lastClusterVideoArrivalNs.set(0L)
            // 按目的地清理副屏延后状态。
            videoDisplayMode.destinationsFor(type).forEach { destination ->
                clusterStreamStartedNs.remove(destination)
                clusterDeferred.remove(destination)
                synchronized(previewLock) {
                    deferredClusterFrames.remove(destination)
                    deferredClusterBytes.remove(destination)
                }
            }
        }
        mediaTap?.onVideoActive(type, active)
        synchronized(screenStateLock) {
            if (active) activeScreenTypes += type else activeScreenTypes -= type
            screenStreamActiveChanged?.invoke(type, active)
        }
    }

    // Call streams are recorded before the navigation and media checks, so a non-empty
    // telephonyKeys blocks navigation focus for any stream starting afterwards. Ducking is applied
    // once more after the renderer exists, so the new renderer's own state is covered.
    override fun onAudioStarted(type: Int, format: AudioFormat, firstSample: Int) {
        if (audioModeLogged.compareAndSet(false, true)) {
            onAudioDiagnostic(
                "Audio: 系统音频模式=${MicrophoneAudioMode.modeLabel(MicrophoneAudioMode.mode(context))}",
            )
        }
        val callStream = AudioChannelMapper.isTelephony(format.audioType)
        // A call can start while navigation audio is playing; give up the navigation focus first.
        if (callStream) suspendFlymeNavigationFocusForCall()
        if (callStream) synchronized(audioStateLock) { telephonyKeys += AudioStreamKey(type, format.audioType) }
        if (callStream) CallAudioController.onTelephonyStarted(context, onAudioDiagnostic)
        if (callStream) requestFlymeCallFocus()
        val key = AudioStreamKey(type, format.audioType)
        // Passes the new format's continuation flag explicitly; the default would read it from an
        // existing renderer that may belong to an older format.
        val channel = channelFor(type, format.audioType, format.mediaContinuation)
        if (flymeAutoHudAudioTuning && channel == AudioChannel.NAVIGATION &&
            ((CarPlayCallState.callStatus ?: 0) < 3) &&
            synchronized(audioStateLock) { telephonyKeys.isEmpty() }
        ) {
            val first = synchronized(audioStateLock) {
                // True only when this key was newly added and is the sole entry, so focus is
                // requested only on the transition from no navigation streams to one.
                flymeNavigationStreams.add(key) && flymeNavigationStreams.size == 1
            }
            if (first) requestFlymeNavigationFocus()
        }
        if (flymeAutoHudAudioTuning && channel == AudioChannel.MEDIA &&
            ((CarPlayCallState.callStatus ?: 0) < 3)
        ) {
            val first = synchronized(audioStateLock) {
                // Same empty-to-one rule as navigation: only the first media stream requests
                // focus.
                flymeMediaKeys.add(key) && flymeMediaKeys.size == 1
            }
            if (first) requestFlymeMediaFocus()
        }
        // With duckMusicForPrompts on, every non-media channel counts as a prompt, calls included.
        val ducksMusic = duckMusicForPrompts && channel != AudioChannel.MEDIA
        if (ducksMusic) {
            synchronized(audioStateLock) { duckingStreams += key }
            onAudioDiagnostic(
                "Audio: prompt started type=$type audioType=${format.audioType}",
            )
        }
        val renderer = audioRenderer(key, format)
        renderer.beginStream()
        renderer.start()
        if (ducksMusic) {
            // Non-media streams duck only the music renderers.
            applyMusicDucking()
        }
    }

    // audioRenderer creates a renderer, or replaces one whose format differs, so packets also play
    // for a stream whose start was not seen; that renderer is never started here.
    override fun onAudioRtp(type: Int, format: AudioFormat, rtp: ByteArray, sample: Int) {
        lastMediaArrivalNs.set(System.nanoTime())
        audioRenderer(AudioStreamKey(type, format.audioType), format).submit(rtp, sample)
    }

    // Repeated identical reports are ignored. With flymeAutoHudAudioTuning, true requests
    // navigation focus and anything else releases it and resumes media focus; otherwise renderer
    // ducking is recomputed.
    @Synchronized
    override fun onNavigationDucking(ducked: Boolean?) {
        if (closed.get() || navigationDuckedByPhone == ducked) return
        navigationDuckedByPhone = ducked
        onAudioDiagnostic("Audio: iPhone navigation duck=$ducked flyme=$flymeAutoHudAudioTuning")
        if (flymeAutoHudAudioTuning) {
            if (ducked == true) requestFlymeNavigationFocus()
            else releaseFlymeNavigationFocusAndResumeMedia()
        } else {
            applyMusicDucking()
        }
    }

    // Whether the Flyme navigation transient focus request is currently held.
    @Synchronized
    fun isFlymeNavigationFocusActive(): Boolean = flymeNavigationFocus != null

    // True when Flyme audio focus handling is enabled.
    val usesFlymeAudioFocus: Boolean get() = flymeAutoHudAudioTuning

    // Whether the Flyme media focus request is currently granted.
    @Synchronized
    fun holdsFlymeMediaFocus(): Boolean = flymeMediaFocusHeld

    // Requests the Flyme media focus for the media streams that are playing.
    fun requestFlymeMediaPlaybackFocus() = requestFlymeMediaFocus()

    // A null audioType stops every stream of the type. Renderers are collected under
    // audioStateLock and closed after it is released; focus, tap and ducking updates follow, and
    // call cleanup runs last.
    override fun onAudioStopped(type: Int, audioType: String?) {
        val idleRenderers = mutableListOf<AudioRenderer>()
        var callEnded = false
        var navigationEnded = false
        var mediaEnded = false
        synchronized(audioStateLock) {
            val keys = audioRenderers.keys.filter { it.type == type && (audioType == null || it.audioType == audioType) }
            keys.forEach { key ->
                if (duckingStreams.remove(key)) {
                    onAudioDiagnostic("Audio: prompt ended type=$type audioType=${key.audioType}")
                }
                if (telephonyKeys.remove(key)) {
                    onAudioDiagnostic("Audio: call audio ended type=$type audioType=${key.audioType}")
                    callEnded = true
                }
                if (flymeNavigationStreams.remove(key)) navigationEnded = true
                if (flymeMediaKeys.remove(key)) mediaEnded = true
                val renderer = audioRenderers[key]
                // Both conditions are required: a non-media channel, and either type 101 or an
                // audio type of navigation or alert compared case-insensitively. Such renderers
                // survive the stop and close only after the idle window.
                val promptLike = isPromptStream(type, key.audioType) && (
                    type == 101 || key.audioType.equals("navigation", ignoreCase = true) ||
                        key.audioType.equals("alert", ignoreCase = true)
                    )
                if (renderer != null && promptLike && type != 0) {
                    schedulePromptIdleClose(key, renderer)
                    return@forEach
                }
                promptIdleClose.remove(key)?.let(promptCloseHandler::removeCallbacks)
                audioRenderers.remove(key)?.let(idleRenderers::add)
            }
            // A stop without an audio type ends every stream of this type, including ones without a renderer.
            if (audioType == null) {
                // Also clears keys of streams that never got a renderer, which the loop above does
                // not see.
                callEnded = telephonyKeys.removeAll { it.type == type } || callEnded
                navigationEnded = flymeNavigationStreams.removeAll { it.type == type } || navigationEnded
                mediaEnded = flymeMediaKeys.removeAll { it.type == type } || mediaEnded
            }
        }
        idleRenderers.forEach(AudioRenderer::close)
        if (mediaEnded) finishFlymeMediaFocus()
        if (navigationEnded) finishFlymeNavigationFocus()
        mediaTap?.onAudioStopped(type)
        // Recomputed after the keys were removed, so music is restored when the last prompt ends.
        applyMusicDucking()
        if (callEnded) {
            abandonFlymeCallFocus()
            // Media streams still playing after the call get their focus back.
            if (flymeAutoHudAudioTuning && synchronized(audioStateLock) { flymeMediaKeys.isNotEmpty() }) {
                requestFlymeMediaFocus()
            }
            CallAudioController.onTelephonyStopped(context, onAudioDiagnostic)
        }
    }

    // Replaces any pending task for the key. The lateinit self-reference lets the task check that
    // it is still the registered one, so a cancelled or replaced task does nothing. Audio within
    // the last 2 s reschedules it; otherwise the renderer is removed and closed only if it is
    // still the mapped instance.
    private fun schedulePromptIdleClose(key: AudioStreamKey, renderer: AudioRenderer) {
        promptIdleClose.remove(key)?.let(promptCloseHandler::removeCallbacks)
        lateinit var task: Runnable
        task = Runnable {
            synchronized(this) {
                if (!promptIdleClose.remove(key, task)) return@Runnable
                if (renderer.receivedRecently(System.nanoTime(), TimeUnit.MILLISECONDS.toNanos(PROMPT_IDLE_CLOSE_MILLIS))) {
                    schedulePromptIdleClose(key, renderer)
                } else if (audioRenderers.remove(key, renderer)) {
                    renderer.close()
                    onAudioDiagnostic(
                        "Audio: prompt renderer recycled stream=${key.type} " +
                            "audioType=${key.audioType} idleMs=$PROMPT_IDLE_CLOSE_MILLIS",
                    )
                }
            }
        }
        promptIdleClose[key] = task
        promptCloseHandler.postDelayed(task, PROMPT_IDLE_CLOSE_MILLIS)
    }

    /** Flyme: hold transient focus while call audio plays. */
    @Synchronized
    private fun requestFlymeCallFocus() {
        if (!flymeAutoHudAudioTuning || flymeCallFocus != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        // A custom usage of 0 or more overrides the phone channel's usage.
        val usage = customPhoneAudioUsage.takeIf { it >= 0 } ?: phoneAudioChannel.usage
        val attrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener { })
            .build()
        val result = runCatching { manager.requestAudioFocus(request) }.getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        onAudioDiagnostic("Audio: 通话焦点（官方 GAIN_TRANSIENT）usage=$usage result=$result")
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) flymeCallFocus = request
    }

    @Synchronized
    private fun abandonFlymeCallFocus() {
        val request = flymeCallFocus ?: return
        flymeCallFocus = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        runCatching { manager.abandonAudioFocusRequest(request) }.onFailure {
            Log.w(TAG, "abandon call focus failed", it)
        }
    }

    /** Flyme: transient may-duck focus while navigation audio plays. */
    @Synchronized
    private fun requestFlymeNavigationFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || closed.get() || navigationDuckedByPhone == false ||
            ((CarPlayCallState.callStatus ?: 0) >= 3)
        ) {
            return
        }
        val stillNeeded = synchronized(audioStateLock) {
            flymeNavigationStreams.isNotEmpty() && telephonyKeys.isEmpty()
        }
        if (!stillNeeded) return
        if (flymeNavigationFocus != null) return
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        val generation = ++flymeNavigationFocusGeneration
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            // Callbacks of a replaced request are ignored by their generation.
            .setOnAudioFocusChangeListener({ focusChange ->
                onFlymeFocusChanged(
                    navigation = true,
                    generation = generation,
                    change = focusChange,
                )
            }, promptCloseHandler)
            .build()
        // Stored before the request, so a failed result can be checked against this same instance
        // and released; the abandon bumps the generation so the listener of this request is
        // ignored from then on.
        flymeNavigationFocus = request
        val result = runCatching { manager.requestAudioFocus(request) }
            .getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        onAudioDiagnostic("Audio: 导航播报焦点（官方 MAY_DUCK）result=$result")
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED && flymeNavigationFocus === request) {
            abandonFlymeNavigationFocus()
        }
    }

    @Synchronized
    fun setFlymeMediaFocusAllowed(allowed: Boolean) {
        if (!flymeAutoHudAudioTuning || flymeMediaFocusAllowed == allowed) return
        flymeMediaFocusAllowed = allowed
        when {
            !allowed -> abandonFlymeMediaFocus()
            closed.get() -> Unit
            (CarPlayCallState.callStatus ?: 0) >= 3 -> Unit
            synchronized(audioStateLock) { flymeMediaKeys.isNotEmpty() } -> requestFlymeMediaFocus()
        }
    }

    /** Requests Flyme media focus while a media stream plays and no call or navigation focus is active. */
    @Synchronized
    private fun requestFlymeMediaFocus() {
        if (!flymeAutoHudAudioTuning || !flymeMediaFocusAllowed || closed.get() ||
            ((CarPlayCallState.callStatus ?: 0) >= 3) || flymeMediaFocus != null ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        ) {
            return
        }
        val stillWanted = synchronized(audioStateLock) {
            flymeMediaKeys.isNotEmpty() && telephonyKeys.isEmpty()
        }
        // Held navigation focus blocks media focus; releaseFlymeNavigationFocusAndResumeMedia
        // retries afterwards.
        if (!stillWanted || flymeNavigationFocus != null) return
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        val generation = ++flymeMediaFocusGeneration
        val usage = customMediaAudioUsage.takeIf { it >= 0 } ?: mediaAudioChannel.usage
        // A custom usage also determines the content type; otherwise both come from the configured
        // media channel.
        val contentType = customMediaAudioUsage.takeIf { it >= 0 }?.let { MediaAudioChannel.contentTypeForUsage(it) } ?: mediaAudioChannel.contentType
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build())
            .setOnAudioFocusChangeListener({ focusChange ->
                onFlymeFocusChanged(navigation = false, generation = generation, change = focusChange)
            }, promptCloseHandler)
            .build()
        flymeMediaFocus = request
        val result = runCatching { manager.requestAudioFocus(request) }.getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        onAudioDiagnostic("Audio: 媒体焦点（官方 GAIN）usage=$usage result=$result")
        // Applied only if no abandon or newer request replaced the field during the call; a denied
        // request is abandoned at once.
        if (flymeMediaFocus === request) {
            flymeMediaFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (!flymeMediaFocusHeld) abandonFlymeMediaFocus()
        }
    }

    @Synchronized
    private fun onFlymeFocusChanged(navigation: Boolean, generation: Long, change: Int) {
        if (closed.get()) return
        if (navigation) {
            if (generation != flymeNavigationFocusGeneration || flymeNavigationFocus == null) return
        } else if (generation != flymeMediaFocusGeneration || flymeMediaFocus == null) {
            return
        } else {
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> flymeMediaFocusHeld = false
                AudioManager.AUDIOFOCUS_GAIN -> flymeMediaFocusHeld = true
            }
        }
        onAudioDiagnostic("Audio: Flyme ${if (navigation) "navigation" else "media"} focus change=$change")
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            if (navigation) abandonFlymeNavigationFocus() else abandonFlymeMediaFocus()
        }
    }

    @Synchronized
    private fun abandonFlymeMediaFocus() {
        flymeMediaFocusHeld = false
        flymeMediaFocusGeneration++
        val request = flymeMediaFocus ?: return
        flymeMediaFocus = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        runCatching { manager.abandonAudioFocusRequest(request) }.onFailure {
            Log.w(TAG, "abandon media focus failed", it)
        }
    }

    @Synchronized
    private fun finishFlymeMediaFocus() {
        if (synchronized(audioStateLock) { flymeMediaKeys.isEmpty() }) abandonFlymeMediaFocus()
    }

    /** Drops the tracked navigation streams and releases their transient focus when a call starts. */
    @Synchronized
    fun suspendFlymeNavigationFocusForCall() {
        if (!flymeAutoHudAudioTuning) return
        synchronized(audioStateLock) { flymeNavigationStreams.clear() }
        abandonFlymeNavigationFocus()
    }

    @Synchronized
    private fun abandonFlymeNavigationFocus() {
        // The bump comes before the null check, so pending callbacks are invalidated even when
        // nothing is held.
        flymeNavigationFocusGeneration++
        val request = flymeNavigationFocus ?: return
        flymeNavigationFocus = null
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        runCatching { manager.abandonAudioFocusRequest(request) }
        onAudioDiagnostic("Audio: Flyme navigation transient focus released")
    }

    @Synchronized
    private fun finishFlymeNavigationFocus() {
        // Focus stays while other navigation streams remain tracked.
        if (!synchronized(audioStateLock) { flymeNavigationStreams.isEmpty() }) return
        releaseFlymeNavigationFocusAndResumeMedia()
    }

    // Both callers hold the sink's monitor. After the release, media focus is retried only when
    // none is held, no call status of 3 or more is set, media streams are tracked and no call
    // stream is active.
    private fun releaseFlymeNavigationFocusAndResumeMedia() {
        abandonFlymeNavigationFocus()
        if (flymeMediaFocus == null && (CarPlayCallState.callStatus ?: 0) < 3 &&
            synchronized(audioStateLock) { flymeMediaKeys.isNotEmpty() && telephonyKeys.isEmpty() }
        ) {
            onAudioDiagnostic("Audio: 导航焦点已释放，重试仍在播放的媒体焦点")
            requestFlymeMediaFocus()
        }
    }

    // Example with the phone reporting false and only a navigation stream active: no ducking. Add
    // a prompt whose channel is not NAVIGATION and music ducks. Before any report, any prompt
    // ducks.
    private fun shouldDuckMusic(): Boolean =
        // With Flyme tuning, audio focus does the ducking instead.
        if (!duckMusicForPrompts || flymeAutoHudAudioTuning) {
            false
        } else {
            val duckedByPhone = navigationDuckedByPhone
            // Duck while the phone reports navigation ducking. Otherwise duck for any active prompt
            // stream, except navigation streams once the phone has reported its ducking state.
            duckedByPhone == true || synchronized(audioStateLock) {
                duckingStreams.any { key ->
                    duckedByPhone == null ||
                        channelFor(key.type, key.audioType) != AudioChannel.NAVIGATION
                }
            }
        }

    @Synchronized
    private fun applyMusicDucking() {
        val duck = shouldDuckMusic()
        audioRenderers.forEach { (key, renderer) ->
            if (isMusicAudioType(key.type, key.audioType)) renderer.setDucked(duck)
        }
    }

    /**
     * Replaces every active renderer with a freshly configured one and returns how many were replaced.
     */
    @Synchronized
    fun restartAudioOutput(): Int {
        // Snapshot of the map, so renderers can be replaced while it is walked.
        val active = audioRenderers.entries.toList()
        if (active.isEmpty()) return 0
        val duck = shouldDuckMusic()
        // Each old renderer is closed before its replacement with the same key and format is
        // built; music replacements get the current duck state before starting.
        active.forEach { (key, oldRenderer) ->
            val format = oldRenderer.format
            oldRenderer.close()
            audioRenderers[key] = AudioRenderer(
                sourceType = key.type,
                format = format,
                advancedChannelMapping = advancedAudioChannelMapping,
                navigationAudioChannel = navigationAudioChannel,
                mediaAudioChannel = mediaAudioChannel,
                bufferMillis = mediaBufferMillis,
                xingrui25Tuning = xingrui25Tuning,
                flymeAutoHudAudioTuning = flymeAutoHudAudioTuning,
                onDiagnostic = onAudioDiagnostic,
                customNavigationAudioUsage = customNavigationAudioUsage,
                customMediaAudioUsage = customMediaAudioUsage,
                phoneAudioChannel = phoneAudioChannel,
                customPhoneAudioUsage = customPhoneAudioUsage,
                mediaTap = mediaTap,
                onRoutedToEarpiece = { CallAudioController.onRoutedToEarpiece(context, onAudioDiagnostic) },
                flymeCallSessionId = if (flymeAutoHudAudioTuning) flymeCallSessionId(context) else 0,
            ).also { replacement ->
                if (isMusicAudioType(key.type, key.audioType)) replacement.setDucked(duck)
                replacement.start()
            }
        }
        return active.size
    }

    /** Restarts audio output only when no renderer received audio in the last 2 s; otherwise returns -1. */
    fun restartAudioOutputIfIdle(): Int = synchronized(this) {
        // Any renderer with audio in the last 2 s makes this return -1 without restarting; the
        // nested monitor entry in restartAudioOutput is reentrant.
        val idleNs = 2_000_000_000L
        val now = System.nanoTime()
        if (audioRenderers.values.any { it.receivedRecently(now, idleNs) }) -1 else restartAudioOutput()
    }

    @Synchronized
    override fun onMicrophoneStarted(type: Int, config: MicrophoneConfig) {
        if (closed.get()) return
        microphoneUplinks.remove(type)?.uplink?.close()
        MicrophoneUplink(context, config, microphoneGainPercent, microphoneAudioSource, microphoneCommunicationMode && !config.mediaContinuation || AudioChannelMapper.isTelephony(config.audioType), callEchoCancellationEnabled, onAudioDiagnostic).also { uplink ->
            if (uplink.start()) microphoneUplinks[type] = ActiveMicrophone(config, uplink)
        }
    }

    @Synchronized
    override fun onMicrophoneStopped(type: Int, config: MicrophoneConfig) {
        val active = microphoneUplinks[type] ?: return
        // Compared by reference, so a stop for an older config does not close an uplink started by
        // a newer one.
        if (active.config !== config) return
        if (microphoneUplinks.remove(type, active)) active.uplink.close()
    }

    // Runs once. Listeners hear every active type go inactive before the listener is dropped; then
    // decoders, prompt tasks, renderers, audio keys, focus requests, call controller and state,
    // and microphones are torn down, and onClosed runs last.
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        if (live === this) live = null
        lastMediaArrivalNs.set(0L)
        lastMainVideoArrivalNs.set(0L)
        lastClusterVideoArrivalNs.set(0L)
        synchronized(screenStateLock) {
            activeScreenTypes.forEach { type ->
                screenStreamActiveChanged?.invoke(type, false)
            }
            activeScreenTypes.clear()
            screenStreamActiveChanged = null
        }
        videoDecoders.values.forEach { it.closeAndAwait(timeoutMs = 900L) }
        videoDecoders.clear()
        videoRecoveryHandlers.clear()
        videoDiagnosticHandlers.clear()
        promptIdleClose.values.forEach(promptCloseHandler::removeCallbacks)
        promptIdleClose.clear()
        audioRenderers.values.forEach(AudioRenderer::close)
        audioRenderers.clear()
        synchronized(audioStateLock) {
            duckingStreams.clear()
            telephonyKeys.clear()
            flymeNavigationStreams.clear()
            flymeMediaKeys.clear()
        }
        abandonFlymeNavigationFocus()
        abandonFlymeCallFocus()
        abandonFlymeMediaFocus()
        CallAudioController.restore(context, onAudioDiagnostic)
        CarPlayCallState.reset()
        microphoneUplinks.values.forEach { it.uplink.close() }
        microphoneUplinks.clear()
        onClosed()
    }

    private fun videoDecoder(type: Int): VideoDecoder {
        // Computed once per destination. The output is the valid bound surface, else
        // defaultSurface for main only; cluster size and rate fall back to the main values when no
        // cluster value was given.
        val decoder = videoDecoders.computeIfAbsent(type) {
            VideoDecoder(
                surface = surfaces[type]?.takeIf(Surface::isValid) ?: if (type == VideoDisplayMode.MAIN) defaultSurface else null,
                width = if (type == VideoDisplayMode.CLUSTER) clusterVideoWidth ?: videoWidth else videoWidth,
                height = if (type == VideoDisplayMode.CLUSTER) clusterVideoHeight ?: videoHeight else videoHeight,
                fps = if (type == VideoDisplayMode.CLUSTER) clusterVideoFps ?: videoFps else videoFps,
                preferSoftware = preferSoftwareVideoDecoder,
                decoderOverrides = videoDecoderOverrides,
                xingrui25Tuning = xingrui25Tuning,
                mainScreen = type == VideoDisplayMode.MAIN,
                initialViewArea = videoViewAreas[type],
                priority = if (type == VideoDisplayMode.CLUSTER) 98 else 8,
                clusterDecodeCanary = type == VideoDisplayMode.CLUSTER && videoDisplayMode.sourceFor(type) == VideoDisplayMode.CLUSTER,
                onKeyFrameNeeded = { videoRecoveryHandlers[videoDisplayMode.sourceFor(type)]?.invoke() == true },
                onDiagnostic = { message ->
                    // The main screen's first rendered frame releases the deferred cluster screens.
                    if (type == VideoDisplayMode.MAIN && message == "first frame rendered") surfaceHandler.post {
                        // Posted to the main looper, so cluster release runs there and is skipped
                        // once the sink is closed.
                        if (!closed.get()) markMainScreenReady()
                    }
                    videoDiagnosticHandlers[type]?.invoke(message)
                },
                onFrameRendered = { renderedSurface ->
                    when {
                        // Counts only frames rendered to the surface currently bound, so frames
                        // shown on a stale surface do not move the tick.
                        type == VideoDisplayMode.MAIN && surfaces[type] === renderedSurface -> {
                            lastMainVisibleRenderNs.set(System.nanoTime())
                            mainRenderTick.incrementAndGet()
                        }
                        type == VideoDisplayMode.CLUSTER && surfaces[type] === renderedSurface ->
                            lastClusterVisibleRenderNs.set(System.nanoTime())
                    }
                },
            )
        }
        // Reapplied on every lookup, not just at creation, so an existing decoder picks up the
        // latest view area and window visibility.
        decoder.setViewArea(videoViewAreas[type])
        if (type == VideoDisplayMode.MAIN) decoder.setWindowVisible(mainWindowVisible)
        return decoder
    }

    // Under the sink's monitor: a renderer with an equal format is reused and its pending idle
    // close cancelled; otherwise the old renderer is closed and a new one is stored, with the
    // current duck state when it carries music.
    private fun audioRenderer(key: AudioStreamKey, format: AudioFormat): AudioRenderer =
        synchronized(this) {
            val existing = audioRenderers[key]
            existing?.takeIf { it.format == format }?.also {
                promptIdleClose.remove(key)?.let(promptCloseHandler::removeCallbacks)
            } ?: run {
                promptIdleClose.remove(key)?.let(promptCloseHandler::removeCallbacks)
                existing?.close()
                val callSessionId = if (flymeAutoHudAudioTuning) flymeCallSessionId(context) else 0
                AudioRenderer(
                    sourceType = key.type,
                    format = format,
                    advancedChannelMapping = advancedAudioChannelMapping,
                    navigationAudioChannel = navigationAudioChannel,
                    mediaAudioChannel = mediaAudioChannel,
                    bufferMillis = mediaBufferMillis,
                    xingrui25Tuning = xingrui25Tuning,
                    flymeAutoHudAudioTuning = flymeAutoHudAudioTuning,
                    onDiagnostic = onAudioDiagnostic,
                    customNavigationAudioUsage = customNavigationAudioUsage,
                    customMediaAudioUsage = customMediaAudioUsage,
                    phoneAudioChannel = phoneAudioChannel,
                    customPhoneAudioUsage = customPhoneAudioUsage,
                    mediaTap = mediaTap,
                    onRoutedToEarpiece = { CallAudioController.onRoutedToEarpiece(context, onAudioDiagnostic) },
                    flymeCallSessionId = callSessionId,
                ).also {
                    audioRenderers[key] = it
                    if (isMusicAudioType(key.type, key.audioType)) it.setDucked(shouldDuckMusic())
                }
            }
        }

    // Advanced mapping takes effect only with flymeAutoHudAudioTuning off. The default
    // continuation flag is read from the stream's existing renderer, false when there is none.
    private fun channelFor(
        type: Int,
        audioType: String,
        mediaContinuation: Boolean = audioRenderers[AudioStreamKey(type, audioType)]?.format?.mediaContinuation == true,
    ): AudioChannel = AudioChannelMapper.map(
        audioType,
        type,
        if (advancedAudioChannelMapping && !flymeAutoHudAudioTuning) {
            AudioChannelMappingMode.AUTOMOTIVE_BUS
        } else {
            AudioChannelMappingMode.MOBILE_COMPATIBLE
        },
        mediaContinuation = mediaContinuation,
    ).channel

    // Music and prompt are exact complements: every channel other than MEDIA counts as a prompt.
    private fun isMusicAudioType(type: Int, audioType: String): Boolean =
        channelFor(type, audioType) == AudioChannel.MEDIA

    private fun isPromptStream(type: Int, audioType: String): Boolean =
        channelFor(type, audioType) != AudioChannel.MEDIA

    // Returns null when the key is absent or its value cannot be read as an integer.
    private fun MediaFormat.intOrNull(key: String): Int? {
        if (!containsKey(key)) return null
        return try {
            getInteger(key)
        } catch (e: Exception) {
            null
        }
    }

    // The sequence links a cached key frame to screenFrameSequence for the skipped-frame check.
    private data class ScreenKeyFrame(val bytes: ByteArray, val arrivedNs: Long, val sequence: Long)

    // The config is matched by reference in onMicrophoneStopped.
    private data class ActiveMicrophone(
        val config: MicrophoneConfig,
        val uplink: MicrophoneUplink,
    )

    companion object {
        /**
         * Written by init and close; volatile so live() sees the latest instance from any thread.
         */
        @Volatile private var live: AndroidMediaSink? = null

        const val BOOT_AUDIO_IDLE_NANOS = 2_000_000_000L
        private const val TAG = "AndroidMediaSink"
        /**
         * A watchdog retry 1.2 s after a rebind succeeds only for a key frame that arrived within
         * the last 600 ms with no frame after it.
         */
        private const val SCREEN_KEY_FRAME_WATCHDOG_MS = 1_200L
        private const val SCREEN_KEY_FRAME_FRESH_MS = 600L

        /**
         * Longest wait for the main screen's first frame before the cluster decoder is allowed
         * anyway.
         */
        private const val CLUSTER_DEFER_MAX_NS = 1_200_000_000L
        /**
         * A remount hold lasts at most 4 s unless setClusterRemountHold(false) ends it earlier.
         */
        private const val CLUSTER_REMOUNT_HOLD_NS = 4_000_000_000L

        private const val CLUSTER_DEFERRED_MAX_FRAMES = 90
        /**
         * 6 * 1024 * 1024 = 6,291,456 bytes for the buffered group.
         */
        private const val CLUSTER_DEFERRED_MAX_BYTES = 6 * 1024 * 1024

        private const val REPORT_FIRST_FRAME_RENDERED = "first frame rendered"
        private const val MAIN_SCREEN_TYPE = 110

        /**
         * 0 means no session id was generated yet.
         */
        @Volatile private var sharedFlymeCallSessionId = 0

        /**
         * The first non-zero id is cached for the whole process; a failed or zero result returns 0
         * and is tried again on the next call.
         */
        fun flymeCallSessionId(context: Context): Int {
            // Generated once and shared by all renderers.
            sharedFlymeCallSessionId.takeIf { it != 0 }?.let { return it }
            val generated = runCatching {
                context.getSystemService(AudioManager::class.java)?.generateAudioSessionId() ?: 0
            }.getOrDefault(0)
            return generated.also { if (it != 0) sharedFlymeCallSessionId = it }
        }

        fun live(): AndroidMediaSink? = live
    }
}
