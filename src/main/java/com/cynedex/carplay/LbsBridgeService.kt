/*
 * Runs inside another system app's process and relays this app's requests to it over binder. Each
 * subclass works only in the process it names; there, onCreate binds that process's original
 * service through LbsServiceBinding and keeps its binder in originalBinder. onBind answers with a
 * binder that decodes a flag and a timestamp from each in-range transaction and passes them, with
 * the caller's uid and pid, to handle. The power-process subclass turns ACQUIRE and RELEASE into a
 * projection lease under the lease's own lock. The car-process subclass records the last caller as
 * owner, and classify reads that owner.
 */
package com.cynedex.carplay

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log

/**
 * 运行在原系统服务进程里的桥接：先校验并连接原服务（LbsServiceBinding 只接受 Android 9 的
 * system UID），再按 LbsHookProtocol 应答本应用的事务。
 */
abstract class LbsBridgeService(
    private val processName: String,
    private val original: ComponentName,
    private val action: String,
) : Service() {
    /**
     * Stays null when onCreate returned early, so onDestroy then has nothing to close.
     */
    private var binding: LbsServiceBinding? = null
    /**
     * Written only by the binding's connect and disconnect callbacks; null before the original
     * service connects and after it disconnects.
     */
    @Volatile protected var originalBinder: IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Outside the named process no binding starts, yet onBind still returns a binder whose
        // transactions reach handle.
        if (!inProcess(processName)) {
            Log.w(TAG, "${javaClass.simpleName} 不在 $processName 进程，桥接不启动")
            return
        }
        binding = LbsServiceBinding(this, original, action, processName, { Log.i(TAG, it) },
            { _, binder -> originalBinder = binder }, { originalBinder = null }).also { it.start() }
    }

    override fun onDestroy() {
        binding?.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Codes outside the range from ACQUIRE to SET_OWNER_TBT_CLEAR fall through to Binder's
            // default handling.
            if (code !in LbsHookProtocol.ACQUIRE..LbsHookProtocol.SET_OWNER_TBT_CLEAR) {
                return super.onTransact(code, data, reply, flags)
            }
            // Every in-range transaction carries the descriptor token, then an int flag where
            // non-zero means true, then a long timestamp, in that order; a wrong token makes
            // enforceInterface throw.
            data.enforceInterface(LbsHookProtocol.DESCRIPTOR)
            val value = data.readInt() != 0
            val now = data.readLong()
            // The reply is 1 when handle accepted the code and 0 otherwise; a one-way call has no
            // reply parcel and gets nothing.
            reply?.writeInt(if (handle(code, value, now, getCallingUid(), getCallingPid())) 1 else 0)
            return true
        }
    }

    protected abstract fun handle(code: Int, value: Boolean, now: Long, uid: Int, pid: Int): Boolean

    companion object {
        private const val TAG = "carplay-lbs-bridge"

        /**
         * True only when the running process has exactly this name; if the lookup throws, the
         * answer is false.
         */
        fun inProcess(name: String): Boolean =
            runCatching { Application.getProcessName() }.getOrNull() == name
    }
}

/** 电源进程里的投屏租约：本应用投屏期间挡住 LBS 的停用，租约到期或释放后交还原状态。 */
class LbsProjectionBridgeService : LbsBridgeService(
    LbsHookProtocol.POWER_PACKAGE,
    ComponentName(LbsHookProtocol.POWER_PACKAGE, LbsHookProtocol.POWER_SERVICE),
    LbsHookProtocol.POWER_ACTION,
) {
    private val lease = LbsProjectionLease()

    /**
     * Binder calls can arrive on several threads at once, so the check and change of the lease run
     * under the lease's lock.
     */
    override fun handle(code: Int, value: Boolean, now: Long, uid: Int, pid: Int): Boolean = synchronized(lease) {
        when (code) {
            LbsHookProtocol.ACQUIRE -> {
                // An active lease is renewed; otherwise release is called first and a new lease
                // acquired at now. ACQUIRE always answers true.
                if (lease.isActive(now)) lease.renew(now) else { lease.release(); lease.acquire(now, null) }
                true
            }
            // RELEASE answers true only when release returned a non-null value.
            LbsHookProtocol.RELEASE -> lease.release() != null
            else -> false
        }
    }

    companion object {
        fun isPowerProcess(): Boolean = inProcess(LbsHookProtocol.POWER_PACKAGE)
    }
}

/** 车机进程里的导航过滤：记录本应用为 owner，并决定它的 TBT 清除帧是否放行。 */
class LbsNavigationBridgeService : LbsBridgeService(
    LbsHookProtocol.CAR_PACKAGE,
    ComponentName(LbsHookProtocol.CAR_PACKAGE, LbsHookProtocol.CAR_SERVICE),
    LbsHookProtocol.CAR_ACTION,
) {
    /**
     * All three stay at these defaults until the first SET_OWNER_TBT_CLEAR, and classify reads
     * them on each call.
     */
    @Volatile var ownerUid = -1; private set
    @Volatile var ownerPid = -1; private set
    @Volatile var allowOwnerClear = false; private set

    /**
     * The last caller becomes the owner, replacing any earlier one, and value sets whether its
     * clear frames are let through.
     */
    override fun handle(code: Int, value: Boolean, now: Long, uid: Int, pid: Int): Boolean {
        if (code != LbsHookProtocol.SET_OWNER_TBT_CLEAR) return false
        ownerUid = uid
        ownerPid = pid
        allowOwnerClear = value
        return true
    }

    /** 原 CarService 收到车辆属性写入时的分类。 */
    fun classify(callerUid: Int, callerPid: Int, lbsUid: Int, propertyId: Int, areaId: Int, value: Any?) =
        LbsNavigationFilter.classifyWriter(callerUid, callerPid, lbsUid, ownerUid, ownerPid, propertyId, areaId, value, allowOwnerClear)

    companion object {
        fun isCarProcess(): Boolean = inProcess(LbsHookProtocol.CAR_PACKAGE)
    }
}
