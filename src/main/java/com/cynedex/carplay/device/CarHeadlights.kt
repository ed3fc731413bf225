/*
 * Reads whether the car's headlights are on from a car service that is reached only through
 * reflection. read asks ensureBound for the cached function object. When there is none,
 * ensureBound starts a worker thread: bindService creates the Car, takes its function object, digs
 * the signal manager out of its fields and hands it to finish, which connects and polls. The
 * @Volatile fields carry state between callers and worker threads, and the connecting flag keeps a
 * second worker from starting. Each worker clears that flag in finally and posts
 * DiPlayRefreshHook.onHeadlightsChanged to the main thread, so listeners read again after reads
 * had returned null while binding.
 */
package com.cynedex.carplay.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.reflect.Method

/**
 * 通过 JallaTec AdaptAPI（反射）读取车灯状态（近光灯 [DIPPED_BEAM] / 行车灯 [DRIVING_LAMPS] 功能号）。
 *
 * - 后台创建 Car、取 ICarFunction，再从其实现的字段里找出 VehicleSignalManager 并发起连接。
 * - [read] 同步读取，返回 true=灯亮 / false=灯灭 / null=不可用；读即触发首次绑定（不阻塞）。
 * - [getStatusText] 连接诊断。
 */
object CarHeadlights {

    private const val TAG = "CarHeadlights"
    /**
     * Function ids passed as the int argument to isFunctionSupported and getFunctionValue.
     */
    private const val DIPPED_BEAM = 553976064   // 近光灯
    private const val DRIVING_LAMPS = 553976576 // 行车灯

    /**
     * Bind and connect run on worker threads, so listener notifications are posted through this
     * handler onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A non-null value means bound, and ensureBound takes its fast path on it.
     */
    @Volatile private var carFunction: Any? = null
    @Volatile private var signalManager: Any? = null
    /**
     * Keeps the created Car referenced for as long as its function object is used.
     */
    @Volatile private var carInstance: Any? = null   // 保持对 Car 实例的引用
    @Volatile private var boundOnce = false
    @Volatile private var connecting = false
    /**
     * Start time of the last bind or reconnect, compared against READ_RETRY_COOLDOWN_MS.
     */
    @Volatile private var lastBindAttemptMs = 0L
    /**
     * This and connectState only feed the diagnostic text in statusText.
     */
    @Volatile private var managerOrigin = "未获取"
    @Volatile private var connectState = "未开始"
    @Volatile private var statusText = "尚未初始化"

    /** 连接诊断文本。 */
    fun getStatusText(): String = statusText

    /** 当前灯亮(true)/灭(false)，不可用或未连接时为 null。
     *  任一功能号为 1 即视为亮；近光灯为 0，或仅行车灯可读且为 0 时视为灭。
     *  读即触发首次绑定（后台进行，不阻塞）。 */
    fun read(context: Context): Boolean? {
        val car = ensureBound(context) ?: return null
        // isConnected also refreshes connectState, so the message below shows the current state.
        if (!isConnected()) {
            statusText = "车服务连接中（$connectState；管理对象来源=$managerOrigin）"
            return null
        }
        return try {
            val isSup = findMethod(car.javaClass, "isFunctionSupported", Int::class.javaPrimitiveType!!)
            val getVal = findMethod(car.javaClass, "getFunctionValue", Int::class.javaPrimitiveType!!)
            if (isSup == null || getVal == null) {
                statusText = "ICarFunction 缺少 isFunctionSupported/getFunctionValue"
                return null
            }
            // The support result is compared by its toString; a null result counts as unsupported.
            fun supported(fid: Int): Boolean =
                isSup.invoke(car, fid)?.toString()?.let { it !in listOf("notavailable", "error") } ?: false
            // A value that is not a Number becomes null and is treated as unreadable.
            fun intOf(fid: Int): Int? =
                (getVal.invoke(car, fid) as? Number)?.toInt()

            val dips = if (supported(DIPPED_BEAM)) intOf(DIPPED_BEAM) else null
            val drl = if (supported(DRIVING_LAMPS)) intOf(DRIVING_LAMPS) else null
            // Examples: dips=0, drl=1 gives true because the first branch wins; dips=null, drl=0
            // gives false; dips=2, drl=null gives null.
            val lightsOn: Boolean? = when {
                dips == 1 || drl == 1 -> true       // 任一灯为 1 即视为亮
                dips == 0 -> false                  // 近光灯为 0 视为灭
                drl == 0 && dips == null -> false   // 近光灯不可读时，以行车灯为 0 判灭
                else -> null
            }
            // The label says dipped beam when dips is 1, or when dips is readable and drl is not
            // 1. So dips=0, drl=0 is labelled dipped beam, and dips=0, drl=1 is labelled driving
            // lamps.
            statusText = if (lightsOn != null) {
                "已连接车服务（来源：${if (dips == 1 || dips != null && drl != 1) "近光灯" else "行车灯"}状态）"
            } else {
                "车服务已连接，但两个灯光功能号都不可用/值异常"
            }
            lightsOn
        } catch (_: Throwable) {
            null
        }
    }

