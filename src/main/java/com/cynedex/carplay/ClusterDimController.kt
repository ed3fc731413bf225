package com.cynedex.carplay

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * 通过反射调用车厂仪表服务（DimInteraction / INaviInteraction），
 * 负责仪表投屏的开关以及 TBT 导航卡片的推送。
 */
object ClusterDimController {
    private const val API = "com.jallatec.xui.adaptapi.diminteraction.DimInteraction"
    private const val NAVI_IFACE = "com.jallatec.xui.adaptapi.diminteraction.INaviInteraction"
    private const val NAVI_INFO = "$NAVI_IFACE\$INavigationInfo"
    private const val LANE_INFO = "$NAVI_IFACE\$ILaneInfo"
    private const val NAVI_CALLBACK = "$NAVI_IFACE\$INavigationInteractionCallback"
    private const val APP_TYPE_DEFAULT = 0
    private const val APP_TYPE_AMAP = 1
    private const val PROP = "sys.jallatec.navsyncscreen.status"
    /**
     * Minimum gap between non-forced TBT pushes, also used to time the deferred push.
     */
    private const val PUSH_INTERVAL_MS = 500L
    private const val PUSH_LOG_INTERVAL_MS = 10_000L
    private const val OPEN_RETRY_INTERVAL_MS = 10_000L
    private const val RELEASE_RETRY_WINDOW_MS = 12_000L

    private const val POWER_WAIT_TICK_MS = 250L
    private const val POWER_WAIT_TICKS = 20  // 最多等 5 秒

    @Volatile
    private var dim: Any? = null
    @Volatile
    private var navi: Any? = null
    @Volatile
    private var naviCallback: Any? = null
    @Volatile
    private var callbackOwner: Any? = null
    private var lastOpenAttemptMs = 0L
    @Volatile
    private var navigationOnly = false
    @Volatile
    private var navigationOnlyIdleIcon = false
    @Volatile
    private var navigationCleanupPending = false
    @Volatile
    private var oemNavigationStartNotified = false
    @Volatile
    private var oemNavigationStartUnsupported = false
    /**
     * The card the vendor service is taken to show. Null makes the next guidance push a full,
     * forced one.
     */
    @Volatile
    private var lastPushed: ClusterNavInfo? = null
    @Volatile
    private var lastPushMs = 0L
    private var lastPushLogMs = 0L
    private var lastIncompleteLogMs = 0L
    @Volatile
    private var lastPostWindowDimSwitchMs = 0L
    @Volatile
    private var bootstrapPushed = false
    @Volatile
    private var connected = false
    @Volatile
    private var lastLog = "尚未尝试"
    @Volatile
    private var flymeAutoTuning = false
    @Volatile
    var tbtRequiresRealGuidance = false
    @Volatile
    private var projectionWithoutGuidance = false
    @Volatile
    private var flymeNavigationStartNotified = false
    @Volatile
    private var flymeFirstGuidanceScalarsSent = false
    private val flymeTbtHandler = Handler(Looper.getMainLooper())
    private var pendingFlymeTbt: Runnable? = null
    /**
     * The latest complete guidance with status forced to 1, or the placeholder. Deferred pushes
     * read from here.
     */
    @Volatile
    private var navInfo = ClusterNavInfo.placeholder()


    /**
     * Flags are reset on the false-to-true switch so the start notification and first scalars go
     * out again. Disabling also drops a queued deferred push.
     */
    fun setFlymeAutoTuning(enabled: Boolean) {
        if (enabled && !flymeAutoTuning) {
            flymeNavigationStartNotified = false
            oemNavigationStartNotified = false
            flymeFirstGuidanceScalarsSent = false
        }
        flymeAutoTuning = enabled
        if (!enabled) {
            cancelPendingFlymeTbt()
            flymeNavigationStartNotified = false
            oemNavigationStartNotified = false
            flymeFirstGuidanceScalarsSent = false
        }
    }

    private fun cancelPendingFlymeTbt() {
        pendingFlymeTbt?.let(flymeTbtHandler::removeCallbacks)
        pendingFlymeTbt = null
    }

    private fun scheduleFlymeTbt(logger: (String) -> Unit) {
        // At most one deferred push is queued. Later updates only refresh navInfo, which the
        // runnable reads when it fires.
        if (pendingFlymeTbt != null) return
        // Waits out the rest of the throttle window, at least 1 ms, and the extra 10 ms lands the
        // run just past it. Example: a last push 200 ms ago gives 300 + 10 = 310 ms.
        val delay = (PUSH_INTERVAL_MS - (System.currentTimeMillis() - lastPushMs))
            .coerceAtLeast(1L)
        val pending = Runnable {
            pendingFlymeTbt = null
            val current = navInfo
            // Reads navInfo at run time, so the newest data is sent. Nothing is sent if guidance
            // ended or this card is already shown.
            if (current.hasVehicleGuidance() && lastPushed != current) {
                update(current, logger)
            }
        }
        pendingFlymeTbt = pending
        flymeTbtHandler.postDelayed(pending, delay + 10L)
    }

    /** 只获取车厂导航接口并刷新 TBT，不请求仪表投屏。 */
    fun prepareNavigationOnly(
        context: Context,
        logger: (String) -> Unit,
        stillCurrent: () -> Boolean,
        showIdleIcon: Boolean,
        projectionEnabled: Boolean = false,
    ): Boolean {
        // stillCurrent is checked again after navigationAccess, which can block for seconds while
        // connecting.
        if (!stillCurrent()) return false
        return runCatching {
            val api = Class.forName(API)
            val access = navigationAccess(context, api, logger) ?: return false
            val naviObj = access.second
            if (!stillCurrent()) return false
            // Navigation-only mode and the idle icon apply only while projection is disabled.
            navigationOnly = !projectionEnabled
            navigationOnlyIdleIcon = !projectionEnabled && showIdleIcon
            val current = navInfo.takeIf { it.hasVehicleGuidance() }
            // Re-pushes when the card changed, or under HUD tuning while the start notification
            // has not gone out.
            if (current != null && (lastPushed != current || (flymeAutoTuning && !flymeNavigationStartNotified))) {
                pushTbt(naviObj, current, logger, forceRefresh = true)
            } else if (current == null && navigationOnlyIdleIcon && lastPushed == null) {
                pushTbt(naviObj, waitingNavigationCard(), logger, forceRefresh = true)
            }
            logger("导航数据：接口已初始化，HUD=$flymeAutoTuning，投屏独立管理，等待图标=$navigationOnlyIdleIcon")
            true
        }.getOrElse { throwable ->
            logger("导航数据：车机接口不可用 ${throwable.message ?: throwable.javaClass.simpleName}")
            false
        }
    }

