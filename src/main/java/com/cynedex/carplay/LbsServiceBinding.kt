/*
 * Binds to a service: first the given primary component, then, if that fails, the one eligible
 * service found for the intent action. Progress goes to the report callback. Each bind is an
 * Attempt stored as current. A timeout, refusal, disconnect, dead or null binding, or an exception
 * from connected releases that attempt and calls disconnected. A failed primary attempt then makes
 * one action-based attempt. Every target is verified first: Android 9, system UID caller, enabled,
 * expected process, same UID and matching signatures; close unbinds and silences later callbacks.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process

class LbsServiceBinding(
    private val context: Context,
    private val primary: ComponentName,
    private val action: String,
    private val process: String,
    private val report: (String) -> Unit,
    private val connected: (ComponentName, IBinder) -> Unit,
    private val disconnected: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private var closed = false
    /**
     * Only the attempt held here counts; fail and the connection callbacks compare by identity, so
     * a late callback from a released attempt does nothing.
     */
    private var current: Attempt? = null

    fun start() {
        // Binding starts at most once per instance, and never after close.
        if (closed || started) return
        started = true
        bind(false)
    }

    private fun bind(fallback: Boolean) {
        val attempt = Attempt(fallback)
        current = attempt
        runCatching {
            val target = if (fallback) {
                resolveAction(context, primary, action, process, report)
            } else {
                verify(context, primary, process, report)
                primary
            }
            report("正在绑定" + (if (fallback) "备用 action" else "默认组件") + "：" + target.flattenToShortString())
            // The intent names the component explicitly, so the action plays no part in the bind
            // itself.
            attempt.bound = context.bindService(Intent().setComponent(target), attempt, Context.BIND_AUTO_CREATE)
            check(attempt.bound) {
                "系统拒绝绑定 " + target.flattenToShortString()
            }
            // If no connection arrives within 10 seconds, the timeout fails this attempt;
            // onServiceConnected and release remove it.
            handler.postDelayed(attempt.timeout, 10_000)
        }.onFailure {
            // Errors from resolving, verifying or a refused bind all go through fail, so a primary
            // failure leads straight to the action fallback.
            fail(attempt, it)
        }
    }

    private fun fail(attempt: Attempt, error: Throwable) {
        // Stale attempts and failures after close are ignored, so one attempt cannot fail twice or
        // start a second fallback.
        if (closed || current !== attempt) return
        release(attempt)
        disconnected()
        val summary = error.javaClass.simpleName + " " + error.message
        // A failed fallback ends binding, so each start makes at most two attempts.
        if (attempt.fallback) {
            report("不可用：备用服务绑定失败 " + summary)
        } else {
            report("默认服务绑定失败，尝试 action 入口：" + summary)
            bind(true)
        }
    }

    private fun release(attempt: Attempt) {
        current = null
        handler.removeCallbacks(attempt.timeout)
        // A refused bind still registered the connection, so it is unbound whatever bindService
        // returned.
        runCatching { context.unbindService(attempt) }
    }

    fun close() {
        closed = true
        current?.let(::release)
    }

    private inner class Attempt(val fallback: Boolean) : ServiceConnection {
        var bound = false
        /**
         * Each attempt has its own Runnable, so removeCallbacks cancels only this attempt's
         * timeout.
         */
        val timeout = Runnable {
            fail(this, IllegalStateException("等待服务连接超时"))
        }
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Work is posted to the main looper, the same thread that runs the timeout, so current
            // and closed are read and changed on one thread.
            handler.post {
                if (current !== this || closed) return@post
                handler.removeCallbacks(timeout)
                // An exception thrown by the connected callback counts as a failed attempt.
                runCatching { connected(name, service) }.onFailure { fail(this, it) }
            }
        }
        override fun onServiceDisconnected(name: ComponentName) {
            handler.post { if (current === this && !closed) fail(this, IllegalStateException("原服务断开")) }
        }
        /**
         * A dead binding is handled like a disconnect.
         */
        override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)
        override fun onNullBinding(name: ComponentName) {
            handler.post { fail(this, IllegalStateException("原服务返回空绑定")) }
        }
    }

    companion object {
        /**
         * Chooses a component with the same checks and fallback order as binding, but binds
         * nothing.
         */
        fun resolve(context: Context, primary: ComponentName, action: String, process: String, report: (String) -> Unit): ComponentName {
            return runCatching {
                verify(context, primary, process, report)
                primary
            }.getOrElse {
                report("默认服务检查失败，尝试 action 入口：" + it.message)
                resolveAction(context, primary, action, process, report)
            }
        }

        private fun resolveAction(context: Context, primary: ComponentName, action: String, process: String, report: (String) -> Unit): ComponentName {
            val services = context.packageManager.queryIntentServices(Intent(action), 0)
                .mapNotNull { it.serviceInfo }
                .map { ComponentName(it.packageName, it.name) }
                .distinct()
            // Candidates that fail verification are reported and dropped.
            val eligible = services.filter {
                runCatching { verify(context, it, process, report) }
                    .onFailure { failure -> report("备用服务检查失败 " + it.flattenToShortString() + "：" + failure.message) }
                    .isSuccess
            }
            // Prefer a service other than the primary one; fall back to all eligible ones
            val candidates = eligible.filter { it != primary }.ifEmpty { eligible }
            // Exactly one candidate is required: if the primary and one other service pass, the
            // other is used; two non-primary services throw IllegalStateException.
            check(candidates.size == 1) {
                "action=" + action + " 合格的备用服务数量=" + candidates.size
            }
            return candidates.single()
        }

        private fun verify(context: Context, component: ComponentName, process: String, report: (String) -> Unit) {
            // Each failed check throws IllegalStateException with its message.
            check(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Process.myUid() == Process.SYSTEM_UID) {
                "仅支持 Android 9 system UID 桥接"
            }
            val pm = context.packageManager
            val service = pm.getServiceInfo(component, 0)
            check(service.enabled && service.applicationInfo.enabled) { "原服务已停用" }
            check(service.processName == process) { "原服务进程不匹配 actual=" + service.processName + " expected=" + process }
            check(service.applicationInfo.uid == Process.myUid()) {
                "原服务 UID 不匹配 target=" + service.applicationInfo.uid + " local=" + Process.myUid()
            }
            // Signatures are first compared by package; on a mismatch the shared UIDs are compared
            // instead, and only that result is enforced.
            val samePackage = pm.checkSignatures(context.packageName, component.packageName)
            if (samePackage != PackageManager.SIGNATURE_MATCH) {
                val sameUid = pm.checkSignatures(Process.myUid(), service.applicationInfo.uid)
                check(sameUid == PackageManager.SIGNATURE_MATCH) {
                    "原服务签名复核失败 package=" + samePackage + " uid=" + sameUid
                }
                report("包签名检查未通过 result=" + samePackage + "；共享 system UID 身份复核通过")
            }
        }
    }
}