    /** 确保已绑定车服务。未绑定时起后台线程绑定并返回 null；已绑定时返回 ICarFunction，
     *  并在冷却时间过后于后台重新发起连接。 */
    private fun ensureBound(context: Context): Any? {
        val existingCar = carFunction
        if (existingCar != null) {
            val existingManager = signalManager
            // At most one background reconnect starts per 3 s, and only while no other connect
            // thread is running and the manager is not connected. The cached ICarFunction is
            // returned either way.
            if (existingManager != null && !connecting && !isConnected() &&
                System.currentTimeMillis() - lastBindAttemptMs > READ_RETRY_COOLDOWN_MS
            ) {
                lastBindAttemptMs = System.currentTimeMillis()
                connecting = true
                Thread({ finish(existingManager) }, "car-headlights-reconnect").start()
            }
            return existingCar
        }
        // Only the first caller past this check starts a bind thread; later reads return null
        // until it finishes.
        if (connecting) return null
        connecting = true
        lastBindAttemptMs = System.currentTimeMillis()
        statusText = "正在绑定车服务…"
        // The worker keeps only the application context, not the caller's context.
        val app = context.applicationContext
        Thread({ bindService(app) }, "car-headlights-bind").start()
        return null
    }

    /** 后台绑定车服务：创建 Car、取 ICarFunction，找出 VehicleSignalManager 后交给 [finish] 连接。 */
    private fun bindService(context: Context) {
        try {
            // A missing class throws ClassNotFoundException, which is handled below as the
            // non-vendor case.
            val carClz = Class.forName("com.jallatec.xui.adaptapi.car.Car")
            val createM = carClz.getMethod("create", Context::class.java)
            // create is static, so it is invoked with a null receiver.
            val car = createM.invoke(null, context)
            val iCarFunction = car?.javaClass?.getMethod("getICarFunction")?.invoke(car)

            if (iCarFunction == null) {
                statusText = "Car.create 返回空（车机无 AdaptAPI 或初始化失败）"; return
            }
            carInstance = car
            carFunction = iCarFunction

            val mgr = digSignalManager(iCarFunction, 0)
            signalManager = mgr
            // Without a manager the function object is dropped again, so a later read binds anew.
            if (mgr == null) { carFunction = null; statusText = "未能从 ICarFunction 实现里找到 VehicleSignalManager"; return }
            managerOrigin = "从 ${iCarFunction.javaClass.simpleName} 挖出 ${mgr.javaClass.simpleName}"
            // finish runs on this same thread, so connecting stays true for up to the full 15 s
            // poll.
            finish(mgr)
        } catch (_: ClassNotFoundException) {
            // 非 JallaTec 设备：放弃绑定
            statusText = "车机没有 com.jallatec.xui.adaptapi（非 JallaTec 设备）"
            Log.i(TAG, statusText)
        } catch (t: Throwable) {
            statusText = "车服务初始化异常：${t.javaClass.simpleName}: ${t.message}"
            Log.w(TAG, statusText, t)
        } finally {
            // This runs on every outcome, including early returns. It lets a later read start
            // again and, once bound, wakes listeners on the main thread; a refresh after a failed
            // bind would start the next bind at once, without end.
            connecting = false
            boundOnce = carFunction != null
            if (boundOnce) main.post { DiPlayRefreshHook.onHeadlightsChanged() }
        }
    }

    /** 发起车服务连接并轮询最多 15s（75 × 200ms），每 10 次轮询重新调用一次 connect()。 */
    private fun finish(mgr: Any) {
        try {
            // There is one connect first, then up to 75 polls of 200 ms, and connect is called
            // again after polls 9, 19, …, 69. That makes eight calls in total if the service never
            // connects.
            connect(mgr)
            for (i in 0 until CONNECT_POLL_TIMES) {
                if (isConnected()) return
                Thread.sleep(CONNECT_POLL_MS)
                if (i % CONNECT_RETRY_EVERY == CONNECT_RETRY_EVERY - 1) {
                    connect(mgr)
                }
            }
            // Checked once more after the last sleep, so a connection made during that sleep is
            // not reported as a timeout.
            if (!isConnected()) statusText = "车服务连接超时（15s 内未连上）"
        } catch (t: Throwable) {
            statusText = "车服务连接异常：${t.javaClass.simpleName}"
            Log.w(TAG, statusText, t)
        } finally {
            connecting = false
            boundOnce = carFunction != null
            // Unlike bindService, this posts on every outcome, so listeners re-read even after a
            // timeout. When bindService called this method, a second post follows from its
            // finally.
            main.post { DiPlayRefreshHook.onHeadlightsChanged() }
        }
    }