    private fun navigationAccess(
        context: Context,
        api: Class<*>,
        logger: (String) -> Unit,
    ): Pair<Any, Any>? {
        val instance = dim ?: run {
            val create = api.getMethod("create", Context::class.java)
            // The instance is cached in this singleton, so only the application context is passed.
            create.invoke(null, context.applicationContext)
        }
        if (instance == null) {
            logger("仪表开屏：DimInteraction.create() 返回 null")
            return null
        }
        dim = instance
        connect(instance, logger)
        val getNavi = instance.javaClass.getMethod("getNaviInteraction")
        val naviObj = getNavi.invoke(instance)
        if (naviObj == null) {
            logger("仪表开屏：getNaviInteraction() 返回 null")
            return null
        }
        navi = naviObj
        return instance to naviObj
    }

    /**
     * Reflection errors propagate to the caller. connect waits at most 4 ticks and logs nothing.
     */
    internal fun mediaInteraction(context: Context): Any? {
        val api = Class.forName(API)
        val instance = dim ?: run {
            val create = api.getMethod("create", Context::class.java)
            create.invoke(null, context.applicationContext)
        } ?: return null
        dim = instance
        connect(instance, {}, maxTicks = 4)
        val getter = instance.javaClass.getMethod("getMediaInteraction")
        return getter.invoke(instance)
    }

    /**
     * 请求车厂把仪表切到我方画面，并注册导航回调。
     * 有真实导航时先写入导航卡片再请求投屏；没有时直接请求投屏。
     */
    fun open(
        context: Context,
        logger: (String) -> Unit,
        forceRefresh: Boolean = false,
        allowBootstrap: Boolean = false,
    ): Boolean {
        // open() always leaves navigation-only mode, so close() takes the full cleanup path
        // afterwards.
        navigationOnly = false
        val currentNav = navInfo.takeIf { it.hasVehicleGuidance() }
        val projecting = isProjectionActive()
        val hasDisplaySource = readProp() == "1"
        // Nothing to do when projection is active, the property is 1, any pending guidance card
        // has been pushed and any requested bootstrap card is in place.
        if (!forceRefresh && projecting && hasDisplaySource && (currentNav == null || lastPushed != null) &&
            (!allowBootstrap || bootstrapPushed)
        ) {
            return true
        }
        val now = System.currentTimeMillis()
        // Rate limit for open attempts. It is bypassed by forceRefresh or when real guidance still
        // awaits its first push.
        if (!forceRefresh && now - lastOpenAttemptMs < OPEN_RETRY_INTERVAL_MS &&
            (currentNav == null || lastPushed != null)
        ) {
            logger("仪表开屏：距上次请求不足 10s，本次不重复打扰车服务，当前 isScreenProjection=false")
            return false
        }
        lastOpenAttemptMs = now
        lastLog = "开始"

        val api = runCatching { Class.forName(API) }.getOrNull()
        if (api == null) {
            logger("仪表开屏：车机没有 $API，跳过（非 JallaTec 设备）")
            lastLog = "非 JallaTec 设备"
            return false
        }

        return runCatching {
            val access = navigationAccess(context, api, logger) ?: return false
            val instance = access.first
            val naviObj = access.second
            registerNavigationCallback(naviObj, logger)
            // Does not fail when the power service stays unbound. The switch is still requested,
            // and later retries check again.
            awaitPowerOperation(naviObj, logger)
            val payload = navInfo.takeIf { it.hasVehicleGuidance() }
            if (payload == null) {
                if (allowBootstrap && (!bootstrapPushed || forceRefresh) &&
                    pushTbt(naviObj, waitingNavigationCard(), logger, forceRefresh = true)
                ) {
                    bootstrapPushed = true
                    // The waiting card is not kept as lastPushed, so the first real guidance is
                    // pushed in full rather than diffed against it.
                    lastPushed = null
                    logger("仪表开屏：已写入等待导航的临时激活数据；真实导航到达后立即覆盖")
                }
                val name = context.javaClass.name
                val method = instance.javaClass.getMethod(
                    "setPresentationToDimSwitch",
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                )
                // Marked before the switch call so a throw still leaves close() something to
                // release.
                navigationCleanupPending = true
                method.invoke(instance, APP_TYPE_DEFAULT, context.packageName, name, true)
                val screenProjection = isScreenProjection(naviObj)
                val reasserted = reassertDisplaySource(naviObj, logger)
                // Projection without guidance counts only when the property also reads 1.
                projectionWithoutGuidance = (screenProjection || reasserted) && readProp() == "1"
                logger("仪表开屏：无导航直接请求飞屏 result=$projectionWithoutGuidance video111 由仪表窗口显示；临时卡片不会当作真实路线缓存")
                lastLog = "无导航直接飞屏=$projectionWithoutGuidance"
                return projectionWithoutGuidance
            }
            logger("仪表 TBT：用真实导航数据开屏（路名=${payload.nextGuidancePointName}）")
            // The real card must be accepted before any switch is requested; otherwise no switch
            // is sent.
            if (!pushTbt(naviObj, payload.withStatus(ClusterNavInfo.STATUS_SUCCEED), logger, forceRefresh = true)) {
                lastLog = "真实导航卡片写入失败"
                return false
            }
            bootstrapPushed = false
            val name = context.javaClass.name
            val method = instance.javaClass.getMethod(
                "setPresentationToDimSwitch",
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
            )
            val showOption = showOption(instance)
            logger("仪表开屏：车机投屏策略 getShowPresentationOption()=$showOption")
            navigationCleanupPending = true
            var ok = false
            // 依次用两种 app 类型请求投屏，车厂放行即停止
            for (appType in intArrayOf(APP_TYPE_DEFAULT, APP_TYPE_AMAP)) {
                method.invoke(instance, appType, context.packageName, name, true)
                logger("仪表开屏：已请求 setPresentationToDimSwitch(app=$appType, pkg=${context.packageName}, cls=$name, on=true)")
                // Each app type is checked once immediately and once after 500 ms, so the loop can
                // block for about 1 s plus call time.
                ok = isScreenProjection(naviObj)
                if (!ok) {
                    runCatching { Thread.sleep(500L) }
                    ok = isScreenProjection(naviObj)
                }
                if (ok) break
            }
            if (ok) {
                reassertDisplaySource(naviObj, logger)
            }
            if (ok) {
                projectionWithoutGuidance = false
            }
            logger(
                "仪表开屏：sys.jallatec.navsyncscreen.status=${readProp()}；" +
                "isScreenProjection=$ok；" +
                "mPowerOperation=${powerOperationReady(naviObj).let { if (it == true) "已就绪" else "null" }}；" +
                if (ok) "车厂已放行投屏" else "车厂未放行（放行要同时满足：属性=1、mPowerOperation 非 null、TBT 状态非 0）",
            )
            lastLog = "属性=${readProp()} isScreenProjection=$ok"
            ok
        }.getOrElse {
            val message = it.message ?: it.javaClass.simpleName
            logger("仪表开屏：调用失败 $message")
            lastLog = "异常：$message"
            false
        }
    }

