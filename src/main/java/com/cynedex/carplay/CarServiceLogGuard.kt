/*
 * Binds to an in-app bridge service and keeps its binder in a volatile field, but only once per
 * process and only when running as the system uid on API 28. Before binding, it resolves the car
 * service component. The connection callbacks update that binder and a readable detail string, and
 * ignore callbacks from any connection that is no longer current. status() asks the bridge for its
 * text over a raw Binder transaction and falls back to detail when there is no binder.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.util.Log

/**
 * 在系统 uid 的 Android 9 上绑定 CarService 日志兼容服务，并通过 Binder 读取其状态。
 */
internal object CarServiceLogGuard {
    const val TAG = "carplay-carservice-log"

    fun start(context: Context) {
        // A non-null connection makes repeated calls return early, so the service is never bound
        // twice. A dead or failed binding clears connection, which lets a later call try again.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P || Process.myUid() != Process.SYSTEM_UID || connection != null) return
        val app = context.applicationContext
        var pending: ServiceConnection? = null
        try {
            // 先解析原 CarService 的显式组件与 android.car.ICar 接口。
            val component = ComponentName("com.android.car", "com.android.car.CarService")
            // Messages from the resolve step are only logged. If it throws, the catch below
            // records the failure before any bind is issued.
            LbsServiceBinding.resolve(app, component, "android.car.ICar", "com.android.car") {
                Log.i(TAG, it)
            }
            val value = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    // Callbacks from a superseded connection are ignored, so a stale binding
                    // cannot overwrite remote or detail.
                    if (connection !== this) return
                    remote = service
                    detail = "已连接原进程桥接"
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    if (connection !== this) return
                    remote = null
                    detail = "等待 CarService 重连"
                }

                override fun onBindingDied(name: ComponentName) {
                    if (connection !== this) return
                    remote = null
                    detail = "桥接绑定失效，等待重新绑定"
                    // Clearing connection before unbinding lets a later start() bind again. Errors
                    // from unbind are swallowed.
                    connection = null
                    runCatching { app.unbindService(this) }
                }

                override fun onNullBinding(name: ComponentName) = onBindingDied(name)
            }
            // connection is assigned before bindService, so callbacks for this binding pass the
            // identity check above.
            connection = value
            pending = value
            detail = "正在连接原 CarService"
            val issued = app.bindService(
                Intent(app, CarServiceLogBridgeService::class.java), value, Context.BIND_AUTO_CREATE
            )
            if (!issued) error("系统拒绝绑定 CarService 日志兼容服务")
        } catch (throwable: Throwable) {
            // Rollback happens only if this attempt's connection is still the current one. That
            // way a failure cannot tear down a binding that replaced it.
            pending?.let { bound ->
                if (connection === bound) {
                    connection = null
                    remote = null
                    runCatching { app.unbindService(bound) }
                }
            }
            detail = "不可用：${throwable.javaClass.simpleName} ${throwable.message}"
            Log.w(TAG, detail, throwable)
        }
    }

    @Volatile private var remote: IBinder? = null
    @Volatile private var detail = "未启用"
    private var connection: ServiceConnection? = null

    /**
     * With no binder, returns detail. Otherwise it writes the interface token, sends STATUS and
     * reads the reply string, and a null string falls back to detail. A false transact result or
     * any exception becomes a failure text naming the exception class.
     */
    fun status(): String {
        val binder = remote ?: return detail
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            check(binder.transact(STATUS, data, reply, 0)) { "未知日志兼容协议" }
            reply.readException()
            reply.readString() ?: detail
        } catch (error: Exception) {
            "状态读取失败：${error.javaClass.simpleName}"
        } finally {
            // Both parcels are recycled on every path, including failures.
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * This is the interface token and transaction code that status() sends. Changing either
     * changes what the bridge receives.
     */
    const val DESCRIPTOR = "com.cynedex.carplay.CarServiceLogGuard"
    const val STATUS = 1
}
