/*
 * Reports the head unit's day or night state as DAY or NIGHT by trying a pushed value, a
 * reflective vendor API, a secure setting and the system UI mode in turn. The first read that
 * finds no registration starts one background bind thread. That thread installs a dynamic proxy as
 * the change callback and seeds the pushed value. The volatile flags and the pushed value are
 * written from the bind thread and the callback thread and read by callers. Every refresh is
 * posted to the main thread and goes through DiPlayRefreshHook.onHeadlightsChanged.
 */
package com.cynedex.carplay.device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 车机日/夜模式透传源，按以下顺序取值：
 *
 * 0) **回调推送值 [pushedValue]**
 *    已通过 `registerDayNightModeCallBack` 注册成功且收到过值时直接返回。
 *
 * 1) **车机 AdaptAPI 接口**
 *    `com.jallatec.xui.adaptapi.device.Device.create(context)` →
 *    `device.getDayNightMode()` → `IDayNightMode`，其中 `getDayNight()` 返回当前
 *    日/夜状态（1=DAY, 2=NIGHT）。
 *    应用可注册 `registerDayNightModeCallBack(cb)` 收到变化回调
 *    （`onDayNightChanged` / `onDayNightModeChange`）。
 *    全部通过反射加载（[Class.forName]），避免编译期硬依赖；没有该接口时抛
 *    [ClassNotFoundException]，落到下一档。
 *
 * 2) **Settings.Secure `ui_night_mode`**
 *    1=白天，2=夜间，其余值跳过。
 *
 * 3) **UiModeManager.getNightMode() / 资源 uiMode 兜底**
 *    任一为夜间即返回 [NIGHT]，否则返回 [DAY]。
 *
 * 取值统一：
 * - 0 = [DAY]
 * - 1 = [NIGHT]
 * - -1 = [UNKNOWN]
 *
 * 回调推送的变化会立即通知 [DiPlayRefreshHook]。
 */
object CarDayNight {
    private const val TAG = "CarDayNight"

    /** 0 = 白天，1 = 夜间 */
    const val DAY = 0
    const val NIGHT = 1
    const val UNKNOWN = -1

    // ——— 车机 AdaptAPI（JallaTec）反射路径——————————————————————————————————————
    private const val C_DEVICE = "com.jallatec.xui.adaptapi.device.Device"
    private const val C_IDAYNIGHT_MODE = "com.jallatec.xui.adaptapi.device.daynigntmode.IDayNightMode"
    private const val C_CALLBACK =
        "com.jallatec.xui.adaptapi.device.daynigntmode.IDayNightMode\$IDayNightChangeCallBack"
    private const val REGISTER = "registerDayNightModeCallBack"

    /**
     * Written by onPushed on whatever thread delivers the callback, and seeded once by the bind
     * thread. read trusts it only while registered is true.
     */
    @Volatile
    private var pushedValue: Int? = null  // null = 还没拿到外源值
    @Volatile
    private var registered = false
    /**
     * Set while a bind thread is running, so repeated reads during that time do not start more
     * threads.
     */
    @Volatile
    private var binding = false

    /** UI 看的诊断文字 */
    @Volatile
    var statusText: String = "尚未初始化"
        private set

    /**
     * Bound to the main looper, so the refresh hook runs on the main thread whichever thread the
     * callback arrives on.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * 拿当前日/夜（DAY/NIGHT）。
     * 回调已注册且有推送值时直接返回推送值；否则启动 AdaptAPI 反射绑定
     * （在后台线程跑，不阻塞调用方），再依次尝试车机接口、系统设置、系统配置。
     */
    fun read(context: Context): Int {
        // If registration succeeded but no value has been seeded or pushed yet, this falls through
        // to polling.
        if (registered) pushedValue?.let { return it }
        // Returns at once because the bind runs on its own thread, so the first read still uses
        // the fallback chain below.
        ensureRegistered(context)
        readJallatec(context)?.let { return it }
        readSecureSetting(context)?.let { return it }
        return readSystem(context)
    }