    /** 从对象的字段里找出 VehicleSignalManager：先按字段声明类型找，再按字段实际值找，
     *  并递归进入 com.jallatec. 包下的对象（深度上限 4）。 */
    private fun digSignalManager(bean: Any, depth: Int): Any? {
        // Depths 0 to 4 are searched, which is five levels including the starting object.
        if (depth > 4) return null
        val name = bean.javaClass.name
        // Catches the case where the starting object is itself the manager.
        if (name.endsWith(".vehicle.VehicleSignalManager")) return bean
        // Objects outside the com.jallatec. prefix are not searched.
        if (!name.startsWith("com.jallatec.")) return null

        var clz: Class<*>? = bean.javaClass
        // declaredFields excludes inherited fields, so the loop climbs the superclass chain.
        while (clz != null) {
            for (field in clz.declaredFields) {
                if (field.type.isPrimitive || field.type.isArray) continue
                // The first pass matches on the field's declared type; a null value lets the
                // search continue.
                if (field.type.name.endsWith(".vehicle.VehicleSignalManager")) {
                    val value = try {
                        field.isAccessible = true
                        field.get(bean)
                    } catch (_: Throwable) { null }
                    if (value != null) return value
                }
            }
            clz = clz.superclass
        }

        // The second pass reads every non-primitive field value and descends only into com.jallatec.
        // objects other than this one.
        clz = bean.javaClass
        while (clz != null) {
            for (field in clz.declaredFields) {
                if (field.type.isPrimitive || field.type.isArray) continue
                val value = (try {
                    field.isAccessible = true
                    field.get(bean)
                } catch (_: Throwable) { null }) ?: continue
                val valueName = value.javaClass.name
                if (valueName.endsWith(".vehicle.VehicleSignalManager")) return value
                // Only direct self-reference is excluded; deeper cycles are bounded by the depth
                // limit alone.
                if (valueName.startsWith("com.jallatec.") && value !== bean) {
                    digSignalManager(value, depth + 1)?.let { return it }
                }
            }
            clz = clz.superclass
        }
        return null
    }

    /** 调用管理对象的无参 connect()，没有则调用无参 connectToAutoCarService()。 */
    private fun connect(mgr: Any) {
        statusText = "正在连接车服务…"
        // Class.methods lists public methods, inherited ones included; connect is preferred over
        // connectToAutoCarService.
        val m: Method? = try {
            mgr.javaClass.methods.firstOrNull { it.name == "connect" && it.parameterCount == 0 }
                ?: mgr.javaClass.methods.firstOrNull { it.name == "connectToAutoCarService" && it.parameterCount == 0 }
        } catch (_: Throwable) { null }
        // If neither method exists, nothing is invoked and polling simply waits.
        m?.apply { isAccessible = true }?.let {
            // Invocation failures are logged and swallowed so finish keeps polling.
            try { it.invoke(mgr) } catch (t: Throwable) { Log.w(TAG, "connect reflect failed: ${it.name}", t) }
        }
    }

    /** 车服务是否已连通（同时更新 connectState） */
    private fun isConnected(): Boolean {
        // With no manager, the result is false and connectState keeps its previous text.
        val mgr = signalManager ?: return false
        val connected = try {
            (mgr.javaClass.methods.firstOrNull { it.name == "isConnected" && it.parameterCount == 0 }
                ?.invoke(mgr) as? Boolean) == true
        } catch (_: Throwable) { false }
        connectState = if (connected) "已连接" else "未连接"
        return connected
    }

    /** 按名称与参数类型取公开方法，找不到时返回 null。 */
    private fun findMethod(clz: Class<*>, name: String, vararg params: Class<*>): Method? {
        // getMethod finds only public methods, including inherited ones.
        return try { clz.getMethod(name, *params) } catch (_: Throwable) { null }
    }

    /** 已绑定时两次重新连接尝试之间的最短间隔。 */
    private const val READ_RETRY_COOLDOWN_MS = 3_000L

    /**
     * 75 polls of 200 ms make the 15 s limit named in the timeout text.
     */
    private const val CONNECT_POLL_MS = 200L
    private const val CONNECT_POLL_TIMES = 75
    private const val CONNECT_RETRY_EVERY = 10
}
