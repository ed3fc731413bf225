/*
 * Draws a full-screen lyric page for the cluster: a hue-tinted vertical gradient, one large
 * centred main line and a smaller footer. When attached, a live view takes a fresh lyric tracker
 * from CarPlayMediaSessionBridge and gets snapshots through a listener. The listener reposts each
 * snapshot to the UI thread, where showSnapshot turns the tracker's result into the line and
 * footer. A preview never subscribes and gets data only through setPreviewSnapshot; a null
 * snapshot starts a self-reposting runnable that cycles the simulated lines while attached. Hue,
 * size and density load from saved settings, and the setters only store and redraw.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot

/**
 * 仪表全屏歌词：当前歌词行居中放大，底部是曲名与歌手。
 *
 * 仪表上的视图挂到窗口时订阅 [CarPlayMediaSessionBridge]；预览视图（[preview]）只显示
 * [setPreviewSnapshot] 给的数据，为空时循环播放模拟歌词。歌词行由 [NowPlayingLyricTracker]
 * 从带歌词的曲名里认出。
 */
class ClusterFullScreenLyricsView(
    context: Context,
    private val preview: Boolean = false,
) : View(context) {
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The tracker is replaced, not reset, when live data follows the simulation or the view
     * attaches, so recognition starts again from the bridge's current song.
     */
    private var tracker = NowPlayingLyricTracker()
    private var hue = AirPlayPersistence.loadClusterFullScreenLyricsHue(context)
    private var mainSize = AirPlayPersistence.loadClusterFullScreenLyricsSize(context)
    private var glyphDensity = AirPlayPersistence.loadClusterFullScreenLyricsDensity(context)
    private var line = ""
    private var footer = ""
    private var simulated = false
    private var simulatedIndex = 0

    /**
     * Kept as one instance so removeSnapshotListener gets the same object that addSnapshotListener
     * was given.
     */
    private val listener: (CarPlayMediaSnapshot) -> Unit = { value -> post { showSnapshot(value) } }

    /**
     * The index wraps around: after the fourth line, index 3 becomes (3 + 1) % 4 = 0. The runnable
     * reposts itself, so it runs until setPreviewSnapshot or onDetachedFromWindow removes it.
     */
    private val nextSimulatedLine = object : Runnable {
        override fun run() {
            simulatedIndex = (simulatedIndex + 1) % SIMULATED_LINES.size
            showSimulated()
            postDelayed(this, SIMULATED_LINE_MS)
        }
    }

    init {
        // A live view starts from an empty snapshot, which shows the not-playing text. A preview
        // starts on the simulated lines.
        if (preview) setPreviewSnapshot(null) else showSnapshot(CarPlayMediaSnapshot())
    }

    /** 预览用：给出当前媒体数据；为空时改播模拟歌词。 */
    fun setPreviewSnapshot(snapshot: CarPlayMediaSnapshot?) {
        // Any running simulation is stopped first, so a switch between live and simulated data
        // leaves no pending runnable behind.
        removeCallbacks(nextSimulatedLine)
        // Live data after the simulated lines starts from the current song.
        if (snapshot != null && simulated) tracker = CarPlayMediaSessionBridge.lyricTracker()
        simulated = snapshot == null
        if (snapshot != null) {
            showSnapshot(snapshot)
            return
        }
        tracker.reset()
        // The simulation always restarts from the first line.
        simulatedIndex = 0
        showSimulated()
        // Before attachment nothing is posted. onAttachedToWindow posts the runnable later if
        // simulated is still true.
        if (isAttachedToWindow) postDelayed(nextSimulatedLine, SIMULATED_LINE_MS)
    }

    fun setHue(value: Int) {
        hue = value
        invalidate()
    }

    fun setMainSize(percent: Int) {
        mainSize = percent
        invalidate()
    }

    fun setGlyphDensity(percent: Int) {
        glyphDensity = percent
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!preview) {
            // Made mid-song, the view starts from the current song rather than the line shown now.
            tracker = CarPlayMediaSessionBridge.lyricTracker()
            CarPlayMediaSessionBridge.addSnapshotListener(listener)
        }
        // Restarts the cycle that onDetachedFromWindow removed. This only happens for a preview
        // that is in simulation mode.
        if (simulated) postDelayed(nextSimulatedLine, SIMULATED_LINE_MS)
    }

    override fun onDetachedFromWindow() {
        CarPlayMediaSessionBridge.removeSnapshotListener(listener)
        removeCallbacks(nextSimulatedLine)
        super.onDetachedFromWindow()
    }

    private fun showSnapshot(snapshot: CarPlayMediaSnapshot) {
        val info = snapshot.nowPlaying
        // The tracker gets the now-playing info on every snapshot. A non-null result is shown as
        // the lyric line, and songTitle is the title the tracker currently holds.
        val lyric = tracker.observe(info)
        val song = tracker.songTitle
        // A lyric line takes the centre and the song moves to the footer; without one the song
        // title is the main line.
        line = lyric ?: song.ifEmpty { "未在播放" }
        // Example: lyric "A", song "S" and artist " X " give the footer "S · X". With no lyric the
        // song is already the main line, so only the artist is left. Empty parts are dropped, and
        // distinct shows a song equal to the artist only once.
        footer = listOfNotNull(song.takeIf { lyric != null }, info?.artist?.trim())
            .filter(String::isNotEmpty).distinct().joinToString(" · ")
        invalidate()
    }

    private fun showSimulated() {
        line = SIMULATED_LINES[simulatedIndex]
        footer = "模拟歌曲 · CarPlay"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        // The hue is wrapped into 0..359 even when negative: -30 % 360 is -30, adding 360 gives
        // 330, and % 360 keeps 330.
        val tint = floatArrayOf(((hue % 360) + 360) % 360f, 0.55f, 0.25f)
        // The shader is built on each draw because it spans the current height. It is cleared
        // right after the background so the text is drawn in a solid colour.
        paint.shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(), Color.HSVToColor(tint), Color.BLACK, Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
        paint.textAlign = Paint.Align.CENTER
        val maxWidth = width * 0.9f

        // Density 100 keeps the font's own spacing; 50 spreads the glyphs by half an em, 200
        // packs them a quarter em closer.
        paint.letterSpacing = (100f / glyphDensity.coerceIn(50, 200) - 1f) * 0.5f
        // The main text is 14% of the height at size 100. Size 150 on a 400 px cluster gives 400 ×
        // 0.14 × 150 / 100 = 84 px, and a saved size outside 50..200 is clamped.
        paint.textSize = height * 0.14f * mainSize.coerceIn(50, 200) / 100f
        paint.color = Color.HSVToColor(floatArrayOf(tint[0], 0.2f, 1f))
        canvas.drawText(fit(line, maxWidth), width / 2f, height * 0.5f, paint)

        // Spacing is reset so the footer keeps the font's normal spacing whatever the density is.
        paint.letterSpacing = 0f
        paint.textSize = height * 0.05f
        paint.color = 0x99FFFFFF.toInt()
        canvas.drawText(fit(footer, maxWidth), width / 2f, height * 0.88f, paint)
    }

    /**
     * The text is ellipsized with the paint's current size and spacing, so it must be called after
     * those are set for the line being drawn.
     */
    private fun fit(value: String, maxWidth: Float): String =
        TextUtils.ellipsize(value, paint, maxWidth, TextUtils.TruncateAt.END).toString()

    private companion object {
        const val SIMULATED_LINE_MS = 3_000L
        val SIMULATED_LINES = listOf(
            "这是一段模拟歌词",
            "全屏歌词会显示在仪表上",
            "连接 iPhone 后换成当前歌曲",
            "歌词随音乐逐行变化",
        )
    }
}
