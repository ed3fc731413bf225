/*
 * Keeps at most one cluster Presentation alive and decides which secondary display it lands on.
 * show() picks a display through findDashboardDisplay, which filters candidates(). If the same
 * display is already showing, show() only rebinds and re-applies settings; otherwise it dismisses
 * the old Presentation and builds a new ClusterProjection. Guidance, music and Live2D setters
 * cache clamped session values that override AirPlayPersistence, then forward to the live
 * Presentation if there is one. Turning the session off clears cached guidance, so a later show()
 * cannot restore a stale route.
 */
package com.cynedex.carplay

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import android.view.Surface
import com.cynedex.carplay.airplay.RouteGuidanceInfo

/**
 * 仪表屏上唯一 Presentation 的宿主。
 *
 * 所有仪表相关的控制（导航、音乐卡、Live2D、调试流、视频取景/旋转……）都经本宿主下发到
 * 当前的唯一 Presentation，部分用户选择记在这里；在同一块屏上重新 [show] 时会把这些选择
 * 与 [AirPlayPersistence] 中的持久值重新灌回。
 */
object ClusterProjectionHost {

    private const val TAG = "ClusterProjection"
    /**
     * Compared case-insensitively in looksLikeDashboard, where the "dashboard" substring test
     * already matches it.
     */
    private const val DASHBOARD_DISPLAY_NAME = "DashboardMapDisplay"

    /**
     * The only Presentation reference. show() replaces it, and dismiss() clears it before tearing
     * the old one down.
     */
    private var current: ClusterProjection? = null

    // ---- 会话内选择；为空时回落到 AirPlayPersistence 的持久值 ----
    private var currentMusicPosition: Pair<Int, Int>? = null
    /**
     * Holds x, y and scale, clamped to 0–100, 0–100 and 40–180 by setLive2DPlacement.
     */
    private var currentLive2DPlacement: Triple<Int, Int, Int>? = null
    /**
     * Stored already clamped to 0–100 on each axis; scale, font and transparency below are
     * likewise stored clamped.
     */
    private var currentGuidancePlacement: Pair<Int, Int>? = null
    private var currentGuidanceScale: Int? = null
    private var currentGuidanceFont: Int? = null
    private var currentGuidanceTransparency: Int? = null
    /**
     * Only ever holds active guidance: setGuidanceInfo drops inactive info, and
     * setSessionActive(false) sets this to null.
     */
    private var currentGuidanceInfo: RouteGuidanceInfo? = null
    private var sessionActive: Boolean = false

    /** 唯一 Presentation 是否已显示。 */
    fun isActive(): Boolean = current?.isShowing == true

    /** 当前唯一 Presentation 实际占用的 Display。 */
    fun currentDisplay(): Display? = current?.targetDisplay

    /** 当前唯一 Presentation 的遮罩层；没有或未显示时为空。 */
    fun overlayScreen(): ClusterOverlayScreen? = current?.takeIf { it.isShowing }?.overlayScreen()

    /** 当前生效的音乐卡位置。 */
    fun musicPosition(context: Context): Pair<Int, Int> = currentMusicPosition
        ?: AirPlayPersistence.loadClusterMusicWidgetPosition(context)

    /** 当前生效的 Live2D placement，同上。 */
    fun live2DPlacement(context: Context): Triple<Int, Int, Int> = currentLive2DPlacement
        ?: AirPlayPersistence.loadClusterLive2DPlacement(context)

    /**
     * Returns null unless both the session and the info are active, so after
     * setSessionActive(false) this is always null.
     */
    fun guidanceInfo(): RouteGuidanceInfo? = currentGuidanceInfo?.takeIf { sessionActive && it.active }

    fun guidancePlacement(context: Context): Pair<Int, Int> = currentGuidancePlacement
        ?: AirPlayPersistence.loadClusterGuidanceCardPlacement(context)

    fun guidanceScale(context: Context): Int = currentGuidanceScale
        ?: AirPlayPersistence.loadClusterGuidanceCardScale(context)

