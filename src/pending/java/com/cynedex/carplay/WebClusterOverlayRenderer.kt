/*
 * Renders cluster overlays (a music widget card, full-screen lyrics and a navigation guidance
 * card) into bitmaps on the main thread, encodes them on one background thread, and passes the
 * bytes to send. A tick on the main looper reschedules itself. Each pass it reads persisted
 * settings, sends a Live2D state JSON through sendLive2DState, picks the overlay mode, and starts
 * captures only when there are viewers. The tick claims the busy and guidanceBusy flags, and the
 * encoder task releases them, so each overlay kind has at most one capture in flight. An empty
 * byte array tells the receiver to clear an overlay. start begins the cycle and close ends it.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * send receives either an empty array, a lyrics JPEG, or an 8-byte placement header followed by a
 * PNG; viewerCount is polled on every tick.
 */
internal class WebClusterOverlayRenderer(
    context: Context,
    private val streamWidth: Int,
    private val streamHeight: Int,
    private val viewerCount: () -> Int,
    private val send: (ByteArray) -> Unit,
    private val sendLive2DState: (String) -> Unit,
) : Closeable {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread serializes PNG/JPEG encoding and does not keep the process alive.
     */
    private val encoder = Executors.newSingleThreadExecutor { r ->
        Thread(r, "carplay-web-overlay").apply { isDaemon = true }
    }
    /**
     * Set when the tick claims a music or lyrics capture, and cleared when the encode finishes or
     * the capture throws.
     */
    private val busy = AtomicBoolean(false)
    private val guidanceBusy = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val card = ClusterMusicWidget(appContext)
    private val lyrics = ClusterFullScreenLyricsView(appContext)
    private val guidanceCard = ClusterNavigationCard(appContext)
    /**
     * Volatile because the encoder thread reads it to drop frames whose mode changed while they
     * were encoding.
     */
    @Volatile private var mode = 0
    /**
     * The -1 sentinels make the first lyrics tick apply hue, size and density, since persisted
     * values differ from -1.
     */
    private var appliedHue = -1
    private var appliedSize = -1
    private var appliedDensity = -1
    private var guidanceVisible = false
    /**
     * Uptime in milliseconds of the last guidance capture, used to throttle guidance frames.
     */
    private var lastGuidanceCaptureAt = 0L

    /**
     * Snapshots are posted to the main thread so the views are only touched there, and are ignored
     * after close.
     */
    private val mediaListener: (CarPlayMediaSnapshot) -> Unit = { snapshot ->
        main.post { if (!closed.get()) {
            card.setWebSnapshot(snapshot)
            lyrics.setWebSnapshot(snapshot)
        } }
    }
    private val tick = object : Runnable {
        override fun run() {
            if (closed.get()) return
            val importedId = AirPlayPersistence.loadClusterLive2DModel(appContext)
            // An imported model is used only if its file still exists; otherwise the default model
            // path is sent.
            val importedAvailable = ClusterLive2DModelStore.importedFile(appContext, importedId) != null
            val screen = overlayScreen()
            val l2d = ClusterProjectionHost.live2DPlacement(appContext)
            val l2dRect = ClusterOverlayGeometry.live2DRect(screen, l2d.first, l2d.second, l2d.third)
            sendLive2DState(JSONObject().apply {
                put("type", "")
                put("enabled", AirPlayPersistence.loadClusterLive2D(appContext))
                put("model", if (importedAvailable && importedId != null) "import/$importedId" else "default/22/model.2017.school.json")
                put("screenWidth", screen.width)
                put("screenHeight", screen.height)
                put("rotation", AirPlayPersistence.loadClusterRotation(appContext))
                put("left", l2dRect.left)
                put("top", l2dRect.top)
                put("width", l2dRect.width)
                put("height", l2dRect.height)
            }.toString())
            val guidance = ClusterProjectionHost.guidanceInfo()
            val showLyrics = AirPlayPersistence.shouldShowClusterFullScreenLyrics(appContext, guidance != null)
            // 2 = full-screen lyrics, 1 = music widget, 0 = nothing
            val nextMode = if (showLyrics) 2
            else if (AirPlayPersistence.loadClusterMusicWidget(appContext)) 1
            else 0
            // Leaving a mode sends an empty array only when turning overlays off or leaving
            // lyrics; for example, 2 to 1 clears the screen before the next widget frame, while 1
            // to 2 does not, because the lyrics frame replaces the widget.
            if (nextMode != mode) {
                val previous = mode
                mode = nextMode
                if (nextMode == 0 || previous == 2) send(ByteArray(0))
            }
            if (nextMode == 2) {
                val hue = AirPlayPersistence.loadClusterFullScreenLyricsHue(appContext)
                val size = AirPlayPersistence.loadClusterFullScreenLyricsSize(appContext)
                val density = AirPlayPersistence.loadClusterFullScreenLyricsDensity(appContext)
                // Each lyrics setting is pushed to the view only when it changed since it was last
                // applied.
                if (hue != appliedHue) {
                    lyrics.setHue(hue)
                    appliedHue = hue
                }
                if (size != appliedSize) {
                    lyrics.setMainSize(size)
                    appliedSize = size
                }
                if (density != appliedDensity) {
                    lyrics.setGlyphDensity(density)
                    appliedDensity = density
                }
            }
            // If the previous capture is still encoding, compareAndSet fails and this tick skips
            // the capture instead of queueing another.
            if (nextMode != 0 && viewerCount() > 0 && busy.compareAndSet(false, true)) capture(nextMode)
            // The guidance card appears only when guidance info exists and the card setting is
            // enabled.
            val guidanceCandidate = guidance?.takeIf {
                AirPlayPersistence.loadClusterGuidanceCard(appContext)
            }
            // When the card is not yet visible it is captured at once; afterwards at most once per
            // 900 ms, which at the 240 ms tick means every fourth tick (960 ms), since three ticks
            // give only 720 ms.
            if (guidanceCandidate == null) {
                if (guidanceVisible) {
                    guidanceVisible = false
                    send(ByteArray(0))
                }
            } else if (viewerCount() > 0 &&
                (SystemClock.uptimeMillis() - lastGuidanceCaptureAt >= 900L || !guidanceVisible) &&
                guidanceBusy.compareAndSet(false, true)) {
                guidanceVisible = true
                lastGuidanceCaptureAt = SystemClock.uptimeMillis()
                captureGuidance(guidanceCandidate)
            }
            // Polls every 240 ms while someone is viewing and every second otherwise.
            main.postDelayed(this, if (viewerCount() > 0) 240L else 1_000L)
        }
    }

    fun start() {
        CarPlayMediaSessionBridge.addSnapshotListener(mediaListener)
        main.post(tick)
    }

    /**
     * Falls back to the stream size and the device display density when the host reports no
     * overlay screen.
     */
    private fun overlayScreen(): ClusterOverlayScreen =
        ClusterProjectionHost.overlayScreen() ?: ClusterOverlayScreen(
            streamWidth,
            streamHeight,
            appContext.resources.displayMetrics.density,
        )

    private fun captureGuidance(info: RouteGuidanceInfo) {
        var created: Bitmap? = null
        try {
            val screen = overlayScreen()
            val position = ClusterProjectionHost.guidancePlacement(appContext)
            guidanceCard.update(info)
            // A lane row makes the card taller; for example, width 400 gives height 262 with lanes
            // and 200 without, clamped to 1..screen height.
            val aspect = if (guidanceCard.hasLaneRow()) 0.655f else 0.50f
            val rect = ClusterOverlayGeometry.guidanceRect(
                screen,
                position.first,
                position.second,
                ClusterProjectionHost.guidanceScale(appContext),
            ).let { it.copy(height = (it.width * aspect).toInt().coerceIn(1, screen.height)) }
            guidanceCard.setFontPercent(ClusterProjectionHost.guidanceFont(appContext))
            guidanceCard.setBackgroundTransparency(ClusterProjectionHost.guidanceTransparency(appContext))
            guidanceCard.measure(
                View.MeasureSpec.makeMeasureSpec(rect.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rect.height, View.MeasureSpec.EXACTLY),
            )
            guidanceCard.layout(0, 0, rect.width, rect.height)
            // The encoder task recycles the bitmap; created lets the catch recycle it if anything
            // fails before the hand-off, including a rejected execute after shutdown.
            val bitmap = Bitmap.createBitmap(rect.width, rect.height, Bitmap.Config.ARGB_8888)
            created = bitmap
            Canvas(bitmap).also { guidanceCard.draw(it) }
            // Placement header: left, top, width and height, each as 2 bytes, so 8 bytes come
            // before the PNG data.
            val placement = ByteArray(0) +
                captureGuidanceScaled(rect.left, screen.width) +
                captureGuidanceScaled(rect.top, screen.height) +
                captureGuidanceScaled(rect.width, screen.width) +
                captureGuidanceScaled(rect.height, screen.height)
            encoder.execute {
                try {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    // Checking guidanceVisible stops a card that was hidden during encoding from
                    // being sent again.
                    if (!closed.get() && guidanceVisible) send(placement + stream.toByteArray())
                } finally {
                    bitmap.recycle()
                    guidanceBusy.set(false)
                }
            }
        } catch (_: Exception) {
            created?.recycle()
            guidanceBusy.set(false)
        }
    }

    // Encodes a pixel value as a big-endian 16-bit fraction of the screen extent.
    private fun captureGuidanceScaled(pixels: Int, denominator: Int): ByteArray {
        // Example: 640 px of a 1280 px extent gives 640*65535/1280 = 32767, sent as 0x7F 0xFF; a
        // zero denominator is treated as 1.
        val value = (pixels.toLong() * 65535L / denominator.coerceAtLeast(1)).coerceIn(0L, 65535L).toInt()
        return byteArrayOf((value ushr 8).toByte(), value.toByte())
    }

    private fun capture(kind: Int) {
        var created: Bitmap? = null
        try {
            val screen = overlayScreen()
            // Lyrics width is capped at 1280 and height keeps the stream aspect; for example, a
            // 1920x720 stream renders at 1280x480.
            val size = if (kind == 2) {
                val width = streamWidth.coerceAtMost(1280)
                val height = (streamHeight * width.toDouble() / streamWidth).roundToInt().coerceAtLeast(1)
                width to height
            } else ClusterOverlayGeometry.musicSize(screen)
            val view = if (kind == 2) lyrics else card
            view.measure(
                View.MeasureSpec.makeMeasureSpec(size.first, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.second, View.MeasureSpec.EXACTLY),
            )
            view.layout(0, 0, size.first, size.second)
            val bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
            created = bitmap
            // The lyrics frame is opaque black and goes to JPEG; the widget keeps transparency for
            // PNG.
            bitmap.eraseColor(if (kind == 2) Color.BLACK else Color.TRANSPARENT)
            Canvas(bitmap).also { view.draw(it) }
            val physical = ClusterProjectionHost.musicPosition(appContext)
            // The widget is drawn at the base music size, but its placement uses the size with the
            // persisted scale, so the header size can differ from the bitmap size.
            val physicalSize = if (kind == 2) size else ClusterOverlayGeometry.musicSize(
                screen,
                AirPlayPersistence.loadClusterMusicWidgetScale(appContext),
            )
            val rect = ClusterOverlayGeometry.musicRect(
                screen, physicalSize, physical.first, physical.second,
            )
            // Lyrics payloads carry no placement header, only JPEG bytes.
            val placementHeader = if (kind == 2) ByteArray(0) else {
                ByteArray(0) +
                    captureScaled(rect.left, screen.width) +
                    captureScaled(rect.top, screen.height) +
                    captureScaled(rect.width, screen.width) +
                    captureScaled(rect.height, screen.height)
            }
            encoder.execute {
                try {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(
                        if (kind == 2) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                        if (kind == 2) 78 else 100,
                        stream,
                    )
                    // A frame is sent only if the mode is still the one it was captured for.
                    if (!closed.get() && mode == kind) send(placementHeader + stream.toByteArray())
                } finally {
                    bitmap.recycle()
                    busy.set(false)
                }
            }
        } catch (_: Exception) {
            created?.recycle()
            busy.set(false)
        }
    }

    /**
     * Same 16-bit fraction encoding as captureGuidanceScaled, used for the music widget header.
     */
    private fun captureScaled(pixels: Int, denominator: Int): ByteArray {
        val value = (pixels.toLong() * 65535L / denominator.coerceAtLeast(1)).coerceIn(0L, 65535L).toInt()
        return byteArrayOf((value ushr 8).toByte(), value.toByte())
    }

    override fun close() {
        // compareAndSet means only the first close does the work. shutdown still lets queued
        // encodes run, but they check closed and send nothing.
        if (!closed.compareAndSet(false, true)) return
        main.removeCallbacks(tick)
        CarPlayMediaSessionBridge.removeSnapshotListener(mediaListener)
        encoder.shutdown()
    }
}
