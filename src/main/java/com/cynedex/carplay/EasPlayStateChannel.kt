/*
 * Binds to an external framework service through an explicit intent, starts it with one raw binder
 * transaction, and then sends play-state and play-focus calls as hand-built parcels. ensureBound
 * must run first. The connection callback sets framework, and it sets inited only after the init
 * transaction returns without an exception. Every sending method returns false or null until both
 * are set. dropBinding clears both, unbinds and forgets the bind context on init failure, null
 * binding or a dead binding, so a later ensureBound can bind again.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import com.jallatec.sdk.openapi.msg.EASFrameworkRetMessage
import com.jallatec.sdk.openapi.msg.SupportServiceRetMessage
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 经 JALLATEC EAS 车机框架把播放状态上报给系统多媒体中心（MediaCenterAPI / updatePlayState）。
 */
object EasPlayStateChannel {
    private const val TAG = "carplay-eas"
    private const val EAS_PACKAGE = "com.jallatec.sdk.openapi"
    private const val ACTION_EAS_FRAMEWORK = "com.jallatec.easframework.intent.action.EASFRAMEWORK"
    private const val DESCRIPTOR = "com.jallatec.eas.framework.sdk.IEASFrameworkService"

    private const val SERVICE_NAME = "mediacenter"
    private const val MODULE_NAME = "MediaCenterAPI"

    private const val TRANSACTION_INIT = 1
    private const val TRANSACTION_CALL = 4
    private const val TRANSACTION_ASYNC_BINDER_CALL = 6

    /**
     * Written on the connection callback and read from calling threads. It is null before
     * connecting and after any disconnect or drop.
     */
    @Volatile
    private var framework: IBinder? = null

    /**
     * Becomes true only after the init transaction succeeds. It is checked alongside framework
     * because framework is stored before init runs.
     */
    @Volatile
    private var inited: Boolean = false

    /**
     * Non-null while a bind is held. It serves both as the guard against binding twice and as the
     * context to unbind with.
     */
    private var bindingContext: Context? = null

