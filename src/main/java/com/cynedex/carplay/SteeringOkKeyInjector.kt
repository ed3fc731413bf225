package com.cynedex.carplay

import android.app.Activity
import android.app.Instrumentation
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent

object SteeringOkKeyInjector {
    private const val TAG = "CarPlaySteeringOk"

    /** 上次注入成功时刻（uptimeMillis），用于最小间隔限制与短窗口内识别自注入边沿 */
    @Volatile private var lastInjectAt = 0L

    /** 判定"刚被本应用自注入"的回声窗口（ms） */
    private const val ECHO_WINDOW_MS = 800L

    /** 本应用注入的 OK 键码：BUTTON_A（306）与 DPAD_CENTER（23） */
    private val injectedKeyCodes = intArrayOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER)

    /**
     * 若该事件是近期注入后回到本应用的 OK「按下」事件，返回 true（调用方应消费不再向下传递）。
     * 抬起与重复事件一律放行。
     */
    fun consumeIfInjected(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        // lastInjectAt starts at 0, so before any injection this returns false once uptime exceeds
        // 800 ms.
        if (SystemClock.uptimeMillis() - lastInjectAt > ECHO_WINDOW_MS) return false
        return event.keyCode in injectedKeyCodes
    }

    /** 由 bindInstrumentationFrom 赋值；injectOkKey 用它注入 */
    @Volatile
    private var instrumentation: Instrumentation? = null

    /**
     * 沿 Activity 的类层级查找 mInstrumentation 字段并反射取值，供 [injectOkKey] 使用。
     * 取不到时置空，之后的 OK 注入会被跳过。
     */
    fun bindInstrumentationFrom(activity: Activity) {
        instrumentation = try {
            // declaredFields lists only fields of that exact class, so this walks up the
            // superclasses until one declares the field.
            val declaringClass = generateSequence(activity.javaClass as Class<*>?) { it.superclass }
                .firstOrNull { type -> type.declaredFields.any { it.name == "mInstrumentation" } }
            val field = declaringClass?.declaredFields?.firstOrNull { it.name == "mInstrumentation" }
            field?.isAccessible = true
            // A missing field or a value of another type yields null instead of throwing.
            field?.get(activity) as? Instrumentation
        } catch (_: Throwable) {
            null
        }
        Log.i(TAG, "Instrumentation ${if (instrumentation != null) "已绑定" else "绑定失败，OK 注入将跳过"}")
    }

    /**
     * 通过 [instrumentation].sendKeySync 依次注入 BUTTON_A 与 DPAD_CENTER 的按下+抬起，
     * 事件来源标记为 [source]。距上次成功注入不足 [MIN_INTERVAL_MS] 时跳过。
     *
     * @param reason 调用来源（记日志用）
     * @return 实际注入成功返回 true，否则返回 false
     */
    @Synchronized
    fun injectOkKey(reason: String, source: Int = SOURCE_NAVIGATION_DPAD): Boolean {
        // The lock only orders injections. consumeIfInjected reads lastInjectAt without it, so the
        // echoes that sendKeySync waits for are checked while the roughly 120 ms of sleeps run.
        val now = SystemClock.uptimeMillis()
        // Only successful injections update lastInjectAt, so a failed attempt can be retried at
        // once. For example, after an injection at 10000, a call at 11200 is skipped because 1200
        // < 1500.
        if (now - lastInjectAt < MIN_INTERVAL_MS) {
            Log.i(TAG, "跳过 OK 注入（距上次 ${now - lastInjectAt}ms，原因=$reason）")
            return false
        }
        val inst = instrumentation
        if (inst == null) {
            Log.w(TAG, "OK 注入失败：Instrumentation 尚未绑定（原因=$reason）")
            return false
        }
        // Both down events use t as downTime and event time; the up events carry the current
        // uptime.
        val t = SystemClock.uptimeMillis()
        // The echo window opens before the first send, since each echo arrives while sendKeySync
        // waits; a failed injection restores the previous time.
        val previous = lastInjectAt
        lastInjectAt = now
        val sent = try {
            // BUTTON_A
            sendKey(inst, KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0), source)
            // BUTTON_A is held 60 ms, then there is a 60 ms gap; DPAD_CENTER is sent with no hold.
            Thread.sleep(HOLD_MS)
            sendKey(inst, KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0), source)
            Thread.sleep(HOLD_MS)
            // DPAD_CENTER
            sendKey(inst, KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0), source)
            sendKey(inst, KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0), source)
            true
        } catch (error: Throwable) {
            Log.w(TAG, "OK 注入失败：${error.javaClass.simpleName}: ${error.message}")
            false
        }
        // The time taken before the sleeps stays, so the echo window counts from the start of
        // injection.
        if (!sent) lastInjectAt = previous
        Log.i(TAG, "OK 注入 ${if (sent) "已发出" else "失败"}（原因=$reason）")
        return sent
    }

    private const val SOURCE_NAVIGATION_DPAD = 257
    private const val MIN_INTERVAL_MS = 1500L
    private const val HOLD_MS = 60L

    private fun sendKey(inst: Instrumentation, event: KeyEvent, source: Int) {
        event.source = source
        inst.sendKeySync(event)
    }
}