    fun guidanceFont(context: Context): Int = currentGuidanceFont
        ?: AirPlayPersistence.loadClusterGuidanceCardFont(context)

    fun guidanceTransparency(context: Context): Int = currentGuidanceTransparency
        ?: AirPlayPersistence.loadClusterGuidanceCardTransparency(context)

    /** 当前那块仪表副屏 Display，没有时为空。 */
    fun resolve(context: Context, targetDisplayId: Int): Display? =
        findDashboardDisplay(context, targetDisplayId)

    fun isAvailable(context: Context, targetDisplayId: Int): Boolean =
        findDashboardDisplay(context, targetDisplayId) != null

    /**
     * Case-insensitive substring match; for example, "Instrument Cluster 1" is accepted via
     * "cluster" and "instrument".
     */
    fun looksLikeDashboard(display: Display): Boolean {
        val name = display.name.orEmpty().lowercase()
        val dashboardName = DASHBOARD_DISPLAY_NAME.lowercase()
        return name == dashboardName ||
            name.contains("dashboard") ||
            name.contains("cluster") ||
            name.contains("instrument")
    }

    /**
     * 把唯一 Presentation 显示到仪表屏上；已在显示同一块屏就只重绑视频并重新灌回当前选择。
     * 返回是否成功占到屏。
     */
    fun show(
        context: Context,
        targetDisplayId: Int,
        onSurfaceChanged: (Surface?) -> Unit,
        logger: (String) -> Unit,
    ): Boolean {
        // Computed here only for logging; findDashboardDisplay builds its own list again.
        val candidates = candidates(context)
        logger("仪表窗口：系统副屏清单=" +
            (if (candidates.isEmpty()) "空" else candidates.joinToString { labelOf(it) }))
        val target = findDashboardDisplay(context, targetDisplayId)
        if (target == null) {
            logger("仪表窗口：没找到可用副屏（目标 displayId=$targetDisplayId）")
            Log.w(TAG, "No secondary display for displayId=$targetDisplayId; available=${candidates.joinToString { labelOf(it) }}")
            return false
        }
        // 已在显示同一块屏：只换 Surface，并重新灌回各项设置。
        current?.let { existing ->
            if (existing.isShowing && existing.targetDisplay.isValid &&
                existing.targetDisplay.displayId == target.displayId
            ) {
                // Reuse path: the Presentation stays up and only receives the new Surface plus
                // re-applied settings. Music position and Live2D placement here are read from
                // AirPlayPersistence directly, while guidance placement, scale, font and
                // transparency use the session values first.
                existing.rebind(onSurfaceChanged, logger)
                existing.setSessionActive(sessionActive)
                // 重新灌回视图/样式设置。
                existing.setViewport(AirPlayPersistence.loadClusterVideoViewport(context))
                existing.setRotation(AirPlayPersistence.loadClusterRotation(context))
                existing.setMusicWidgetScale(AirPlayPersistence.loadClusterMusicWidgetScale(context))
                val (mx, my) = AirPlayPersistence.loadClusterMusicWidgetPosition(context)
                existing.setMusicWidgetPosition(mx, my)
                existing.setMusicWidgetEnabled(AirPlayPersistence.loadClusterMusicWidget(context))
                existing.refreshFullScreenLyrics()
                existing.setLive2DEnabled(AirPlayPersistence.loadClusterLive2D(context))
                existing.setGuidanceInfo(currentGuidanceInfo)
                val guidance = currentGuidancePlacement
                    ?: AirPlayPersistence.loadClusterGuidanceCardPlacement(context)
                existing.setGuidancePlacement(
                    guidance.first,
                    guidance.second,
                    currentGuidanceScale ?: AirPlayPersistence.loadClusterGuidanceCardScale(context),
                    currentGuidanceFont ?: AirPlayPersistence.loadClusterGuidanceCardFont(context),
                )
                existing.setGuidanceTransparency(guidanceTransparency(context))
                val (x, y, scale) = AirPlayPersistence.loadClusterLive2DPlacement(context)
                existing.setLive2DPlacement(x, y, scale)
                return true
            }
            // Reached when the existing Presentation is hidden, its display is invalid, or it
            // targets another display; it is torn down before a new one is created.
            dismiss()
        }
        val projection = ClusterProjection(
            outerContext = context,
            targetDisplay = target,
            onSurfaceChanged = onSurfaceChanged,
            logger = logger,
            initialViewport = AirPlayPersistence.loadClusterVideoViewport(context),
        )
        // current is set only after show() succeeds. If show() throws a RuntimeException, current
        // stays null (already dismissed above) and false is returned.
        return try {
            projection.show()
            current = projection
            // Guidance and session state are pushed after showing, so a fresh Presentation starts
            // with the cached route.
            projection.setGuidanceInfo(currentGuidanceInfo)
            projection.setSessionActive(sessionActive)
            logger("仪表窗口：已显示 ${target.name}（id=${target.displayId}，${target.mode.physicalWidth}×${target.mode.physicalHeight}）")
            Log.i(TAG, "Presentation shown on displayId=${target.displayId} name=${target.name}")
            true
        } catch (e: RuntimeException) {
            logger("仪表窗口：显示失败 ${e.javaClass.simpleName}: ${e.message}")
            Log.e(TAG, "Presentation failed on displayId=${target.displayId}", e)
            false
        }
    }