    /** 收回车厂仪表：清空 TBT、通知停止转向，再关闭投屏直到属性不再为 1。 */
    fun close(
        context: Context,
        logger: (String) -> Unit,
        retryWindowMs: Long = 3_000L,
        keepNavigationCallback: Boolean = false,
        keepHudNavigation: Boolean = false,
    ): Boolean {
        // Computed before any flag below is reset. It decides whether the vendor close path runs
        // at all.
        val hadOwnedMappingResources =
            navigationCleanupPending || navigationOnly || projectionWithoutGuidance ||
                bootstrapPushed || naviCallback != null || lastPushed != null ||
                oemNavigationStartNotified || flymeNavigationStartNotified || isScreenProjection(navi)
        if (keepHudNavigation && flymeAutoTuning) {
            // 保留 HUD 导航：只收回显示源，不清 TBT
            val wasNavigationOnly = navigationOnly
            navigationOnly = true
            navigationOnlyIdleIcon = false
            projectionWithoutGuidance = false
            bootstrapPushed = false
            lastOpenAttemptMs = 0L
            // Parsed as (!wasNavigationOnly && dim != null) || readProp() == "1". Release runs
            // when projection may have been ours or the property still shows a source.
            return if (!wasNavigationOnly && dim != null || readProp() == "1") {
                releaseDisplaySource(context, logger, retryWindowMs)
            } else {
                true
            }
        }
        flymeNavigationStartNotified = false
        oemNavigationStartNotified = false
        oemNavigationStartUnsupported = false
        flymeFirstGuidanceScalarsSent = false
        cancelPendingFlymeTbt()
        if (navigationOnly) {
            navigationOnly = false
            navigationOnlyIdleIcon = false
            stopNavigationOnlyCard(logger)
            if (!keepNavigationCallback) {
                navi?.let(::unregisterNavigationCallback)
            }
            // Navigation-only mode sends no display switch. Cleanup stays pending only while the
            // property still reads 1.
            navigationCleanupPending = readProp() == "1"
            lastLog = "已收回小组件"
            return true
        }
        // Reset before the clearing push below, so pushTbt sends the placeholder and refuses any
        // stale guidance card.
        navInfo = ClusterNavInfo.placeholder()
        lastPushed = null
        projectionWithoutGuidance = false
        bootstrapPushed = false
        // Zero lets the next open() run without the 10 s retry wait.
        lastOpenAttemptMs = 0L
        // Nothing was ours and no source is left, so the vendor service is not touched.
        if (!hadOwnedMappingResources && readProp() != "1") {
            lastLog = "无待收回的仪表导航"
            logger("仪表收屏：未使用仪表导航且无显示源残留，跳过车厂收屏")
            return true
        }
        navigationCleanupPending = true
        val api = runCatching { Class.forName(API) }.getOrNull()
        if (api == null) {
            navigationCleanupPending = false
            lastLog = "非 JallaTec 设备"
            return true
        }
        val instance = dim
        // The instance was never created and the property is not 1, so there is nothing to release
        // on the vendor side.
        if (instance == null && readProp() != "1") {
            navigationCleanupPending = false
            lastLog = "已收回"
            return true
        }

        val freshInstance = instance ?: runCatching {
            api.getMethod("create", Context::class.java).invoke(null, context.applicationContext)
        }.getOrNull()
        if (freshInstance == null) {
            logger("仪表收屏：取不到 DimInteraction，sys.jallatec.navsyncscreen.status=${readProp()}")
            lastLog = "收回失败：DIM 不可用"
            return false
        }
        dim = freshInstance
        connect(freshInstance, logger, maxTicks = 4)
        val naviObj = navi ?: runCatching {
            freshInstance.javaClass.getMethod("getNaviInteraction").invoke(freshInstance)
        }.getOrNull()
        navi = naviObj
        return runCatching {
            if (naviObj != null) {
                pushTbt(naviObj, navInfo, logger, forceRefresh = true)
                runCatching {
                    naviObj.javaClass.getMethod("notifyTurnByTurnStopped").invoke(naviObj)
                }
                if (!keepNavigationCallback) {
                    unregisterNavigationCallback(naviObj)
                }
            }
            // At least one attempt is made even with a zero window. The default 3_000 ms with 300
            // ms pauses gives about 10 attempts, and the calling thread blocks meanwhile.
            val deadline = System.currentTimeMillis() + retryWindowMs
            var attempts = 0
            var ok = false
            do {
                attempts++
                ok = runCatching {
                    freshInstance.javaClass.getMethod(
                        "setPresentationToDimSwitch",
                        Int::class.javaPrimitiveType,
                        String::class.java,
                        String::class.java,
                        Boolean::class.javaPrimitiveType,
                    ).invoke(freshInstance, APP_TYPE_DEFAULT, context.packageName, context.javaClass.name, false)
                    // Success means the property no longer reads "1". An unset property ("-1") and
                    // an unreadable one ("?") also count.
                    readProp() != "1"
                }.getOrDefault(false)
                if (ok || System.currentTimeMillis() >= deadline) break
                runCatching { Thread.sleep(300L) }
            } while (true)
            logger(
                "仪表收屏：" + (if (ok) "已收回" else "仍未收回") +
                    "（尝试 $attempts 次，sys.jallatec.navsyncscreen.status=${readProp()}）",
            )
            // On failure navigationCleanupPending stays true, so a later close() does not skip the
            // vendor path.
            if (ok) {
                navigationCleanupPending = false
                lastPushed = null
            }
            lastLog = if (ok) "已收回" else "收回失败：属性仍为 1"
            ok
        }.getOrElse { throwable ->
            logger("仪表收屏：收回失败 ${throwable.message ?: throwable.javaClass.simpleName}")
            lastLog = "收回异常：${throwable.javaClass.simpleName}"
            false
        }
    }