    /** 诊断用：当前把哪一档接口当作"透传源" */
    fun source(context: Context): String = when {
        // Follows the same order as read but never starts a bind. Each later branch repeats its
        // query, so the reported source can differ from what an earlier read returned.
        registered && pushedValue != null -> "车机接口（官方回调推送）"
        readJallatec(context) != null -> "车机接口"
        readSecureSetting(context) != null -> "系统设置"
        else -> "系统配置"
    }

    // ——— AdaptAPI 反射绑定 ————————————————————————————————————————————————

    private fun ensureRegistered(context: Context) {
        if (registered || binding) return
        binding = true
        statusText = "正在绑定车机日夜接口…"
        // The application context is what Device.create and the proxy's fallback class loader
        // receive.
        val app = context.applicationContext
        Thread({
            try {
                // 1) 取 Device 实例
                val deviceClass = Class.forName(C_DEVICE)
                val create: Method = deviceClass.getMethod("create", Context::class.java)
                val device = create.invoke(null, app)
                if (device == null) {
                    statusText = "Device.create 返回空（车机无 AdaptAPI）"
                    return@Thread
                }
                // 2) 取 IDayNightMode
                val getMode = device.javaClass.getMethod("getDayNightMode")
                val mode = getMode.invoke(device)
                if (mode == null) {
                    statusText = "getDayNightMode 返回空（车服务未就绪，稍后重试）"
                    return@Thread
                }
                // 3) 装一个回调代理：日夜变化交给 onPushed，其余方法返回返回类型的默认值
                val cbClass = Class.forName(C_CALLBACK)
                // If the callback interface has no class loader of its own, the application's
                // loader is used.
                val proxy = Proxy.newProxyInstance(
                    cbClass.classLoader ?: app.classLoader,
                    arrayOf(cbClass),
                ) { _, m, args ->
                    if (m.name == "onDayNightChanged" ||
                        m.name == "onDayNightModeChange") {
                        // Only the first argument is used. If it is missing or not a Number,
                        // rawInt is null, which onPushed logs and drops.
                        val rawInt = (args?.firstOrNull() as? Number)?.toInt()
                        // onPushed 内部把刷新 post 到主线程
                        onPushed(rawInt, m.name)
                    }
                    // A proxy handler that returns null for a method with a primitive return type
                    // causes a NullPointerException. Each primitive listed here therefore gets a
                    // zero or false value.
                    when (m.returnType) {
                        Void.TYPE, Void::class.java -> null
                        java.lang.Boolean.TYPE -> false
                        java.lang.Integer.TYPE -> 0
                        java.lang.Long.TYPE -> 0L
                        java.lang.Float.TYPE -> 0f
                        java.lang.Double.TYPE -> 0.0
                        else -> null
                    }
                }
                // 4) 注册回调
                val register: Method? =
                    mode.javaClass.methods.firstOrNull { it.name == REGISTER && it.parameterCount == 1 }
                // If no one-argument method with that name exists, or the call returns something
                // other than a Boolean, ok is null and the bind counts as failed.
                val ok = register?.invoke(mode, proxy) as? Boolean
                if (ok == true) {
                    registered = true
                    // 注册成功后先读一次当前值
                    pushedValue = readJallatec(context)
                    statusText = "已注册官方日夜回调（$REGISTER）"
                    Log.i(TAG, statusText)
                } else {
                    statusText = "$REGISTER 返回 false（车服务未连接？）"
                    Log.w(TAG, statusText)
                }
            } catch (e: ClassNotFoundException) {
                statusText = "车机没有 AdaptAPI 日夜接口（非 JallaTec 设备）"
                Log.i(TAG, statusText)
            } catch (t: Throwable) {
                statusText = "日夜回调注册异常：${t.javaClass.simpleName}: ${t.message}"
                Log.w(TAG, statusText, t)
            } finally {
                // Binding is cleared on every exit path, including a null Device, a null mode or
                // an exception. The next read then retries the bind. Only a registration changes
                // what a read returns, so only then does the posted refresh make the UI re-read;
                // a refresh after a failed bind would start the next bind at once, without end.
                binding = false
                // 注册成功后通知上层重读一遍
                if (registered) main.post { DiPlayRefreshHook.onHeadlightsChanged() }
            }
        }, "car-daynight-bind").start()
    }