    /** 撤掉唯一 Presentation。 */
    fun dismiss() {
        // Clearing current before dismissing means the host drops the reference even if dismiss
        // throws; runCatching swallows that failure.
        val projection = current ?: return
        current = null
        runCatching { projection.dismiss() }
    }

    /** 把新的视频 Surface 接进当前已显示的 Presentation；没有时忽略。 */
    fun rebind(onSurfaceChanged: (Surface?) -> Unit, logger: (String) -> Unit) {
        // Does nothing when there is no Presentation or it is not showing.
        current?.takeIf { it.isShowing }?.rebind(onSurfaceChanged, logger)
    }

    fun setSessionActive(active: Boolean) {
        sessionActive = active
        // Dropping cached guidance on session end keeps guidanceInfo() and later show() calls from
        // replaying the old route.
        if (!active) {
            currentGuidanceInfo = null
        }
        current?.setSessionActive(active)
    }

    fun setGuidanceInfo(info: RouteGuidanceInfo?) {
        // Inactive info becomes null both in the cache and on the Presentation.
        val normalized = info?.takeIf { it.active }
        currentGuidanceInfo = normalized
        current?.setGuidanceInfo(normalized)
    }

    fun setGuidanceCardEnabled(enabled: Boolean) {
        current?.setGuidanceCardEnabled(enabled)
    }

    fun setGuidancePlacement(x: Int, y: Int, scale: Int, font: Int) {
        // Cached values are clamped but the Presentation receives the raw arguments. For example,
        // x=120 caches 100 while 120 is forwarded.
        currentGuidancePlacement = x.coerceIn(0, 100) to y.coerceIn(0, 100)
        currentGuidanceScale = scale.coerceIn(50, 200)
        currentGuidanceFont = font.coerceIn(60, 160)
        current?.setGuidancePlacement(x, y, scale, font)
    }

    fun setGuidanceTransparency(percent: Int) {
        // Same pattern: the cache holds 0–100, and the raw percent is forwarded.
        currentGuidanceTransparency = percent.coerceIn(0, 100)
        current?.setGuidanceTransparency(percent)
    }

