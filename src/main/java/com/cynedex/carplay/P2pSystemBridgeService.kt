package com.cynedex.carplay

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * 运行在 system 进程（android:process="system"）的 Wi-Fi Direct 桥接：持有 P2pStationIsolation，
 * 应答 StaIsolationRecovery 的恢复请求，把隔离期间停用的 STA 网络重新启用。
 */
class P2pSystemBridgeService : Service() {
    private var isolation: P2pStationIsolation? = null

    override fun onCreate() {
        super.onCreate()
        if (!isSystemProcess()) {
            Log.w(TAG, "P2P 系统桥接不在 system 进程，STA 恢复不可用")
            return
        }
        isolation = P2pStationIsolation.create(this, P2pStationIsolation.newHandler())
    }

    override fun onDestroy() {
        isolation?.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != RECOVER) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            reply?.writeNoException()
            reply?.writeString(isolation?.recover() ?: "sta=unavailable")
            return true
        }
    }

    companion object {
        private const val TAG = "CarPlay-P2pSta"
        private const val DESCRIPTOR = "com.cynedex.carplay.P2pSystemBridge"
        private const val RECOVER = 1

        fun isSystemProcess(): Boolean = runCatching { Application.getProcessName() }.getOrNull() == "system"

        /** 经桥接请求恢复，返回 P2pStationIsolation.recover 的结果。 */
        fun recoverStationIsolation(bridge: IBinder): String {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                data.writeInterfaceToken(DESCRIPTOR)
                check(bridge.transact(RECOVER, data, reply, 0)) { "未知 P2P 桥接协议" }
                reply.readException()
                reply.readString() ?: "sta=unknown"
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }
}
