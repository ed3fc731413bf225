/*
 * Shows a fully transparent 1×1 window in the top-left corner and finishes it immediately in
 * onCreate. Entry and exit are logged to logcat and to HostLogRing. The companion exposes a
 * tracked live instance through isAlive and dismissAll, and onDestroy clears that instance.
 */
package com.cynedex.carplay

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 1px 全透明保活窗口：启动后立即 finish。
 */
class KeepAliveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags keep the window from taking focus or touches, so input reaches whatever lies
        // beneath it.
        window?.apply {
            setGravity(Gravity.START or Gravity.TOP)
            attributes = attributes.apply {
                width = 1; height = 1
                x = 0; y = 0
                alpha = 0f  // 1px 在屏幕左上角模拟不可见
            }
            addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            )
        }
        live = this
        log("1px 保活窗口已闪现（启动即 finish）")
        finish()
    }

    override fun onDestroy() {
        // The identity check stops the destruction of an older instance from clearing a newer
        // instance's reference.
        if (live === this) live = null
        log("1px 保活窗口已退出")
        super.onDestroy()
    }

    private fun log(msg: String) {
        Log.i(TAG, msg)
        // Timestamp formatting and HostLogRing failures are swallowed, so a log call cannot throw
        // out of onCreate or onDestroy.
        runCatching {
            HostLogRing.add(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + "  " + msg)
        }
    }

    companion object {
        private const val TAG = "carplay-keepalive"

        /** 当前存活实例，onDestroy 时清空。 */
        @Volatile
        private var live: KeepAliveActivity? = null

        /** 是否有存活的 KeepAlive 窗口。 */
        val isAlive: Boolean get() = live != null

        /** 主动 finish 存活窗口。 */
        fun dismissAll() {
            // Finishes only the single tracked instance, and does nothing when there is none.
            live?.finish()
        }
    }
}