    /** 回调真正值 `isDayOrNight`：1=DAY(白)，2=NIGHT(黑)。写到 [pushedValue]。 */
    private fun onPushed(raw: Int?, from: String) {
        // A raw value of 2 becomes NIGHT (1) and 1 becomes DAY (0). A raw 0 or null is logged and
        // leaves pushedValue unchanged.
        val cooked = when (raw) {
            1 -> DAY
            2 -> NIGHT
            else -> null
        } ?: run {
            Log.w(TAG, "日夜回调收到未知值 raw=$raw from=$from")
            return
        }
        // Pushing the same value again updates nothing visible, so no refresh is posted.
        val changed = pushedValue != cooked
        pushedValue = cooked
        if (changed) {
            Log.i(TAG, "日夜切换推送：$cooked（$from）")
            main.post { DiPlayRefreshHook.onHeadlightsChanged() }
        }
    }

    // ——— 三档读取 —————————————————————————————————————————————————————————

    /** JallaTec 直接读取：每次反射调用 getDayNight()，1=白天，2=夜间。 */
    private fun readJallatec(context: Context): Int? {
        // Each call repeats the whole reflective lookup and Device.create. Any exception,
        // including a missing class, becomes null.
        val raw = runCatching {
            val deviceClass = Class.forName(C_DEVICE)
            val create = deviceClass.getMethod("create", Context::class.java)
            val device = create.invoke(null, context.applicationContext) ?: return@runCatching null
            val getMode = device.javaClass.getMethod("getDayNightMode")
            val mode = getMode.invoke(device) ?: return@runCatching null
            val getDayNight = mode.javaClass.getMethod("getDayNight")
            (getDayNight.invoke(mode) as? Number)?.toInt()
        }.getOrNull()
        return when (raw) {
            1 -> DAY
            2 -> NIGHT
            else -> null  // 其他值 / 异常 → 跳过，走下一档
        }
    }

    /** Settings.Secure ui_night_mode：MODE_NIGHT_NO → 白天，MODE_NIGHT_YES → 夜间 */
    private fun readSecureSetting(context: Context): Int? {
        val raw = runCatching {
            // getInt throws when the key is absent, and runCatching turns that into null.
            // MODE_NIGHT_AUTO and any other value also fall through to null.
            Settings.Secure.getInt(context.contentResolver, "ui_night_mode")
        }.getOrNull()
        return when (raw) {
            android.app.UiModeManager.MODE_NIGHT_NO -> DAY
            android.app.UiModeManager.MODE_NIGHT_YES -> NIGHT
            else -> null
        }
    }

    /** UiModeManager + 资源 uiMode — 三档兜底的最后一档。 */
    private fun readSystem(context: Context): Int {
        val mgr = context.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
        // If the service is missing, mgr is null and manual is null, so only the configuration
        // decides.
        val manual = runCatching { mgr?.nightMode }.getOrNull()
        // Masking keeps only the night bits of uiMode. For example, UI_MODE_NIGHT_YES combined
        // with a type flag still compares equal to UI_MODE_NIGHT_YES.
        val configNight = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Either source reporting night is enough. A manual mode of AUTO with a non-night
        // configuration gives DAY.
        val isNight = manual == android.app.UiModeManager.MODE_NIGHT_YES ||
            configNight == Configuration.UI_MODE_NIGHT_YES
        return if (isNight) NIGHT else DAY
    }
}