    /**
     * 收回车厂显示源，但不停止 INaviInteraction 的 TBT。
     */
    fun releaseDisplaySource(
        context: Context,
        logger: (String) -> Unit,
        retryWindowMs: Long = RELEASE_RETRY_WINDOW_MS,
    ): Boolean {
        val api = runCatching { Class.forName(API) }.getOrNull()
        if (api == null) {
            lastLog = "非 JallaTec 设备"
            // Not an JallaTec head unit, so there is nothing to release and the call reports success.
            return true
        }
        val instance = dim ?: runCatching {
            api.getMethod("create", Context::class.java).invoke(null, context.applicationContext)
        }.getOrNull()
        if (instance == null) {
            logger("仪表：取不到 DimInteraction，sys.jallatec.navsyncscreen.status=${readProp()}")
            lastLog = "收回显示源失败：DIM 不可用"
            return false
        }

        dim = instance
        connect(instance, logger, maxTicks = 4)
        // Same loop as close() but without clearing TBT or unregistering the callback. The 12 s
        // default gives about 40 attempts.
        val deadline = System.currentTimeMillis() + retryWindowMs
        var attempts = 0
        var ok = false
        do {
            attempts++
            ok = runCatching {
                instance.javaClass.getMethod(
                    "setPresentationToDimSwitch",
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                ).invoke(instance, APP_TYPE_DEFAULT, context.packageName, context.javaClass.name, false)
                readProp() != "1"
            }.getOrDefault(false)
            if (ok || System.currentTimeMillis() >= deadline) break
            logger("仪表：显示源尚未收回（sys.jallatec.navsyncscreen.status=${readProp()}），第 $attempts 次重试…")
            runCatching { Thread.sleep(300L) }
        } while (true)
        logger("仪表：已收回车厂显示源（尝试 $attempts 次，TBT 保留）${if (ok) "" else "，但属性仍为 1"}")
        lastLog = if (ok) "已收回显示源（TBT 保留）" else "收回显示源失败：属性仍为 1"
        return ok
    }

    fun status(): String = lastLog

    /** 输出仪表投屏相关的诊断状态。 */
    fun dumpState(logger: (String) -> Unit, windowShown: Boolean, surfaceReady: Boolean) {
        val naviObj = navi
        logger(
            "仪表诊断：属性=${readProp()}；isScreenProjection=${isScreenProjection(naviObj)}；" +
            "mPowerOperation=${powerOperationReady(naviObj).let { if (it == true) "已就绪" else "null" }}；" +
            "真实TBT=${hasRealGuidance()}；lastPushed=${lastPushed != null}；窗口已显示=$windowShown；Surface就绪=$surfaceReady",
        )
    }

    /** 已投屏（或无导航直接飞屏）且车厂属性为 1 时视为投屏中。 */
    fun isProjectionActive(): Boolean = (isScreenProjection(navi) || projectionWithoutGuidance) && readProp() == "1"

    fun hasRealGuidance(): Boolean = navInfo.hasVehicleGuidance()

    /** 已有真实导航但还没推送过导航卡片。 */
    fun needsInitialGuidancePush(): Boolean = navInfo.hasVehicleGuidance() && lastPushed == null

    private fun registerNavigationCallback(naviObj: Any, logger: (String) -> Unit) {
        // Registering again for the same service object does nothing.
        if (callbackOwner === naviObj && naviCallback != null) return
        runCatching {
            val callbackInterface = Class.forName(NAVI_CALLBACK)
            // A callback held by a different service object is first unregistered from its owner,
            // so only one stays registered.
            callbackOwner?.let { owner ->
                naviCallback?.let { callback ->
                    runCatching {
                        owner.javaClass.getMethod(
                            "unregisterNavigationInteractionCallback",
                            callbackInterface,
                        ).invoke(owner, callback)
                    }
                }
            }
            val callback = Proxy.newProxyInstance(
                callbackInterface.classLoader,
                arrayOf(callbackInterface),
            ) { proxy, method, args ->
                when (method.name) {
                    "onDoInteractionAction" -> {
                        logger("仪表开屏：收到车厂交互请求 action=${args?.firstOrNull()}（一次性通知，不切源）")
                        null
                    }
                    // 代理也会收到 Object 方法调用，需显式处理
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "CarPlayClusterNavigationCallback"
                    else -> null
                }
            }
            val register = naviObj.javaClass.getMethod("registerNavigationInteractionCallback", callbackInterface)
            register.invoke(naviObj, callback)
            // The proxy is kept so the same instance can be passed to unregister.
            naviCallback = callback
            callbackOwner = naviObj
            logger("仪表开屏：已注册车厂导航回调")
        }.onFailure {
            logger("仪表开屏：注册导航回调失败 ${it.message ?: it.javaClass.simpleName}")
        }
    }

