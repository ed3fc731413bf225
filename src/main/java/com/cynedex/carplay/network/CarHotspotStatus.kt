/*
 * Reports the device's Wi-Fi hotspot state using several fallbacks. read() calls hidden
 * WifiManager methods by reflection. It prefers the numeric AP state, falls back to a boolean, and
 * records which method answered. tetheredWifiReading(), on API 36 and later, registers a
 * TetheringManager callback and waits up to 1.5 s for the first report of tethered interfaces. It
 * then unregisters and returns whether a report arrived and which Wi-Fi interface was found.
 * legacyTetheredInterfaces() lists tethered interface names through ConnectivityManager. Failures
 * from services and reflection are caught and become null or unobserved results.
 */
package com.cynedex.carplay.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.TetheringInterface
import android.net.TetheringManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object CarHotspotStatus {
    /**
     * Raw values returned by getWifiApState; toEnabledState and Reading.text translate them.
     */
    private const val AP_STATE_DISABLING = 10
    private const val AP_STATE_DISABLED = 11
    private const val AP_STATE_ENABLING = 12
    private const val AP_STATE_ENABLED = 13
    private const val AP_STATE_FAILED = 14

    /**
     * Gives null both when no state can be read and while the hotspot is enabling or disabling.
     */
    fun isEnabled(context: Context): Boolean? {
        return read(context).enabled
    }

    fun read(context: Context): Reading {
        val appContext = context.applicationContext
        val wifiManager = runCatching { appContext.getSystemService(WifiManager::class.java) }.getOrNull()
            ?: return Reading(enabled = null, rawState = null, source = "无 WifiManager")

        fun invokeInt(methodName: String): Int? {
            return runCatching {
                WifiManager::class.java.getMethod(methodName).invoke(wifiManager) as? Int
            }.getOrNull()
        }

        fun invokeBoolean(methodName: String): Boolean? {
            return runCatching {
                WifiManager::class.java.getMethod(methodName).invoke(wifiManager) as? Boolean
            }.getOrNull()
        }

        // getMethod finds only a public no-argument method. A missing method, a thrown call or a
        // non-Int result all give null.
        val apState = invokeInt("getWifiApState")
        // The numeric state is tried first because it also shows transitions. For example, 12
        // gives enabled=null, yet Reading.text still reports that the hotspot is enabling.
        if (apState != null) {
            return Reading(enabled = apState.toEnabledState(), rawState = apState, source = "getWifiApState")
        }

        val enabled = invokeBoolean("isWifiApEnabled")
        if (enabled != null) {
            return Reading(enabled = enabled, rawState = null, source = "isWifiApEnabled")
        }

        return Reading(enabled = null, rawState = null, source = "读不到状态")
    }

    fun tetheredWifi(context: Context): TetheredWifi? {
        return tetheredWifiReading(context).wifi
    }

    private const val SDK_ANDROID_16 = 36

    fun tetheredWifiReading(context: Context): TetheredWifiReading {
        // Android 16 以下不走 TetheringManager 回调
        if (Build.VERSION.SDK_INT < SDK_ANDROID_16) {
            return TetheredWifiReading(observed = false, wifi = null)
        }
        val appContext = context.applicationContext
        val tetheringManager = runCatching { appContext.getSystemService(TetheringManager::class.java) }.getOrNull()
            ?: return TetheredWifiReading(observed = false, wifi = null)
        val executor = directOrMainExecutor()
        // A count of 1 releases the waiting thread on the first callback. Later callbacks may
        // still overwrite result after the wait has returned.
        val latch = CountDownLatch(1)
        val result = AtomicReference<TetheredWifi?>(null)
        val callback = object : TetheringManager.TetheringEventCallback {
            override fun onTetheredInterfacesChanged(interfaces: MutableSet<TetheringInterface>) {
                runCatching {
                    // Only the first Wi-Fi tethering interface is kept. When none is present,
                    // result is set to null.
                    val wifiInterface = interfaces.firstOrNull { it.type == TetheringManager.TETHERING_WIFI }
                    result.set(
                        wifiInterface?.let {
                            TetheredWifi(
                                interfaceName = it.`interface`,
                                configuration = it.javaClass.getMethod("getSoftApConfiguration").invoke(it) as SoftApConfiguration?
                            )
                        }
                    )
                    latch.countDown()
                }.onFailure {
                    // Releasing the latch on failure avoids waiting for the full timeout. result
                    // keeps whatever it held before.
                    latch.countDown()
                }
            }
        }

        return runCatching {
            tetheringManager.registerTetheringEventCallback(executor, callback)
            // observed is false when the timeout elapsed, but whatever result holds at that moment
            // is still returned.
            val observed = latch.await(CALLBACK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            TetheredWifiReading(observed = observed, wifi = result.get())
        }.getOrDefault(TetheredWifiReading(observed = false, wifi = null)).also {
            // Runs after getOrDefault, so the callback is unregistered on the success path and on
            // the failure path.
            runCatching { tetheringManager.unregisterTetheringEventCallback(callback) }
        }
    }

    fun legacyTetheredInterfaces(context: Context): Set<String>? {
        val connectivityManager = runCatching { context.applicationContext.getSystemService(ConnectivityManager::class.java) }.getOrNull()
            ?: return null
        val interfaces = runCatching {
            ConnectivityManager::class.java.getMethod("getTetheredIfaces").invoke(connectivityManager) as? Array<*>
        }.getOrNull() ?: return null

        // Non-String and blank entries are dropped. An empty array gives an empty set, while null
        // means the list could not be read.
        return interfaces
            .mapNotNull { it as? String }
            .filter { it.isNotBlank() }
            .toSet()
    }

    private fun Int.toEnabledState(): Boolean? {
        return when (this) {
            AP_STATE_ENABLED -> true
            // FAILED counts as not enabled. DISABLING and ENABLING stay null.
            AP_STATE_DISABLED, AP_STATE_FAILED -> false
            else -> null
        }
    }

    private fun directOrMainExecutor(): Executor {
        // Runs callbacks inline on the main thread. From any other thread, it posts them to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return Executor { runnable -> runnable.run() }
        }
        val handler = Handler(Looper.getMainLooper())
        return Executor { runnable -> handler.post(runnable) }
    }

    class Reading(
        val enabled: Boolean?,
        val rawState: Int?,
        val source: String
    ) {
        /**
         * Only DISABLED counts. FAILED gives enabled=false but is not fully disabled.
         */
        fun isFullyDisabled(): Boolean = rawState == AP_STATE_DISABLED

        /**
         * The raw state decides the text when it is one of the five known values. Otherwise the
         * text falls back to enabled.
         */
        val text: String
            get() = when (rawState) {
                AP_STATE_ENABLING -> "正在开启"
                AP_STATE_ENABLED -> "已开启"
                AP_STATE_DISABLING -> "正在关闭"
                AP_STATE_DISABLED -> "已关闭"
                AP_STATE_FAILED -> "启动失败"
                else -> when (enabled) {
                    true -> "已开启"
                    false -> "已关闭"
                    null -> "未知"
                }
            }

        override fun toString(): String {
            // For rawState 13, "(13)" is appended. When no raw state exists, nothing is appended.
            val raw = rawState?.let { "($it)" }.orEmpty()
            return "$text$raw 来源=$source"
        }
    }

    class TetheredWifi(
        val interfaceName: String,
        val configuration: SoftApConfiguration?
    ) {
        override fun toString(): String {
            return "iface=$interfaceName config=${configuration?.ssid ?: "无"}"
        }
    }

    /**
     * observed separates "no callback in time" from "a callback reported no Wi-Fi interface".
     */
    class TetheredWifiReading(
        val observed: Boolean,
        val wifi: TetheredWifi?
    )

    private const val CALLBACK_TIMEOUT_MILLIS = 1_500L
}
