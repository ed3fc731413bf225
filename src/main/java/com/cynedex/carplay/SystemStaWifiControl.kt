/*
 * Each call fetches the wifi binder, converts it with IWifiManager.Stub.asInterface, and tries the
 * listed argument signatures in order until one exists.
 */
package com.cynedex.carplay

import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.os.IBinder
import java.lang.reflect.InvocationTargetException

/**
 * 系统进程内对 IWifiManager 的窄包装：只暴露 STA 控制所需的几个动作。
 * 按候选参数签名依次反射调用；服务不可用时抛出异常。
 */
internal class SystemStaWifiControl : StaWifiControl {
    /**
     * Evaluated on every read, so each invocation looks the service up again and throws when it is
     * missing.
     */
    private val service: Any
        get() {
            val binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java).invoke(null, "wifi") as? IBinder
                ?: throw IllegalStateException("wifi service is not ready")
            return Class.forName("android.net.wifi.IWifiManager\$Stub")
                .getMethod("asInterface", IBinder::class.java).invoke(null, binder)
                ?: throw IllegalStateException("wifi interface is unavailable")
        }

    private fun invoke(name: String, vararg candidates: Array<Any>): Any? {
        var lastError: Throwable? = null
        for (args in candidates) {
            // Int and Boolean map to primitive classes to match int and boolean parameters, so
            // arrayOf(netId, false) looks up (int, boolean).
            val types = args.map { arg -> when (arg) { is Int -> Int::class.javaPrimitiveType!!; is Boolean -> Boolean::class.javaPrimitiveType!!; else -> arg.javaClass } }.toTypedArray()
            // A missing signature is skipped without recording an error.
            val method = runCatching { Class.forName("android.net.wifi.IWifiManager").getMethod(name, *types) }.getOrNull() ?: continue
            // Only errors thrown inside the service method are kept; if no signature exists,
            // NoSuchMethodException is thrown instead.
            try { return method.invoke(service, *args) } catch (error: InvocationTargetException) { lastError = error.targetException }
        }
        throw lastError ?: NoSuchMethodException("IWifiManager.$name")
    }

    override fun connectedNetworkId(): Int {
        // A null result or any supplicant state other than COMPLETED yields -1, so a network still
        // associating counts as unconnected.
        val info = invoke("getConnectionInfo", arrayOf("com.cynedex.carplay"), arrayOf()) as? WifiInfo ?: return -1
        return if (info.supplicantState == SupplicantState.COMPLETED) info.networkId else -1
    }

    override fun enableNetwork(netId: Int): Boolean =
        invoke("enableNetwork", arrayOf(netId, false, "com.cynedex.carplay"), arrayOf(netId, false)) as? Boolean ?: false

    override fun disableNetwork(netId: Int): Boolean =
        invoke("disableNetwork", arrayOf(netId, "com.cynedex.carplay"), arrayOf(netId)) as? Boolean ?: false

    override fun disconnect() { invoke("disconnect", arrayOf("com.cynedex.carplay"), arrayOf()) }
    override fun reconnect() { invoke("reconnect", arrayOf("com.cynedex.carplay"), arrayOf()) }
}