    private fun unregisterNavigationCallback(naviObj: Any) {
        naviCallback?.let { callback ->
            runCatching {
                val callbackInterface = Class.forName(NAVI_CALLBACK)
                naviObj.javaClass.getMethod("unregisterNavigationInteractionCallback", callbackInterface)
                    .invoke(naviObj, callback)
            }
        }
        // References are dropped even if the unregister call failed.
        naviCallback = null
        callbackOwner = null
    }

    /**
     * 校准用：只改写仪表转向箭头，并把 turnId 同步记到 lastPushed。
     */
    fun previewTurnId(turnId: Int, logger: (String) -> Unit): Boolean {
        val naviObj = navi ?: run {
            logger("还没连上车服务：先让仪表投一次屏（按 OK 键）再来校准")
            return false
        }
        return runCatching {
            naviObj.javaClass.getMethod("updateTurnByTurnArrow", Int::class.javaPrimitiveType)
                .invoke(naviObj, turnId)
            // Keeps lastPushed in step with the arrow, so the next diff compares against the
            // calibrated turnId. A null lastPushed stays null.
            lastPushed = lastPushed?.copy(turnId = turnId)
            logger("仪表 TBT：校准箭头 turnId=$turnId（未重发完整导航卡片）")
            true
        }.getOrElse {
            logger("仪表 TBT：校准箭头失败 ${it.message ?: it.javaClass.simpleName}")
            false
        }
    }

    /** 导航信息 → 车厂仪表 TBT；内部节流去重。 */
    fun update(info: ClusterNavInfo, logger: (String) -> Unit) {
        // Incomplete data leaves the last card in place. The log line is limited to one per
        // PUSH_LOG_INTERVAL_MS.
        if (!info.hasVehicleGuidance()) {
            val now = System.currentTimeMillis()
            if (now - lastIncompleteLogMs >= PUSH_LOG_INTERVAL_MS) {
                lastIncompleteLogMs = now
                logger(
                    "仪表 TBT：导航字段不完整，保留上一次车厂转向卡片（" +
                    "status=${info.status} 距下一路口=${info.distanceToNextGuidancePointM} 剩余=${info.distanceToDestinationM} " +
                    "ETA=${info.etaSeconds} turn=${info.turnId} 路名=${info.nextGuidancePointName}${
                        if (navInfo.hasVehicleGuidance()) "" else "；尚未收到真实导航数据）"
                    }",
                )
            }
            return
        }

