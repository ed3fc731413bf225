/*
 * Bridges AirPlay session callbacks into the host activity's UI, display, reconnect and
 * instrument-cluster state. Every callback hands its work to the main thread through runOnUiThread
 * or mainHandler, so all writes to the activity's fields happen there. Most callbacks first drop
 * events from a stale controller, meaning controllerGeneration differs from
 * activity.restartGeneration, or events from a session that is no longer activeAirPlaySession.
 * When the menu is open, callbacks still do the core session bookkeeping and then return early,
 * before logging and later steps.
 */
package com.cynedex.carplay

import android.os.SystemClock
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.airplay.AirPlaySessionListener
import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.media.VideoDisplayMode
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bound to the controller generation that created it, so callbacks arriving after a restart are
 * ignored rather than touching the new session's state.
 */
internal class CarPlayHostSessionListener(
    private val activity: CarPlayHostActivity,
    private val controllerGeneration: Int
) : AirPlaySessionListener {
    /**
     * Counts onViewAreaSent calls so a delayed handler can tell whether a newer send has
     * superseded it.
     */
    private val viewAreaSends = AtomicInteger()

    @Suppress("DEPRECATION")
    override val wantsTrace: Boolean = false

    override fun onSessionActive(session: AirPlaySession) {
        activity.runOnUiThread {
            if (controllerGeneration != activity.restartGeneration) return@runOnUiThread
            // A different session object invalidates any pending main-stream recovery: the
            // generation is reset to -1 and the token is bumped, so work scheduled for the old
            // session no longer matches.
            if (activity.activeAirPlaySession !== session) {
                activity.mainStreamRecoveryGeneration = -1
                activity.mainStreamRecoveryToken++
            }
            activity.activeAirPlaySession = session
            activity.clusterDisconnectDisplayReleased = false
            activity.resetMainFramePresentation()
            activity.clearRetainedMainFrame()
            // Only when fast view areas are configured does the session's sent index decide the
            // display size; an out-of-range index keeps the previous activeDisplaySize.
            if (activity.fastViewAreaSizes.isNotEmpty()) {
                activity.viewAreaRequestGeneration++
                activity.activeViewAreaIndex = session.sentViewAreaIndex()
                activity.activeDisplaySize = activity.fastViewAreaSizes.getOrNull(activity.activeViewAreaIndex)
                    ?: activity.activeDisplaySize
                activity.pendingViewAreaIndex = null
                activity.unlockVideoViewSize()
            }
            activity.refreshDisplaySizeAfterLayout()
            activity.updateFastViewAreaViewport()
            activity.highResolutionSessionActiveAtMillis = SystemClock.elapsedRealtime()
            activity.clusterSessionDisconnected = false
            ClusterProjectionHost.setSessionActive(true)
            CarPlayBackgroundSession.active = true
            CarPlayCrashReporter.clearRestartHistory(activity)
            if (activity.sink?.hasRenderedMainFrame() == true) activity.wakeMainVideoAfterForeground("session active")
            activity.syncFlymeCallLink()
            activity.setConnectionStage("等待 CarPlay 主屏画面")
            activity.reconnectScheduled = false
            // Cancels any queued reconnect before resetting the counters, so a stale reconnect
            // cannot tear down the session that just came up.
            activity.pendingReconnect?.let { activity.mainHandler.removeCallbacks(it) }
            activity.pendingReconnect = null
            activity.reconnectAttempts = 0
            activity.syncAirPlayDarkMode()
            activity.appendLog("CarPlay 音频通道=${if (activity.bluetoothAudioActive) "蓝牙音乐" else "CarPlay"}")
            activity.syncSemanticKeyReceiver()
            activity.startMediaGuard()
            activity.startClusterLbsRefresh()
            activity.startMainVideoStartupWatchdog(session, controllerGeneration)
            activity.maybeLaunchBluetoothMusic()
            activity.audioDiagnostics?.snapshot("airplay-active")
            // Everything above runs even while the menu is open; the logging and cluster setup
            // below are skipped in that case.
            if (activity.menuOpen) return@runOnUiThread
            activity.appendLog("AirPlay session active")
            // 未启用仪表直投预览时记录 LBS 拦截与原车导航服务状态
            if (!AirPlayPersistence.loadClusterDirectPreview(activity)) {
                activity.appendLog(
                    "LBS飞屏拦截=${AirPlayPersistence.loadClusterLbsHook(activity)} " +
                        "原车导航服务状态=${ClusterOemNavigationGuard.state(activity)}"
                )
            }
            if (activity.clusterMapRequested && AirPlayPersistence.loadClusterEnabled(activity)) {
                activity.clusterMapRequested = true
                if (activity.controller?.isClusterMapRequested != true) {
                    activity.controller?.setClusterMapRequested(true)
                }
                activity.openClusterProjection("CarPlay 连接就绪")
            }
            activity.refreshClusterLbsHook()
            activity.maybeStartVehicleNavigationData()
            // True only when a web display factory is found for the sink and it owns the CLUSTER
            // mode; a null sink or missing factory yields false.
            val clusterDisplaySessionReady =
                CarPlayWebDisplayFactory.find(activity.sink)?.owns(VideoDisplayMode.CLUSTER) == true
            if (clusterDisplaySessionReady) {
                activity.sink?.setScreenEnabled(VideoDisplayMode.CLUSTER, true)
            }
            // Stream recovery for the cluster is scheduled if the user asked for the cluster map
            // or a cluster display is already owned.
            if (activity.clusterMapRequested || clusterDisplaySessionReady) {
                activity.scheduleClusterStreamRecovery(
                    controllerGeneration,
                    "首次建流"
                )
            }
        }
    }

    override fun onViewAreaSent(session: AirPlaySession, index: Int) {
        // 若延迟期间又收到请求或 index 变化，本次切换判断直接取消。
        val sequence = viewAreaSends.incrementAndGet()
        activity.mainHandler.postDelayed({
            if (controllerGeneration != activity.restartGeneration ||
                activity.activeAirPlaySession !== session ||
                viewAreaSends.get() != sequence ||
                session.sentViewAreaIndex() != index
            ) return@postDelayed
            // An index with no configured size is ignored, leaving the current view area
            // unchanged.
            val size = activity.fastViewAreaSizes.getOrNull(index) ?: return@postDelayed
            activity.activeViewAreaIndex = index
            activity.activeDisplaySize = size
            // Clears the pending index only if this send is the one that was waiting.
            if (activity.pendingViewAreaIndex == index) activity.pendingViewAreaIndex = null
            activity.viewAreaRetryCount = 0
            activity.updateFastViewAreaViewport()
            activity.refreshDisplaySizeAfterLayout()
        }, 100L)
    }

    override fun onKeepAlive(session: AirPlaySession, received: Long, gapMillis: Long) {
        // Unlike most callbacks this checks only session identity, not the controller generation.
        activity.mainHandler.post {
            if (activity.activeAirPlaySession !== session) return@post
            val now = System.currentTimeMillis()
            // Persists the keepalive time at most once every 2 s to limit writes.
            if (now - activity.keepAlivePersistAt >= 2_000L) {
                activity.keepAlivePersistAt = now
                AirPlayPersistence.saveKeepAliveLastAtMillis(activity, now)
            }
            // The first three packets are always logged; after that, at most one line every 30 s.
            // A negative gap marks the first packet, for which there is no previous one.
            if (received <= 3 || now - activity.keepAliveLoggedAt >= 30_000L) {
                activity.keepAliveLoggedAt = now
                activity.appendLog(
                    "AirPlay keepalive：第 $received 个包" +
                        if (gapMillis < 0L) "（iPhone 开始发保活包，车机已回）" else "，距上一个 ${gapMillis}ms"
                )
            }
        }
    }

    override fun onHostUiRequested(session: AirPlaySession) {
        activity.runOnUiThread {
            if (activity.activeAirPlaySession !== session) return@runOnUiThread
            // A static flag, so it survives beyond this listener and this activity instance.
            CarPlayHostActivity.userRequestedHome = true
            // 用户主动请求回到车机主页，结束开机保护
            activity.endBootGuard()
            activity.appendLog("CarPlay 请求车机主页：让出前台，会话继续在后台运行")
        }
    }

    override fun onDebugLog(message: String) {
        // A line that redaction rejects, by returning null, is dropped before any main-thread work
        // is posted.
        val safeLine = DiagnosticRedactor.redact(message) ?: return
        activity.runOnUiThread {
            if (controllerGeneration != activity.restartGeneration) return@runOnUiThread
            // The diagnostic snapshot is recorded even while the menu is open.
            DisplayDiagnosticSnapshot.record(
                activity,
                activity.displayDiagnosticAttempt,
                safeLine
            )
            // The handshake panel refreshes only when the timeline reports that it accepted the
            // line.
            if (activity.handshakeTimeline?.accept(safeLine, System.currentTimeMillis()) == true) {
                activity.handshakePanel?.notifyChanged()
            }
            if (activity.menuOpen) return@runOnUiThread
            if (safeLine.startsWith("TRACE ")) {
                // TRACE 行只写入文件日志，不进 UI
                activity.appendFileLog(safeLine)
            } else {
                activity.appendLog(safeLine)
            }
        }
    }

    override fun onTransportError(message: String) {
        activity.runOnUiThread {
            if (controllerGeneration != activity.restartGeneration) return@runOnUiThread
            // With no active session and a reconnect already scheduled, a repeated error is
            // ignored so only one reconnect runs.
            if (activity.activeAirPlaySession == null && activity.reconnectScheduled) return@runOnUiThread
            activity.backOffUnstableHighResolution("CarPlay transport error")
            activity.activeAirPlaySession = null
            activity.clearRetainedMainFrame()
            CarPlayBackgroundSession.active = false
            activity.releaseSessionMediaControls()
            activity.stopClusterLbsRefresh()
            activity.clearClusterAfterDisconnect("CarPlay 传输异常")
            // Session state is always torn down; only clearing the stream types and starting a
            // reconnect are skipped while the menu is open.
            if (activity.menuOpen) return@runOnUiThread
            activity.activeScreenStreamTypes.clear()
            activity.setConnectionStage("Transport error; reconnecting")
            activity.appendLog("CarPlay transport error: $message; reconnecting from scratch")
            activity.reconnectAfterLoss("CarPlay transport error: $message")
        }
    }

    override fun onSessionEnded(session: AirPlaySession) {
        activity.runOnUiThread {
            if (controllerGeneration != activity.restartGeneration) return@runOnUiThread
            // An end notice for a session other than the active one is ignored, so a late event
            // from an old session cannot drop the current one.
            if (activity.activeAirPlaySession != null && activity.activeAirPlaySession !== session) return@runOnUiThread
            // Already torn down by a cluster disconnect, so no second teardown or reconnect
            // happens.
            if (activity.activeAirPlaySession == null && activity.clusterSessionDisconnected) return@runOnUiThread
            activity.backOffUnstableHighResolution("AirPlay session ended")
            activity.activeAirPlaySession = null
            activity.clearRetainedMainFrame()
            activity.audioDiagnostics?.snapshot("airplay-ended")
            CarPlayBackgroundSession.active = false
            activity.releaseSessionMediaControls()
            activity.stopClusterLbsRefresh()
            activity.clearClusterAfterDisconnect("AirPlay 会话结束")
            if (activity.menuOpen) return@runOnUiThread
            activity.activeScreenStreamTypes.clear()
            activity.setConnectionStage("CarPlay session ended; reconnecting")
            activity.appendLog("AirPlay session ended; reconnecting from scratch")
            activity.reconnectAfterLoss("AirPlay session ended")
        }
    }

    override fun onRouteGuidance(active: Boolean, detail: String) {
        activity.runOnUiThread {
            if (controllerGeneration != activity.restartGeneration) return@runOnUiThread
            if (activity.activeAirPlaySession == null) return@runOnUiThread
            if (active) {
                // Returns true when an end was still pending, meaning guidance resumed after a
                // reroute and the projection is still up.
                val resumedAfterReroute = activity.cancelPendingRouteGuidanceEnd()
                activity.appendLog(
                    "iPhone 导航引导：$detail" +
                        if (resumedAfterReroute) "（重算路后恢复，仪表卡片与飞屏未撤）" else ""
                )
                // The projection opens only on a transition from not navigating, and never after a
                // reroute resume.
                val shouldOpenProjection = !activity.iphoneNavigating && !resumedAfterReroute
                activity.iphoneNavigating = true
                if (shouldOpenProjection && AirPlayPersistence.loadClusterEnabled(activity)) {
                    activity.openClusterProjection("iPhone 开始导航")
                }
                activity.refreshClusterLbsHook()
                // 仅在 HUD 音频调校开启或未启用仪表直投预览时读取原车导航数据
                val readsVehicleNavigation = AirPlayPersistence.loadFlymeAutoHudAudioTuning(activity) ||
                    !AirPlayPersistence.loadClusterDirectPreview(activity)
                if (readsVehicleNavigation) {
                    activity.maybeStartVehicleNavigationData()
                    ClusterDimController.setNavigationStatus(true) { activity.appendLog(it) }
                }
            } else {
                activity.appendLog("iPhone 导航结束：$detail")
                // route-state 引起的结束延后处理
                if (detail.startsWith("route-state=")) {
                    activity.scheduleRouteGuidanceEnd(detail)
                    return@runOnUiThread
                }
                activity.cancelPendingRouteGuidanceEnd()
                activity.applyRouteGuidanceEnd()
            }
        }
    }

    override fun onRouteGuidanceInfo(info: RouteGuidanceInfo) {
        activity.runOnUiThread {
            if (controllerGeneration != activity.restartGeneration) return@runOnUiThread
            if (activity.activeAirPlaySession == null) return@runOnUiThread
            // 结束去抖中或仍在导航时，忽略非活跃的引导信息。
            if (!info.active && (activity.pendingRouteGuidanceEnd != null || activity.iphoneNavigating)) return@runOnUiThread

            ClusterProjectionHost.setGuidanceInfo(info)
            if (info.active && (AirPlayPersistence.loadFlymeAutoHudAudioTuning(activity) ||
                    !AirPlayPersistence.loadClusterDirectPreview(activity))) {
                activity.maybeStartVehicleNavigationData()
                // 将 iPhone 的 maneuverType 映射为仪表转向箭头，-1 表示未知类型
                val turnId = ClusterTurnMapper.toVehicleTurnId(
                    info.maneuverType,
                    AirPlayPersistence.loadClusterTurnMap(activity),
                )
                info.maneuverType?.let { AirPlayPersistence.saveLastManeuverType(activity, it) }

                val haveTurn = turnId != -1
                if (haveTurn) activity.lastClusterTurnId = turnId
                // An unknown type falls back to the last positive turn id, else 0. Example: last
                // mapped 5, now unknown, gives 5; nothing mapped yet gives 0.
                val effectiveTurn = if (haveTurn) turnId else activity.lastClusterTurnId.takeIf { it > 0 } ?: 0
                val turnLog = "仪表转向：iPhone type=${info.maneuverType} → turnId=$effectiveTurn" +
                    if (haveTurn) "（已映射）" else "（未知类型，沿用上一个箭头）"
                // Logs only when the text changes, to avoid repeating the same line for every
                // update.
                if (turnLog != activity.lastClusterTurnLog) {
                    activity.lastClusterTurnLog = turnLog
                    activity.appendLog(turnLog)
                }

                // 记住最近一次非空道路名，字段为空时沿用，都没有则用占位名
                info.nextRoadName?.takeIf { it.isNotBlank() }?.let { activity.lastClusterRoadName = it }
                // Missing distances and time below become 0.
                val nextRoadForCluster = activity.lastClusterRoadName ?: "内部道路"
                val raw = ClusterNavInfo(
                    ClusterNavInfo.STATUS_SUCCEED,
                    info.distanceToNextM ?: 0L,
                    info.distanceRemainingM ?: 0L,
                    info.timeRemainingSeconds ?: 0L,
                    0,
                    effectiveTurn,
                    "",
                    nextRoadForCluster,
                )
                // Only info carrying vehicle guidance passes through the stabilizer; other info
                // goes to the cluster unchanged.
                val out = if (raw.hasVehicleGuidance()) activity.clusterGuidanceStabilizer.accept(raw) else raw
                ClusterDimController.update(out) { activity.appendLog(it) }

                // 有真实引导数据但仪表投屏未运行或仍需首次推送时，最多每 10 秒重新打开一次
                if (raw.hasVehicleGuidance() && AirPlayPersistence.loadClusterEnabled(activity)
                    && activity.clusterMapRequested
                    && (!ClusterDimController.isProjectionActive() || ClusterDimController.needsInitialGuidancePush())
                ) {
                    val now = SystemClock.elapsedRealtime()
                    // Zero means never recovered. Example: now 25 000 ms, last 18 000 ms, so 7 000
                    // ms is under 10 000 and no reopen happens.
                    if (activity.lastClusterAutoRecoverAt == 0L ||
                        now - activity.lastClusterAutoRecoverAt >= 10_000L
                    ) {
                        activity.lastClusterAutoRecoverAt = now
                        activity.openClusterProjection("真实导航数据已到达")
                    }
                }
            }
        }
    }
}
