/*
 * Runs a binder service in the system process that owns a P2pStationIsolation and answers three
 * string-returning transactions: recover, acquire with a client token, and release with that same
 * token. Outside the system process it has no isolation, and every answer is "sta=unavailable". On
 * the client side, isolateStation binds the service, sends ACQUIRE once connected and returns a
 * Closeable that sends RELEASE and unbinds; recoverStationIsolation sends RECOVER on a binder the
 * caller already holds. transact writes the descriptor and the optional token, then reads an
 * exception marker followed by the answer string.
 */
package com.cynedex.carplay

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicReference

/**
 * 运行在 system 进程（android:process="system"）的 Wi-Fi Direct 桥接：持有 P2pStationIsolation，
 * 应答 Wi-Fi Direct 组的隔离与释放（isolateStation），以及 StaIsolationRecovery 的恢复请求，
 * 把隔离期间停用的 STA 网络重新启用。
 */
class P2pSystemBridgeService : Service() {
    /**
     * Null outside the system process, so every transaction then answers sta=unavailable.
     */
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
            // Codes 1 to 3 belong to this bridge; any other code goes to Binder's default
            // handling.
            if (code !in RECOVER..RELEASE) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            // RECOVER carries no token; ACQUIRE and RELEASE read the client's token binder, which
            // tells holders apart.
            val token = if (code == RECOVER) null else data.readStrongBinder()
            // The owner stays current until it releases or its process dies.
            val answer = isolation?.let {
                when (code) {
                    ACQUIRE -> it.acquire(token!!) { true }
                    RELEASE -> it.release(token!!)
                    else -> it.recover()
                }
            }
            // The exception marker must come before the string, because transact calls
            // readException before readString.
            reply?.writeNoException()
            reply?.writeString(answer ?: "sta=unavailable")
            return true
        }
    }

    companion object {
        private const val TAG = "CarPlay-P2pSta"
        private const val DESCRIPTOR = "com.cynedex.carplay.P2pSystemBridge"
        private const val RECOVER = 1
        private const val ACQUIRE = 2
        private const val RELEASE = 3

        /**
         * The same process-name check as the LBS bridges, against the name "system".
         */
        fun isSystemProcess(): Boolean = LbsBridgeService.inProcess("system")

        /** 经桥接请求恢复，返回 P2pStationIsolation.recover 的结果。 */
        fun recoverStationIsolation(bridge: IBinder): String = transact(bridge, RECOVER, null)

        /**
         * 经桥接隔离 STA，直到返回的 Closeable 关闭时释放；桥接的每个应答交给 log。
         */
        fun isolateStation(context: Context, log: (String) -> Unit): Closeable {
            // Binding through the application context keeps the connection independent of the
            // caller's own lifecycle.
            val app = context.applicationContext
            // A new Binder for each call is this client's identity on the bridge; RELEASE must
            // send this same object.
            val token = Binder()
            // Holds the bridge between connect and close; getAndSet in close lets RELEASE go out
            // at most once.
            val bridge = AtomicReference<IBinder?>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    bridge.set(service)
                    // A failed ACQUIRE is logged as sta= followed by the exception message instead
                    // of escaping the callback.
                    log("STA 隔离：${runCatching { transact(service, ACQUIRE, token) }.getOrElse { "sta=${it.message}" }}")
                }
                // After a disconnect the reference is null, so close then sends no RELEASE.
                override fun onServiceDisconnected(name: ComponentName) = bridge.set(null)
            }
            // bindService returns false when the service can't be bound; close then skips
            // unbinding.
            val bound = app.bindService(Intent(app, P2pSystemBridgeService::class.java), connection, Context.BIND_AUTO_CREATE)
            return Closeable {
                // If the service never connected or has disconnected, no RELEASE is sent, but
                // unbinding still runs.
                bridge.getAndSet(null)?.let { service -> log("STA 隔离释放：${runCatching { transact(service, RELEASE, token) }.getOrElse { "sta=${it.message}" }}") }
                if (bound) runCatching { app.unbindService(connection) }
            }
        }

        /**
         * Throws IllegalStateException when the bridge did not handle the code, and rethrows an
         * exception the service wrote into the reply.
         */
        private fun transact(bridge: IBinder, code: Int, token: IBinder?): String {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                data.writeInterfaceToken(DESCRIPTOR)
                token?.let(data::writeStrongBinder)
                check(bridge.transact(code, data, reply, 0)) { "未知 P2P 桥接协议" }
                reply.readException()
                // A null answer string becomes sta=unknown.
                reply.readString() ?: "sta=unknown"
            } finally {
                // Both parcels are recycled even when a step throws.
                reply.recycle()
                data.recycle()
            }
        }
    }
}
