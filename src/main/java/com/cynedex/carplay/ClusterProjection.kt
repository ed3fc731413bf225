/*
 * Shows a Presentation window on a second display: a full-screen SurfaceView hands its Surface to
 * the caller through onSurfaceChanged, and optional overlays (music widget, full-screen lyrics,
 * Live2D view, guidance card) sit above it in one shared FrameLayout root. onCreate builds the
 * root and video view. After that, each overlay's set or refresh method decides from
 * sessionActive, guidanceInfo and persisted switches whether its view should exist, then adds it
 * to or removes it from contentRoot. Placement and scale fields keep their values while a view is
 * absent, so the next add reuses them, and any root size change reapplies rotation and every
 * placement. The delivered flag makes sure a null surface is sent only after a surface was handed
 * out.
 */
package com.cynedex.carplay

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.cynedex.carplay.airplay.RouteGuidanceInfo

/**
 * onSurfaceChanged and logger are vars so rebind can swap them for a new owner without rebuilding
 * the window.
 */
class ClusterProjection(
    outerContext: Context,
    val targetDisplay: Display,
    private var onSurfaceChanged: (Surface?) -> Unit,
    private var logger: (String) -> Unit,
    initialViewport: ClusterVideoViewport,
) : Presentation(outerContext, targetDisplay) {
    private var videoView: SurfaceView? = null
    private var debugWaitingView: TextView? = null
    private var musicWidget: ClusterMusicWidget? = null
    private var fullScreenLyricsView: ClusterFullScreenLyricsView? = null
    private var live2DView: ClusterLive2DView? = null
    private var guidanceCard: ClusterNavigationCard? = null
    private var laneCard: ClusterLaneCard? = null
    private var guidanceInfo: RouteGuidanceInfo? = null
    private var contentRoot: FrameLayout? = null
    private var holderCallback: SurfaceHolder.Callback? = null
    private var surface: Surface? = null
    /**
     * True from the moment a surface is passed to onSurfaceChanged until null is sent for it;
     * surfaceDestroyed, onStop and onStart all check it to avoid duplicate or unmatched
     * deliveries.
     */
    private var delivered = false
    /**
     * Gates every overlay: while false, no overlay view is kept in contentRoot.
     */
    private var sessionActive = false
    private var viewport = initialViewport.normalized()
    /**
     * These settings are read from persistence once at construction; the setters below change only
     * the fields.
     */
    private var rotationDegrees = AirPlayPersistence.loadClusterRotation(context)
    private var musicWidgetPosition =
        AirPlayPersistence.loadClusterMusicWidgetPosition(context)
    private var musicWidgetScale = AirPlayPersistence.loadClusterMusicWidgetScale(context)
    private var live2DPlacement = AirPlayPersistence.loadClusterLive2DPlacement(context)
    private var guidancePlacement = AirPlayPersistence.loadClusterGuidanceCardPlacement(context)
    private var guidanceScale = AirPlayPersistence.loadClusterGuidanceCardScale(context)
    private var guidanceFont = AirPlayPersistence.loadClusterGuidanceCardFont(context)
    private var guidanceTransparency =
        AirPlayPersistence.loadClusterGuidanceCardTransparency(context)

    /**
     * Uses the root's laid-out size once it is positive, otherwise the display's physical mode
     * size. Before the first layout, for example, root.width is 0, so a 1920-pixel-wide display
     * yields 1920. The size is the root's unrotated size.
     */
    fun overlayScreen(): ClusterOverlayScreen {
        val root = contentRoot
        val width = root?.width?.takeIf { it > 0 } ?: targetDisplay.mode.physicalWidth
        val height = root?.height?.takeIf { it > 0 } ?: targetDisplay.mode.physicalHeight
        return ClusterOverlayScreen(
            width = width,
            height = height,
            density = context.resources.displayMetrics.density,
        )
    }

    /**
     * Re-sends the current surface, if still valid, to the new callback so the new owner need not
     * wait for a surface event; delivered is left as it is.
     */
    fun rebind(onSurfaceChanged: (Surface?) -> Unit, logger: (String) -> Unit) {
        this.onSurfaceChanged = onSurfaceChanged
        this.logger = logger
        surface?.takeIf { it.isValid }?.let(onSurfaceChanged)
    }

    /**
     * Applies at once if the video view exists; the view's layout listener also reapplies it on
     * every layout.
     */
    fun setViewport(value: ClusterVideoViewport) {
        viewport = value.normalized()
        videoView?.let(::applyViewport)
    }

    fun setRotation(degrees: Int) {
        // 360 is kept as given but behaves like 0, because applyRotation uses rotationDegrees %
        // 360 and 360 % 180 is 0; any other value, such as 45, falls back to 0.
        rotationDegrees = if (degrees in listOf(0, 90, 180, 270, 360)) degrees else 0
        applyRotation()
    }

    /**
     * Runs only once the root has a size; the root's layout listener calls it again on each size
     * change. At 90° the content is shrunk to fit the swapped sides: with a 1920×720 root, scale =
     * min(1920/720, 720/1920) = 0.375, so the rotated 720×1920 box becomes 270×720 and fits the
     * height.
     */
    private fun applyRotation() {
        val root = contentRoot ?: return
        val width = root.width
        val height = root.height
        if (width <= 0 || height <= 0) return
        val rightAngle = rotationDegrees % 180 != 0
        val scale = if (rightAngle) minOf(width.toFloat() / height, height.toFloat() / width) else 1f
        root.pivotX = width / 2f
        root.pivotY = height / 2f
        root.rotation = (rotationDegrees % 360).toFloat()
        root.scaleX = scale
        root.scaleY = scale
    }

    /**
     * The waiting text exists only if direct preview was enabled when onCreate ran; otherwise this
     * does nothing.
     */
    fun setDebugStreamActive(active: Boolean) {
        debugWaitingView?.visibility = if (active) View.GONE else View.VISIBLE
    }

    /**
     * Repeated calls with the same value do nothing. Activation re-reads each overlay's persisted
     * switch. The music widget is set up before lyrics because refreshFullScreenLyrics may remove
     * it again.
     */
    fun setSessionActive(active: Boolean) {
        if (sessionActive == active) return
        sessionActive = active
        if (active) {
            setMusicWidgetEnabled(AirPlayPersistence.loadClusterMusicWidget(context))
            refreshFullScreenLyrics()
            setLive2DEnabled(AirPlayPersistence.loadClusterLive2D(context))
            refreshGuidanceCard()
        } else {
            // Deactivation removes every overlay and forgets the guidance info, so the next
            // activation starts without a card.
            val root = contentRoot ?: return
            musicWidget?.let(root::removeView)
            musicWidget = null
            fullScreenLyricsView?.let(root::removeView)
            fullScreenLyricsView = null
            removeLive2D(root)
            guidanceCard?.let(root::removeView)
            guidanceCard = null
            laneCard?.let(root::removeView)
            laneCard = null
            guidanceInfo = null
        }
    }

    /**
     * Info whose active flag is false is treated as no guidance. Lyrics are refreshed only when
     * guidance appears or disappears, since their visibility depends on guidanceActive; the card
     * is refreshed on every call so it shows the new info.
     */
    fun setGuidanceInfo(info: RouteGuidanceInfo?) {
        val had = guidanceInfo != null
        guidanceInfo = info?.takeIf(RouteGuidanceInfo::active)
        if (had != (guidanceInfo != null)) refreshFullScreenLyrics()
        refreshGuidanceCard()
    }

    /**
     * Disabling removes the cards at once. Enabling still goes through refreshGuidanceCard, which
     * also requires an active session, current info and the persisted switch.
     */
    fun setGuidanceCardEnabled(enabled: Boolean) {
        if (!enabled) {
            guidanceCard?.let { view -> contentRoot?.removeView(view) }
            guidanceCard = null
            laneCard?.let { view -> contentRoot?.removeView(view) }
            laneCard = null
        } else {
            refreshGuidanceCard()
        }
    }

    /**
     * Values are clamped and stored even without a card, so a card created later uses them.
     */
    fun setGuidancePlacement(x: Int, y: Int, scale: Int, font: Int) {
        guidancePlacement = x.coerceIn(0, 100) to y.coerceIn(0, 100)
        guidanceScale = scale.coerceIn(50, 200)
        guidanceFont = font.coerceIn(60, 160)
        val card = guidanceCard ?: return
        val rect = ClusterOverlayGeometry.guidanceRect(
            overlayScreen(), guidancePlacement.first, guidancePlacement.second, guidanceScale,
        )
        // Only the rect's width is kept; the height is derived from it. A 400-pixel-wide rect gets
        // height 262 with a lane row or 200 without, then clamped to 1..screen height.
        val ratio = if (card.hasLaneRow()) 0.655f else 0.5f
        val sized = rect.copy(
            height = (rect.width * ratio).toInt().coerceIn(1, overlayScreen().height),
        )
        (card.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            params.width = sized.width
            params.height = sized.height
            params.leftMargin = sized.left
            params.topMargin = sized.top
            card.layoutParams = params
            card.setFontPercent(guidanceFont)
        }
    }

    fun setGuidanceTransparency(percent: Int) {
        guidanceTransparency = percent.coerceIn(0, 100)
        guidanceCard?.setBackgroundTransparency(guidanceTransparency)
        laneCard?.setBackgroundTransparency(guidanceTransparency)
    }

    /**
     * The card is first added at 1×1 and only gets its real size and margins from
     * setGuidancePlacement below; bringToFront keeps it above the lyrics and Live2D views.
     */
    private fun refreshGuidanceCard() {
        val root = contentRoot ?: return
        val info = guidanceInfo
        if (!sessionActive || info == null || !AirPlayPersistence.loadClusterGuidanceCard(context)) {
            guidanceCard?.let(root::removeView)
            guidanceCard = null
            laneCard?.let(root::removeView)
            laneCard = null
            return
        }
        val card = guidanceCard ?: ClusterNavigationCard(context).also {
            guidanceCard = it
            root.addView(it, FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START))
        }
        // Any lane card is removed on each refresh.
        laneCard?.let(root::removeView)
        laneCard = null
        card.update(info)
        setGuidancePlacement(guidancePlacement.first, guidancePlacement.second,
            guidanceScale, guidanceFont)
        card.setBackgroundTransparency(guidanceTransparency)
        card.bringToFront()
    }

    /**
     * The widget is suppressed while the full-screen lyrics view exists, so the two never appear
     * together.
     */
    fun setMusicWidgetEnabled(enabled: Boolean) {
        val root = contentRoot ?: return
        if (!sessionActive || !enabled || fullScreenLyricsView != null) {
            musicWidget?.let(root::removeView)
            musicWidget = null
            return
        }
        if (musicWidget == null) {
            val base = ClusterOverlayGeometry.musicSize(overlayScreen())
            val widget = ClusterMusicWidget(context)
            musicWidget = widget
            // The layout box always stays at base size; scaling is done through scaleX/scaleY in
            // setMusicWidgetScale.
            root.addView(widget, FrameLayout.LayoutParams(
                base.first, base.second, Gravity.TOP or Gravity.START,
            ))
            setMusicWidgetScale(musicWidgetScale)
            // Placement is applied again after layout has run. The identity check skips it if the
            // widget was removed or replaced in the meantime.
            root.post {
                if (musicWidget === widget) {
                    setMusicWidgetPosition(musicWidgetPosition.first, musicWidgetPosition.second)
                }
            }
        }
    }

    /**
     * When lyrics should not show, the view is removed and the music widget is restored according
     * to its persisted switch. When they should show, the widget is removed first and the lyrics
     * view is added only if it is missing.
     */
    fun refreshFullScreenLyrics() {
        val root = contentRoot ?: return
        if (!sessionActive || !AirPlayPersistence.shouldShowClusterFullScreenLyrics(
                context,
                guidanceActive = guidanceInfo != null,
            )
        ) {
            fullScreenLyricsView?.let(root::removeView)
            fullScreenLyricsView = null
            setMusicWidgetEnabled(AirPlayPersistence.loadClusterMusicWidget(context))
            return
        }
        setMusicWidgetEnabled(false)
        if (fullScreenLyricsView != null) return
        fullScreenLyricsView = ClusterFullScreenLyricsView(context).also { view ->
            root.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            // Lifts the Live2D view back above the newly added full-screen lyrics.
            live2DView?.bringToFront()
        }
    }

    /**
     * If construction throws, the error is logged and live2DView stays null, so a later call tries
     * again.
     */
    fun setLive2DEnabled(enabled: Boolean) {
        val root = contentRoot ?: return
        if (!sessionActive || !enabled) {
            removeLive2D(root)
            return
        }
        if (live2DView != null) return
        runCatching { ClusterLive2DView(context) { logger(it) } }
            .onSuccess { view ->
                live2DView = view
                // Placement is applied right away for an initial size, and again in the posted
                // block once the root has its final size.
                root.addView(view, FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START))
                setLive2DPlacement(live2DPlacement.first, live2DPlacement.second,
                    live2DPlacement.third)
                // 等排版落定后按比例重新落位，再启动渲染。
                root.post {
                    if (live2DView === view) {
                        setLive2DPlacement(live2DPlacement.first, live2DPlacement.second,
                            live2DPlacement.third)
                        view.start()
                    }
                }
            }
            .onFailure { logger("仪表 Live2D 初始化失败：${it.message}") }
    }

    fun setLive2DPlacement(x: Int, y: Int, scale: Int) {
        // The clamped placement is stored before the view check, so it survives while no view
        // exists.
        live2DPlacement = Triple(x.coerceIn(0, 100), y.coerceIn(0, 100), scale.coerceIn(40, 180))
        val view = live2DView ?: return
        contentRoot ?: return
        val rect = ClusterOverlayGeometry.live2DRect(
            overlayScreen(),
            live2DPlacement.first,
            live2DPlacement.second,
            live2DPlacement.third,
        )
        // The view is brought to the front on every placement so it stays above other overlays.
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
        params.width = rect.width
        params.height = rect.height
        params.leftMargin = rect.left
        params.topMargin = rect.top
        view.layoutParams = params
        view.bringToFront()
    }

    fun reloadLive2DModel() {
        live2DView?.reloadModel()
    }

    /**
     * The field is cleared before removal so any pending posted start sees a different view and
     * skips.
     */
    private fun removeLive2D(root: FrameLayout) {
        val view = live2DView ?: return
        live2DView = null
        root.removeView(view)
        // 释放渲染资源；失败时忽略。
        runCatching { view.destroy() }
    }

    /**
     * Each of these returns Unit when no lyrics view exists.
     */
    fun setFullScreenLyricsHue(hue: Int) = fullScreenLyricsView?.setHue(hue) ?: Unit

    fun setFullScreenLyricsSize(percent: Int) = fullScreenLyricsView?.setMainSize(percent) ?: Unit

    fun setFullScreenLyricsDensity(percent: Int) =
        fullScreenLyricsView?.setGlyphDensity(percent) ?: Unit

    /**
     * Clamped percentages are kept even without a widget.
     */
    fun setMusicWidgetPosition(xPercent: Int, yPercent: Int) {
        musicWidgetPosition = xPercent.coerceIn(0, 100) to yPercent.coerceIn(0, 100)
        val view = musicWidget ?: return
        contentRoot ?: return
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
        // left/top 是缩放后的 visual rect 的像素；layout 盒仍是 base 尺寸、以其中心（= 视觉中心）
        // 落位，zoom(scaleX/Y) 从中心外扩——得 visual = center ± scaledW/2，恰好用 scaledW/scaledH。
        val scaled = ClusterOverlayGeometry.musicSize(overlayScreen(), musicWidgetScale)
        val rect = ClusterOverlayGeometry.musicRect(
            overlayScreen(), scaled, musicWidgetPosition.first, musicWidgetPosition.second,
        )
        // Example: base 200×100 at 150% gives scaled 300×150; with rect.left 50, leftMargin = 50 +
        // (300 − 200)/2 = 100, so the box centre is at 200 and the drawn widget spans 50..350.
        params.leftMargin = rect.left + (scaled.first - params.width) / 2
        params.topMargin = rect.top + (scaled.second - params.height) / 2
        view.layoutParams = params
    }

    /**
     * Width and height are reset to base each time, so repeated calls do not compound the scale.
     */
    fun setMusicWidgetScale(percent: Int) {
        musicWidgetScale = percent.coerceIn(50, 200)
        val view = musicWidget ?: return
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
        val base = ClusterOverlayGeometry.musicSize(overlayScreen())
        val scaled = ClusterOverlayGeometry.musicSize(overlayScreen(), musicWidgetScale)
        params.width = base.first
        params.height = base.second
        // Both axes use the ratio of scaled to base size taken from the same geometry helper.
        view.scaleX = scaled.first / base.first.toFloat()
        view.scaleY = scaled.second / base.second.toFloat()
        // 缩放随中心外扩后必须重新落位。
        setMusicWidgetPosition(musicWidgetPosition.first, musicWidgetPosition.second)
    }

    /**
     * Zoom is around the view's centre, and offsets are percentages of the view's size: a
     * 1000-pixel-wide view with offsetXPercent 5 moves 50 pixels right. It skips views not yet
     * laid out; the layout listener calls it again afterwards.
     */
    private fun applyViewport(video: SurfaceView) {
        if (video.width == 0 || video.height == 0) return
        video.pivotX = video.width / 2f
        video.pivotY = video.height / 2f
        video.scaleX = viewport.zoomPercent / 100f
        video.scaleY = viewport.zoomPercent / 100f
        video.translationX = video.width * viewport.offsetXPercent / 100f
        video.translationY = video.height * viewport.offsetYPercent / 100f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window?.setFormat(PixelFormat.OPAQUE)
        // The window takes no touch input.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val view = SurfaceView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // Reapplies zoom and offset after every layout, because pivot and translation depend
            // on the current size.
            addOnLayoutChangeListener { surfaceView, _, _, _, _, _, _, _, _ ->
                applyViewport(surfaceView as SurfaceView)
            }
            val callback = object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Deliver only a new or changed surface.
                    if (!delivered || surface != holder.surface) {
                        surface = holder.surface
                        delivered = true
                        logger(
                            "仪表窗口：SurfaceView 就绪 " +
                                "${holder.surfaceFrame.width()}×${holder.surfaceFrame.height()}",
                        )
                        onSurfaceChanged(holder.surface)
                    }
                }

                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int,
                ) = logger("仪表窗口：SurfaceView 尺寸变化 $width×$height")

                // Null is sent only if the surface had been delivered, so the caller never gets an
                // unmatched null.
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    surface = null
                    if (delivered) {
                        delivered = false
                        onSurfaceChanged(null)
                    }
                }
            }
            holderCallback = callback
            holder.addCallback(callback)
        }
        videoView = view
        val layout = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            // With clipping off, scaled overlays whose visual box grows beyond their layout box
            // are not cut off at the root's edges.
            clipChildren = false
            clipToPadding = false
            // Only real size changes trigger this. Every overlay placement depends on
            // overlayScreen(), which reads the root's size.
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    applyRotation()
                    setMusicWidgetScale(musicWidgetScale)
                    setLive2DPlacement(
                        live2DPlacement.first,
                        live2DPlacement.second,
                        live2DPlacement.third,
                    )
                    setGuidancePlacement(guidancePlacement.first, guidancePlacement.second,
                        guidanceScale, guidanceFont)
                }
            }
            addView(view)
            // The waiting text is added after the video view, so it covers the video until
            // setDebugStreamActive(true) hides it.
            if (AirPlayPersistence.loadClusterDirectPreview(context)) {
                debugWaitingView = TextView(context).apply {
                    text = "调试副屏 ${targetDisplay.mode.physicalWidth}×${targetDisplay.mode.physicalHeight}\n" +
                        "等待 CarPlay 第 111 路视频"
                    textSize = 30f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setBackgroundColor(Color.rgb(18, 27, 42))
                    addView(this, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    ))
                }
            }
        }
        contentRoot = layout
        setContentView(layout)
        // No widget exists yet, so this only stores the position.
        val musicPos = AirPlayPersistence.loadClusterMusicWidgetPosition(context)
        setMusicWidgetPosition(musicPos.first, musicPos.second)
        // Overlays are set up after setContentView so contentRoot is non-null. Each still depends
        // on sessionActive, which is false until setSessionActive(true) is called.
        setMusicWidgetEnabled(AirPlayPersistence.loadClusterMusicWidget(context))
        refreshFullScreenLyrics()
        setLive2DEnabled(AirPlayPersistence.loadClusterLive2D(context))
        refreshGuidanceCard()
        logger("仪表窗口：已在 ${targetDisplay.name}（id=${targetDisplay.displayId}）创建")
    }

    override fun onStart() {
        super.onStart()
        // The window is stretched to the whole display.
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        // Recreates the Live2D view that onStop removed, if the session is still active.
        if (sessionActive) {
            setLive2DEnabled(AirPlayPersistence.loadClusterLive2D(context))
        }
        // Deliver a surface that is already valid but not yet handed out.
        val reboundSurface = videoView?.holder?.surface?.takeIf(Surface::isValid)
        // Covers a surface that became valid while nothing was delivered, for example after onStop
        // sent null while the SurfaceView kept its surface.
        if (!delivered && reboundSurface != null) {
            surface = reboundSurface
            delivered = true
            onSurfaceChanged(reboundSurface)
        }
    }

    override fun onStop() {
        // 停止时释放 Live2D 并撤回已送出的 Surface。
        contentRoot?.let(::removeLive2D)
        if (delivered) {
            delivered = false
            surface = null
            onSurfaceChanged(null)
        }
        super.onStop()
    }
}