    @Synchronized
    fun ensureBound(context: Context) {
        if (bindingContext != null) return
        val appContext = context.applicationContext
        runCatching {
            val intent = Intent(ACTION_EAS_FRAMEWORK).setPackage(EAS_PACKAGE)
            // When bindService returns false, the connection is still unbound to release it.
            // bindingContext stays null, so the next ensureBound call retries.
            if (appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                bindingContext = appContext
            } else {
                runCatching { appContext.unbindService(connection) }
            }
        }.onFailure { error ->
            // 框架不可用时 inited 保持 false，sendPlayState 直接返回 false。
            log("⚠ EAS 框架绑定失败（${EAS_PACKAGE} 不在？）：${error.javaClass.simpleName}，播放状态将显示暂停")
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Stored before init so that dropBinding on an init failure also clears it.
            framework = binder
            // transaction 1 以 String[]{"mediacenter"} 初始化；调用成功且无异常才算可用。
            runCatching {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStringArray(arrayOf(SERVICE_NAME))
                    // check throws when transact returns false, which sends control to onFailure
                    // and drops the binding.
                    check(binder.transact(TRANSACTION_INIT, data, reply, 0))
                    // Rethrows any exception written by the remote side, which also counts as an
                    // init failure.
                    reply.readException()
                    inited = true
                    // Notified only after inited is true, so the listener sees a usable channel.
                    FlymeAudioCardSource.onFrameworkChanged()
                    log("EAS 框架通道已连接（init mediacenter OK），updatePlayState 可用")
                } finally {
                    data.recycle()
                    reply.recycle()
                }
            }.onFailure { error ->
                dropBinding()
                log("⚠ EAS 框架 init 失败：${error.javaClass.simpleName}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flags are cleared. The bind and bindingContext stay, so a reconnect reruns
            // init through onServiceConnected.
            inited = false
            framework = null
        }

        override fun onNullBinding(name: ComponentName) {
            dropBinding()
        }

        // Unbinds and clears bindingContext so that ensureBound can bind afresh, then tells the
        // card source the framework is gone.
        override fun onBindingDied(name: ComponentName) {
            dropBinding()
            FlymeAudioCardSource.onFrameworkChanged()
        }
    }

    /**
     * 上报播放/暂停状态。成功结果用边沿检测只打一次日志，避免刷屏；
     * 框架未连上或被拒时返回 false。
     *
     * @param packageName 要上报的应用包名
     * @param playing true=播放中 false=暂停/停止
     */
    fun sendPlayState(packageName: String, playing: Boolean): Boolean {
        if (!inited) return false
        // For example, ("a.b", true) sends the UTF-8 bytes of
        // {"packageName":"a.b","playState":1,"displayId":0}.
        val payload = JSONObject()
            .put("packageName", packageName)
            .put("playState", if (playing) 1 else 0)
            .put("displayId", 0)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return try {
            // The reader yields -1 when the leading int is 0, otherwise the next int as the
            // status. A null from transact returns false without touching the log flag.
            val code = transact(MODULE_NAME, "updatePlayState", payload) { reply ->
                if (reply.readInt() == 0) -1 else reply.readInt()
            } ?: return false
            // Only status 200 counts as accepted. Because the flag starts false, the results 500,
            // 200, 200, 500 log twice: on the first 200 and on the last 500.
            val ok = code == 200
            if (ok != lastLoggedOk) {
                lastLoggedOk = ok
                log(if (ok) "EAS updatePlayState：已上报播放状态（${if (playing) "播放中" else "暂停/停止"}）" else "⚠ EAS updatePlayState 被拒（mCode=$code）")
            }
            ok
        } catch (error: Exception) {
            // Exceptions follow the same edge rule and log only when the previous logged outcome
            // was a success.
            if (lastLoggedOk) {
                lastLoggedOk = false
                log("⚠ EAS updatePlayState 异常：${error.javaClass.simpleName}")
            }
            false
        }
    }

    /**
     * Same call shape as updatePlayState but addressed to another module. It returns the parsed
     * message when the reply's leading int is nonzero.
     */
    fun callMediaSessionController(method: String, payload: ByteArray): EASFrameworkRetMessage? =
        transact("media_session_controller", method, payload) { reply ->
            if (reply.readInt() == 0) null else EASFrameworkRetMessage.CREATOR.createFromParcel(reply)
        }

    /** 带着客户端令牌（媒体卡片）申请播放焦点；与 [abandonPlayFocus] 成对。 */
    fun requestPlayFocus(token: IBinder): Boolean {
        val response = transact(MODULE_NAME, "requestPlayFocus", ByteArray(0), token) { reply ->
            if (reply.readInt() == 0) null else EASFrameworkRetMessage.CREATOR.createFromParcel(reply)
        }
        // Both the outer status and the nested status must be 200. A null response or a null
        // nested message gives false.
        return response?.mCode == 200 && response.mRetMsg?.mCode == 200
    }

    fun abandonPlayFocus(token: IBinder): Boolean {
        // Same wire call as requestPlayFocus with only the method name changed. A token passed
        // there is passed here to release it.
        val response = transact(MODULE_NAME, "abandonPlayFocus", ByteArray(0), token) { reply ->
            if (reply.readInt() == 0) null else EASFrameworkRetMessage.CREATOR.createFromParcel(reply)
        }
        return response?.mCode == 200 && response.mRetMsg?.mCode == 200
    }

    private fun <T> transact(
        module: String,
        method: String,
        payload: ByteArray,
        clientToken: IBinder? = null,
        read: (Parcel) -> T?,
    ): T? {
        val target = framework ?: return null
        if (!inited) return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            // 参数头：标志位、服务名、模块、方法，随后是负载和空附加数据。
            data.writeInt(1)
            data.writeString(SERVICE_NAME)
            data.writeString(module)
            data.writeString(method)
            data.writeByteArray(payload)
            data.writeByteArray(ByteArray(0))
            // The token is written last, and its presence also selects the transaction code, so
            // the calls that carry a token use a different code from tokenless ones.
            if (clientToken != null) data.writeStrongBinder(clientToken)
            val transaction = if (clientToken == null) TRANSACTION_CALL else TRANSACTION_ASYNC_BINDER_CALL
            if (target.transact(transaction, data, reply, 0)) {
                // A remote exception is rethrown to the caller before read parses the rest.
                reply.readException()
                read(reply)
            } else {
                null
            }
        } finally {
            // Both parcels are recycled on every path, so read must finish parsing and must not
            // keep the reply.
            data.recycle()
            reply.recycle()
        }
    }

    @Synchronized
    private fun dropBinding() {
        // Synchronized with ensureBound, so clearing bindingContext cannot interleave with a new
        // bind.
        inited = false
        framework = null
        bindingContext?.let { context ->
            runCatching { context.unbindService(connection) }
        }
        bindingContext = null
    }

    /** 结果边沿标志：false=上次失败/初态，true=上次成功。仅首次和状态翻转时打日志。 */
    private var lastLoggedOk: Boolean = false

    /**
     * Writes to logcat and to HostLogRing, building a new HH:mm:ss.SSS formatter on each call.
     */
    private fun log(message: String) {
        Log.i(TAG, message)
        // 诊断日志失败不得影响上报路径。
        runCatching { HostLogRing.add("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())}  $message") }
    }
}
