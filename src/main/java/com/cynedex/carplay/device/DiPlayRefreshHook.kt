package com.cynedex.carplay.device

/**
 * 车灯状态变化通知：[CarHeadlights] 绑定/连接结束后通知已注册的监听器刷新。
 */
object DiPlayRefreshHook {
    private val listeners = mutableListOf<() -> Unit>()

    fun add(listener: () -> Unit) { listeners += listener }
    fun remove(listener: () -> Unit) { listeners -= listener }

    /**
     * Listeners run in registration order on the caller's thread, the main looper when posted.
     */
    fun onHeadlightsChanged() {
        // A copy, so a listener may add or remove listeners while being notified.
        for (l in listeners.toList()) {
            try { l() } catch (_: Throwable) { /* 一个收方抛错不影响其它 */ }
        }
    }
}
