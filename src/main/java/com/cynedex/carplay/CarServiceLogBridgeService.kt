/*
 * Keeps a one-line status for the car service connection and hands it to other processes over a
 * binder. The binding to the car service is made only inside the car package's process, and its
 * connect, disconnect and log callbacks each overwrite the status. The returned Binder answers
 * just one code, STATUS, with the latest string and passes every other code to the default Binder
 * handling. The binding starts in onCreate and is closed in onDestroy.
 */
package com.cynedex.carplay

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * CarService 进程里的日志兼容桥接：连接原 CarService（同样只在 Android 9 system UID 下通过校验），
 * 并向 CarServiceLogGuard 报告连接状态。
 */
class CarServiceLogBridgeService : Service() {
    /**
     * The binding callbacks write this and binder threads read it in onTransact, so it is
     * volatile; it always holds the most recent message.
     */
    @Volatile private var state = "未启动"
    private var binding: LbsServiceBinding? = null

    override fun onCreate() {
        super.onCreate()
        // Outside the car package's process no binding is made, so binding stays null and
        // onDestroy has nothing to close.
        if (!LbsBridgeService.inProcess(LbsHookProtocol.CAR_PACKAGE)) {
            state = "不在 ${LbsHookProtocol.CAR_PACKAGE} 进程"
            return
        }
        binding = LbsServiceBinding(
            this,
            ComponentName(LbsHookProtocol.CAR_PACKAGE, LbsHookProtocol.CAR_SERVICE),
            LbsHookProtocol.CAR_ACTION,
            LbsHookProtocol.CAR_PACKAGE,
            { line -> state = line; Log.i(CarServiceLogGuard.TAG, line) },
            { name, _ -> state = "已连接原 CarService ${name.flattenToShortString()}" },
            { state = "原 CarService 已断开" },
        ).also { it.start() }
    }

    override fun onDestroy() {
        binding?.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // enforceInterface rejects a caller whose token is not the guard's descriptor before
            // any reply is written.
            if (code != CarServiceLogGuard.STATUS) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(CarServiceLogGuard.DESCRIPTOR)
            reply?.writeNoException()
            reply?.writeString(state)
            return true
        }
    }
}