    // ---- 以下为控制下发：转给当前 Presentation；没有时忽略 ----
    fun setViewport(viewport: ClusterVideoViewport) { current?.setViewport(viewport) }
    /**
     * These forwarders cache nothing, so show() restores their effects only through
     * AirPlayPersistence or not at all.
     */
    fun setRotation(degrees: Int) { current?.setRotation(degrees) }
    fun setMusicWidgetScale(percent: Int) { current?.setMusicWidgetScale(percent) }
    fun setDebugStreamActive(active: Boolean) { current?.setDebugStreamActive(active) }
    fun setMusicWidgetEnabled(enabled: Boolean) { current?.setMusicWidgetEnabled(enabled) }
    fun setLive2DEnabled(enabled: Boolean) { current?.setLive2DEnabled(enabled) }
    fun setLive2DPlacement(x: Int, y: Int, scale: Int) {
        // Scale clamp here is 40–180, unlike the guidance card's 50–200; the raw values are
        // forwarded.
        currentLive2DPlacement = Triple(x.coerceIn(0, 100), y.coerceIn(0, 100), scale.coerceIn(40, 180))
        current?.setLive2DPlacement(x, y, scale)
    }
    fun reloadLive2DModel() { current?.reloadLive2DModel() }
    fun refreshFullScreenLyrics() { current?.refreshFullScreenLyrics() }
    fun setFullScreenLyricsHue(hue: Int) { current?.setFullScreenLyricsHue(hue) }
    fun setFullScreenLyricsSize(percent: Int) { current?.setFullScreenLyricsSize(percent) }
    fun setFullScreenLyricsDensity(percent: Int) { current?.setFullScreenLyricsDensity(percent) }
    fun setMusicWidgetPosition(xPercent: Int, yPercent: Int) {
        // Cached clamped to 0–100; raw percentages are forwarded.
        currentMusicPosition = xPercent.coerceIn(0, 100) to yPercent.coerceIn(0, 100)
        current?.setMusicWidgetPosition(xPercent, yPercent)
    }

    fun candidates(context: Context): List<Display> {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return emptyList()
        // A failing getDisplays call is treated as an empty list rather than propagated.
        val presentations = runCatching {
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        }.getOrNull().orEmpty()
        val all = runCatching { displayManager.displays }.getOrNull().orEmpty()
        // Presentation-category displays are listed first and distinctBy keeps the first
        // occurrence, so they lead the order. The default display, invalid displays and names
        // starting with "ActivityViewVirtualDisplay" are removed.
        return (presentations.asList() + all.asList()).filter { display ->
            display.isValid &&
                display.displayId != Display.DEFAULT_DISPLAY &&
                // 排除 ActivityView 创建的虚拟屏。
                !display.name.orEmpty().startsWith("ActivityViewVirtualDisplay", ignoreCase = true)
        }.distinctBy { it.displayId }
    }

    fun labelOf(display: Display): String {
        // display.mode can fail, so the size falls back to "未知尺寸"; a normal label reads like
        // "Name（id=2，1920×720）".
        val mode = runCatching { display.mode }.getOrNull()
        val size = if (mode != null) "${mode.physicalWidth}×${mode.physicalHeight}" else "未知尺寸"
        return "${display.name}（id=${display.displayId}，$size）"
    }

    /**
     * 依次按目标 displayId、名称像仪表屏、唯一的 Presentation 类副屏、唯一候选副屏来选屏。
     */
    private fun findDashboardDisplay(context: Context, targetDisplayId: Int): Display? {
        val candidates = candidates(context)
        // A negative targetDisplayId means no explicit target, so selection starts at the name
        // heuristic.
        if (targetDisplayId >= 0) {
            candidates.firstOrNull { it.displayId == targetDisplayId }?.let { return it }
        }
        // First name match in candidates order wins, which favours Presentation-category displays.
        candidates.firstOrNull(::looksLikeDashboard)?.let { return it }

        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return null
        val presentations = runCatching {
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        }.getOrNull().orEmpty()
            .filter { display -> candidates.any { it.displayId == display.displayId } }
        // singleOrNull yields null when two displays qualify. For example, candidates {2, 3}, both
        // Presentation-category and neither named like a dashboard, give null from both checks, so
        // show() fails.
        return presentations.singleOrNull() ?: candidates.singleOrNull()
    }
}