        val card = info.withStatus(ClusterNavInfo.STATUS_SUCCEED)
        // Stored before the connection check so open() and prepareNavigationOnly() can push it
        // once the service is reachable.
        navInfo = card
        val naviObj = navi ?: run {
            logger("仪表 TBT：还没连上车服务，数据先存着（路名=${info.nextGuidancePointName}）")
            return
        }
        // When no card has been pushed yet, the full card goes out at once, bypassing the
        // throttle.
        val previous = lastPushed ?: run {
            pushTbt(naviObj, card, logger, forceRefresh = true)
            return
        }
        val hadVehicleGuidance = previous.hasVehicleGuidance()
        if (previous == card) return
        // Only a card that already had guidance is throttled, and the change is deferred instead
        // of dropped.
        if (hadVehicleGuidance && System.currentTimeMillis() - lastPushMs < PUSH_INTERVAL_MS) {
            scheduleFlymeTbt(logger)
            return
        }
        // Coming from a card without guidance forces the push. After a full card succeeds, the
        // scalar setters send the fields that differ from previous.
        if (pushTbt(naviObj, card, logger, forceRefresh = !hadVehicleGuidance)) {
            updateChangingValues(naviObj, previous, card, logger)
        }
    }

    private fun waitingNavigationCard(): ClusterNavInfo =
        ClusterNavInfo(ClusterNavInfo.STATUS_SUCCEED, 1L, 1L, 60L, 0, 0, "", "等待导航")

    fun setNavigationStatus(active: Boolean, logger: (String) -> Unit) {
        // Start only logs. The card goes out when update() receives complete data.
        if (active) {
            logger("仪表 TBT：导航开始，等待真实路口/距离数据")
            return
        }
        if (navigationOnly) {
            flymeNavigationStartNotified = false
            oemNavigationStartNotified = false
            flymeFirstGuidanceScalarsSent = false
            cancelPendingFlymeTbt()
            if (navigationOnlyIdleIcon) {
                stopNavigationOnlyCard(logger)
                // After the clearing push, the waiting card is shown again and becomes lastPushed.
                navi?.let { pushTbt(it, waitingNavigationCard(), logger, forceRefresh = true) }
                logger("仪表小组件：导航结束，已恢复等待导航图标")
            } else {
                stopNavigationOnlyCard(logger)
            }
            return
        }
        if (tbtRequiresRealGuidance) {
            flymeNavigationStartNotified = false
            oemNavigationStartNotified = false
            flymeFirstGuidanceScalarsSent = false
            cancelPendingFlymeTbt()
            val clearedFallback = lastPushed?.hasVehicleGuidance() == true
            navInfo = ClusterNavInfo.placeholder()
            bootstrapPushed = false
            projectionWithoutGuidance = false
            val naviObj = navi
            // Clears with the placeholder, then tells the vendor that turn-by-turn stopped.
            val cleared = naviObj?.let {
                pushTbt(it, navInfo, logger, forceRefresh = true)
            } == true
            val stopped = naviObj?.let {
                runCatching {
                    it.javaClass.getMethod("notifyTurnByTurnStopped").invoke(it)
                }.onFailure { throwable ->
                    logger("仪表 TBT：停止导航通知失败 ${throwable.message ?: throwable.javaClass.simpleName}")
                }.isSuccess
            } == true
            lastPushed = null
            logger("仪表 TBT：导航结束，清除旧路线=$cleared，停止转向通知=$stopped，旧卡片=$clearedFallback；等待下次导航重新放行车厂飞屏")
            return
        }
        flymeNavigationStartNotified = false
        oemNavigationStartNotified = false
        flymeFirstGuidanceScalarsSent = false
        cancelPendingFlymeTbt()
        val previous = lastPushed
        // Reset before pushing so pushTbt refuses stale guidance.
        navInfo = ClusterNavInfo.placeholder()
        bootstrapPushed = false
        val naviObj = navi ?: run {
            lastPushed = null
            logger("仪表 TBT：导航结束；车服务未连接，已清本地路线")
            return
        }
        val waitingCard = waitingNavigationCard()
        val cleared = pushTbt(naviObj, waitingCard, logger, forceRefresh = true)
        val turnCleared = previous?.takeIf { it.hasVehicleGuidance() }?.let {
            updateChangingValues(naviObj, it, waitingCard, logger)
        }
        // Cleared after the waiting card so the next real guidance is pushed in full.
        lastPushed = null
        val hadVehicleGuidance = previous?.hasVehicleGuidance() == true
        logger("仪表 TBT：导航结束，已用等待导航卡覆盖车厂路线缓存=$cleared，更新转向字段=$turnCleared（不通知车厂停止转向，避免收走飞屏画面），旧卡片=$hadVehicleGuidance")
    }

    private fun stopNavigationOnlyCard(logger: (String) -> Unit) {
        // Only a card pushed earlier needs clearing on the vendor side.
        val hadPushedCard = lastPushed != null
        navInfo = ClusterNavInfo.placeholder()
        lastPushed = null
        if (!hadPushedCard) return
        val naviObj = navi ?: return
        val cleared = pushTbt(naviObj, navInfo, logger, forceRefresh = true)
        runCatching {
            naviObj.javaClass.getMethod("notifyTurnByTurnStopped").invoke(naviObj)
        }.onSuccess {
            logger("仪表小组件：导航结束，空状态写入=$cleared，已通知车厂清除卡片")
        }.onFailure { throwable ->
            logger("仪表小组件：停止导航通知失败 ${throwable.message ?: throwable.javaClass.simpleName}")
        }
        // The placeholder push stores itself as lastPushed on success. It is cleared again so the
        // next guidance gets a full push.
        lastPushed = null
    }

    /**
     * 通过静态字段 mPowerOperation 请求车厂恢复仪表显示（disableScreenProjection(false, 2)）。
     */
    private fun reassertDisplaySource(naviObj: Any, logger: (String) -> Unit): Boolean =
        runCatching {
            val field = naviObj.javaClass.getDeclaredField("mPowerOperation")
            field.isAccessible = true
            // mPowerOperation is static, so it is read with a null receiver. A null value fails
            // the call and returns false.
            val power = field.get(null) ?: error("JallaTec power service is unavailable")
            val disable = power.javaClass.getMethod(
                "disableScreenProjection",
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
            disable.invoke(power, false, 2)
            true
        }.onSuccess {
            logger("仪表服务：已请求车厂显示仪表画面")
        }.onFailure {
            logger("仪表服务：恢复仪表显示失败 ${it.message ?: it.javaClass.simpleName}")
        }.getOrDefault(false)

    /**
     * Null when naviObj is null or the field cannot be read. Otherwise reports whether the static
     * field holds a value.
     */
    private fun powerOperationReady(naviObj: Any?): Boolean? =
        naviObj?.let {
            runCatching {
                val field = it.javaClass.getDeclaredField("mPowerOperation")
                field.isAccessible = true
                field.get(null) != null
            }.getOrNull()
        }

    /**
     * Checks only that the field exists, not its value.
     */
    private fun powerOperationCheckSupported(naviObj: Any?): Boolean =
        naviObj?.let {
            runCatching {
                it.javaClass.getDeclaredField("mPowerOperation")
                true
            }.getOrDefault(false)
        } == true

    /** 等 mPowerOperation 异步绑定就绪（最多 5 秒）。 */
    private fun awaitPowerOperation(naviObj: Any, logger: (String) -> Unit) {
        if (!powerOperationCheckSupported(naviObj)) {
            logger("仪表开屏：固件无 mPowerOperation 字段，跳过电源服务等待（该车放行不走这条路）")
            return
        }
        if (powerOperationReady(naviObj) == true) {
            logger("仪表开屏：电源服务已就绪")
            return
        }
        // 20 ticks of 250 ms, 5 s in total.
        for (i in 1..POWER_WAIT_TICKS) {
            runCatching { Thread.sleep(POWER_WAIT_TICK_MS) }
            if (powerOperationReady(naviObj) == true) {
                logger("仪表开屏：电源服务已就绪（等了 ${i * POWER_WAIT_TICK_MS}ms）")
                return
            }
        }
        logger("仪表开屏：电源服务 ${POWER_WAIT_TICKS * POWER_WAIT_TICK_MS}ms 内仍未绑定，mPowerOperation 还是 null —— 车厂这一步不会放行（后续重试还会再看）")
    }

    /**
     * 确保 DimInteraction 的 mVehicleManager 已连上车服务；未连上时调用 connect() 并轮询等待。
     */
    private fun connect(instance: Any, logger: (String) -> Unit, maxTicks: Int = POWER_WAIT_TICKS) {
        // Without a readable mVehicleManager, isConnected stays false and the full wait runs.
        val vehicle = runCatching {
            val field = instance.javaClass.getDeclaredField("mVehicleManager")
            field.isAccessible = true
            field.get(instance)
        }.getOrNull()
        val isConnected = { runCatching { vehicle?.javaClass?.getMethod("isConnected")?.invoke(vehicle) as? Boolean }.getOrNull() ?: false }
        if (isConnected()) {
            connected = true
            logger("仪表开屏：车服务已连接")
            return
        }
        runCatching { instance.javaClass.getMethod("connect").invoke(instance) }
        // Each tick is 150 ms. The default 20 ticks wait about 3 s, and maxTicks = 4 waits about
        // 600 ms.
        for (i in 0 until maxTicks) {
            if (isConnected()) {
                connected = true
                logger("仪表开屏：车服务已连接（等了 ${i * 150}ms）")
                return
            }
            runCatching { Thread.sleep(150) }
            // 等到一半时再调用一次 connect()
            if (i == maxTicks / 2) {
                runCatching { instance.javaClass.getMethod("connect").invoke(instance) }
            }
        }
        connected = false
        logger("仪表开屏：车服务连不上，setPresentationToDimSwitch 会被忽略（日志里会出现 mVehicleManager is disconnect）")
    }

    @Synchronized
    private fun pushTbt(naviObj: Any, info: ClusterNavInfo, logger: (String) -> Unit, forceRefresh: Boolean): Boolean {
        val now = System.currentTimeMillis()
        // A card carrying guidance is refused once navInfo has been reset to a placeholder, so a
        // stale deferred or late push cannot bring an ended route back onto the cluster.
        if (info.hasVehicleGuidance() && !navInfo.hasVehicleGuidance()) return false
        if (!forceRefresh && now - lastPushMs < PUSH_INTERVAL_MS) {
            return false
        }
        // The throttle window starts here, before the service call, so a failed push still delays
        // the next non-forced push by PUSH_INTERVAL_MS.
        lastPushMs = now
        var statusToPush = info.status
        val pushFlymeFirstGuidanceScalars =
            info.hasVehicleGuidance() && !flymeFirstGuidanceScalarsSent
        // The start notification goes out once per navigation. A missing notifyNavigationStatus
        // method is latched as unsupported until close() clears the flag.
        if (info.hasVehicleGuidance() && !oemNavigationStartNotified && !oemNavigationStartUnsupported) {
            val startNotifier = runCatching {
                naviObj.javaClass.getMethod("notifyNavigationStatus", Int::class.javaPrimitiveType)
            }.getOrNull()
            if (startNotifier == null) {
                oemNavigationStartUnsupported = true
                logger("仪表 TBT：车机无 notifyNavigationStatus，跳过原生导航开始通知")
            } else {
                val started = runCatching {
                    // Set before the call so close() treats the navigation as owned even when the
                    // call throws.
                    navigationCleanupPending = true
                    startNotifier.invoke(naviObj, ClusterNavInfo.STATUS_START)
                }
                if (started.isSuccess) {
                    logger("仪表 TBT：已通知车厂导航开始 START=2")
                }
                started.onFailure {
                    logger("仪表 TBT：导航开始通知失败 ${it.message ?: it.javaClass.simpleName}")
                }
                oemNavigationStartNotified = started.isSuccess
            }
        }
        if (flymeAutoTuning && info.hasVehicleGuidance() && !flymeNavigationStartNotified) {
            // The HUD start flag follows the vendor notification. It stays false while
            // notifyNavigationStatus is unsupported, so prepareNavigationOnly keeps forcing pushes
            // in that case.
            flymeNavigationStartNotified = oemNavigationStartNotified
            if (flymeNavigationStartNotified) {
                logger("Flyme HUD：已通知导航开始，等待首个真实转向")
            }
        }
        if (flymeAutoTuning && info.hasVehicleGuidance()) {
            statusToPush = ClusterNavInfo.STATUS_START
        }
        val shouldLog = forceRefresh || now - lastPushLogMs >= PUSH_LOG_INTERVAL_MS
        if (shouldLog) lastPushLogMs = now
        val navInfoClass = runCatching { Class.forName(NAVI_INFO) }.getOrNull() ?: return false
        // getClassLoader() returns null for bootstrap-loaded classes, so the thread context loader
        // is the fallback for the proxy.
        val loader = navInfoClass.classLoader ?: Thread.currentThread().contextClassLoader
        val laneArray = buildLaneArray(loader, info.laneNumbers)
        val statusValue = statusToPush
        val proxy = Proxy.newProxyInstance(loader, arrayOf(navInfoClass), InvocationHandler { _, method, _ ->
            when (method.name) {
                "getETA" -> info.etaSeconds
                "getNavigationStatus" -> statusValue
                "getNavigationTurnId" -> info.turnId
                "getDrivingDirection" -> info.drivingDirection
                "getDayNightMode" -> 0
                "getLaneInfo" -> laneArray
                "getNavigationTurnSVG" -> info.turnSvg
                "getMuteState" -> 0
                "getDistanceToNextGuidancePoint" -> info.distanceToNextGuidancePointM
                "getNextGuidancePointName" -> info.nextGuidancePointName
                "getDistanceToDestination" -> info.distanceToDestinationM
                else -> null
            }
        })

        return runCatching {
            val update = naviObj.javaClass.getMethod("updateNavigationInfo", navInfoClass)
            navigationCleanupPending = true
            if (statusValue == ClusterNavInfo.STATUS_UNNAVI) {
                ClusterLbsHook.withOwnerTbtClear(logger) { update.invoke(naviObj, proxy) }
            } else {
                update.invoke(naviObj, proxy)
            }
            true
        }.onFailure {
            logger("仪表开屏：updateNavigationInfo 失败 ${it.message}")
        }.onSuccess {
            lastPushed = info
            // The first guidance card is followed by every scalar setter, because diffing against
            // the placeholder makes each differing field count as changed. The flag is set only
            // when all writes succeed, so a partial failure is retried on the next push.
            if (pushFlymeFirstGuidanceScalars) {
                flymeFirstGuidanceScalarsSent = updateChangingValues(
                    naviObj,
                    ClusterNavInfo.placeholder(),
                    info,
                    logger,
                )
                if (flymeFirstGuidanceScalarsSent) {
                    logger("仪表 TBT：已补发首次转向、距离和路名（HUD 标量）")
                }
            }
            if (shouldLog) {
                logger(
                    "仪表 TBT：status=${statusValue} turn=${info.turnId} 距离=${info.distanceToNextGuidancePointM}m " +
                    "路名=${info.nextGuidancePointName} 剩余=${info.distanceToDestinationM}m/${info.etaSeconds}s " +
                    "车道=${info.laneNumbers}",
                )
            }
        }.getOrDefault(false)
    }

    /**
     * 只写入与 previous 不同的字段；全部写入成功时才把 current 记为 lastPushed。
     */
    private fun updateChangingValues(
        naviObj: Any,
        previous: ClusterNavInfo,
        current: ClusterNavInfo,
        logger: (String) -> Unit,
    ): Boolean {
        val now = System.currentTimeMillis()
        var changed = false
        var allWritten = true
        fun write(methodName: String, before: Long, after: Long) {
            if (before == after) return
            changed = true
            runCatching {
                naviObj.javaClass.getMethod(methodName, Int::class.javaPrimitiveType)
                    .invoke(naviObj, after.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
            }.onFailure {
                allWritten = false
                logger("仪表 TBT：$methodName 写入失败 ${it.message ?: it.javaClass.simpleName}")
            }
        }

        write(
            "updateDistanceToNextGuidancePoint",
            previous.distanceToNextGuidancePointM,
            current.distanceToNextGuidancePointM,
        )
        write(
            "updateDistanceToDestination",
            previous.distanceToDestinationM,
            current.distanceToDestinationM,
        )
        write("updateETA", previous.etaSeconds, current.etaSeconds)
        write("updateTurnByTurnArrow", previous.turnId.toLong(), current.turnId.toLong())
        // A zero or negative direction is never written, so the previous direction stays on the
        // cluster.
        if (current.drivingDirection > 0) {
            write(
                "updateDriveDirection",
                previous.drivingDirection.toLong(),
                current.drivingDirection.toLong(),
            )
        }
        if (previous.nextGuidancePointName != current.nextGuidancePointName) {
            changed = true
            runCatching {
                naviObj.javaClass.getMethod("updateNextGuidancePointName", String::class.java)
                    .invoke(naviObj, current.nextGuidancePointName)
            }.onFailure {
                allWritten = false
                logger("仪表 TBT：updateNextGuidancePointName 写入失败 ${it.message ?: it.javaClass.simpleName}")
            }
        }
        // When nothing differed, this returns true without touching lastPushMs or lastPushed.
        if (!changed) return true
        lastPushMs = now
        // If any write failed, lastPushed keeps the older card, so the next diff writes the failed
        // fields again.
        if (allWritten) lastPushed = current
        if (allWritten && now - lastPushLogMs >= PUSH_LOG_INTERVAL_MS) {
            lastPushLogMs = now
            logger("仪表 TBT：已同步完整导航卡片及变化字段，未重新开屏")
        }
        return allWritten
    }

    private fun buildLaneArray(loader: ClassLoader, numbers: List<Int>): Any? {
        if (numbers.isEmpty()) return null
        val laneType = runCatching { Class.forName(LANE_INFO, true, loader) }.getOrNull() ?: return null
        val array = java.lang.reflect.Array.newInstance(laneType, numbers.size)
        numbers.forEachIndexed { index, lane ->
            val proxy = Proxy.newProxyInstance(loader, arrayOf(laneType), InvocationHandler { _, method, _ ->
                when (method.name) {
                    "getLaneNumber" -> lane
                    "getLaneBackIconId" -> 0
                    else -> null
                }
            })
            java.lang.reflect.Array.set(array, index, proxy)
        }
        return array
    }

    /**
     * 窗口就绪后补一次切换显示源：有 mPowerOperation 字段时走 reassertDisplaySource，
     * 否则重申 setPresentationToDimSwitch（属性已为 1 时 800ms 内不重复）。
     */
    @Synchronized
    fun notifyDisplaySource(context: Context, logger: (String) -> Unit): Boolean {
        val naviObj = navi ?: run {
            logger("仪表服务：还没连上车服务，无法通知切换显示源")
            return false
        }
        // Firmware that has the power field takes only that path.
        if (powerOperationCheckSupported(naviObj)) {
            return reassertDisplaySource(naviObj, logger)
        }
        val now = System.currentTimeMillis()
        // When the property is already 1 and the last re-send was under 800 ms ago, the call is
        // skipped and counts as success.
        if (readProp() == "1" && now - lastPostWindowDimSwitchMs < 800L) {
            return true
        }
        val instance = dim ?: return false
        return runCatching {
            instance.javaClass.getMethod(
                "setPresentationToDimSwitch",
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
            ).invoke(instance, APP_TYPE_DEFAULT, context.packageName, context.javaClass.name, true)
            lastPostWindowDimSwitchMs = now
            logger("仪表服务：窗口就绪后已重申车厂投屏请求（无 mPowerOperation 字段，属性=${readProp()}）")
            // The result reflects the property after the call, not the call itself.
            readProp() == "1"
        }.onFailure {
            logger("仪表服务：窗口就绪后请求切源失败 ${it.message ?: it.javaClass.simpleName}")
        }.getOrDefault(false)
    }

    private fun showOption(instance: Any): String =
        runCatching { instance.javaClass.getMethod("getShowPresentationOption").invoke(instance)?.toString() }
            .getOrNull() ?: "?"

    /**
     * False when naviObj is null or the private field is missing.
     */
    private fun isScreenProjection(naviObj: Any?): Boolean = naviObj != null && runCatching {
        val field = naviObj.javaClass.getDeclaredField("isScreenProjection")
        field.isAccessible = true
        field.getBoolean(naviObj)
    }.getOrDefault(false)

    private fun readProp(): String = runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        val get = clazz.getMethod("get", String::class.java, String::class.java)
        // Returns "-1" when the property is unset and "?" when SystemProperties cannot be reached.
        // Callers test only for "1".
        get.invoke(null, PROP, "-1") as? String
    }.getOrNull() ?: "?"
}
