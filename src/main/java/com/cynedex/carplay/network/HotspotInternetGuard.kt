/*
 * Cuts hotspot clients off from the Internet by forcing the global tether_offload_disabled setting
 * to 1 and kernel IP forwarding off, then rechecking both every 500 ms on a daemon thread. prepare
 * saves the setting's prior value in SharedPreferences once, guarded by the owned flag, and
 * allowSharing stops the monitor and writes that value back. If the monitor finds either guard
 * undone, it shuts the hotspot down and restores the setting only when the stop is confirmed.
 */
package com.cynedex.carplay.network

import android.content.Context
import android.os.IBinder
import android.provider.Settings
import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Keeps car hotspot clients from sharing the Internet: disables tether hardware
 * offload and kernel IP forwarding while active, and watches that they stay off.
 * allowSharing restores the previous offload setting.
 */
object HotspotInternetGuard {
    /**
     * ORIGINAL_ABSENT is kept apart from ORIGINAL_OFFLOAD because a missing setting and a removed
     * string key both read back as null.
     */
    private const val PREFS = "hotspot_internet_guard"
    private const val OWNED = "owned"
    private const val ORIGINAL_ABSENT = "original_absent"
    private const val ORIGINAL_OFFLOAD = "original_offload"
    private const val OFFLOAD_SETTING = "tether_offload_disabled"
    private const val CHECK_INTERVAL_MS = 500L

    /**
     * Volatile because the monitor loop reads active while other threads clear it.
     */
    @Volatile private var active = false
    @Volatile private var monitor: Thread? = null

    fun isActive(): Boolean = active

    @Synchronized
    @Throws(IOException::class)
    fun prepare(context: Context) {
        val resolver = context.contentResolver
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the first prepare after a restore records the original; later calls would otherwise
        // save the 1 written below.
        if (!prefs.getBoolean(OWNED, false)) {
            val original = Settings.Global.getString(resolver, OFFLOAD_SETTING)
            // commit rather than apply, so a failed save aborts before the setting is touched.
            val saved = prefs.edit()
                .putBoolean(OWNED, true)
                .putBoolean(ORIGINAL_ABSENT, original == null)
                .putString(ORIGINAL_OFFLOAD, original)
                .commit()
            if (!saved) throw IOException("无法保存热点硬件转发的原始设置")
        }
        // Turn off tether hardware offload and verify the value actually stuck.
        val changed = Settings.Global.putInt(resolver, OFFLOAD_SETTING, 1)
        // The default of 0 makes a missing value count as failure.
        if (!changed || Settings.Global.getInt(resolver, OFFLOAD_SETTING, 0) != 1) {
            throw IOException("无法关闭系统热点硬件流量转发；此车机不支持安全的 5 GHz 无共享模式")
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun activate(context: Context, onDiagnostic: (String) -> Unit) {
        // Any failure, of any exception type, undoes the offload change and stops an existing
        // monitor before rethrowing.
        try {
            prepare(context)
            disableForwarding()
        } catch (t: Throwable) {
            allowSharing(context)
            throw t
        }
        // Repeat calls reapply both guards but keep the one monitor already running.
        if (active) return

        active = true
        val appContext = context.applicationContext
        val thread = Thread({
            while (active) {
                try {
                    val offloadDisabled = Settings.Global.getInt(
                        appContext.contentResolver,
                        OFFLOAD_SETTING,
                        0
                    ) == 1
                    if (!offloadDisabled) throw IOException("系统重新开启了热点硬件转发")
                    disableForwarding()
                } catch (t: Throwable) {
                    onDiagnostic("Hotspot no-share guard failed: ${t.javaClass.simpleName}: ${t.message}")
                    // Cleared so isActive reports false and a later activate starts a fresh
                    // monitor.
                    active = false
                    val stop = runCatching {
                        CarHotspotController(appContext).disable()
                    }.getOrNull()
                    // Only restore the original offload setting once the AP is
                    // confirmed off; otherwise forwarding stays disabled.
                    val stopped = stop?.applied == true
                    onDiagnostic("Hotspot stopped after no-share guard failure: $stopped")
                    if (stopped) allowSharing(appContext)
                    return@Thread
                }
                try {
                    Thread.sleep(CHECK_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
        }, "carplay-hotspot-no-share").also { it.isDaemon = true }
        thread.start()
        monitor = thread
    }

    @Synchronized
    fun allowSharing(context: Context) {
        active = false
        monitor?.interrupt()
        monitor = null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without OWNED nothing was saved, so only the monitor is stopped.
        if (!prefs.getBoolean(OWNED, false)) return
        val original = if (prefs.getBoolean(ORIGINAL_ABSENT, true)) {
            null
        } else {
            prefs.getString(ORIGINAL_OFFLOAD, null)
        }
        // Prefs are cleared only after the write succeeds, so a failed restore can be retried by a
        // later call.
        if (Settings.Global.putString(context.contentResolver, OFFLOAD_SETTING, original)) {
            prefs.edit().clear().apply()
        }
    }

    /**
     * Looks up the hidden network_management binder through ServiceManager by reflection, switches
     * IP forwarding off only if it reads as enabled, then re-reads to confirm. Reflection failures
     * and remote exceptions both surface as IOException, and the remote one keeps its target
     * exception as the cause.
     */
    @Throws(IOException::class)
    private fun disableForwarding() {
        try {
            val getService = Class
                .forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
            val binder = getService.invoke(null, "network_management") as? IBinder
                ?: throw IOException("network_management service unavailable")
            val asInterface = Class
                .forName("android.os.INetworkManagementService\$Stub")
                .getMethod("asInterface", IBinder::class.java)
            val service = asInterface.invoke(null, binder)
                ?: throw IOException("network_management binder unavailable")
            val serviceClass = Class.forName("android.os.INetworkManagementService")
            val getForwarding = serviceClass.getMethod("getIpForwardingEnabled")
            // A null or non-Boolean reply is treated as unreadable, not as disabled.
            val enabled = getForwarding.invoke(service) as? Boolean
                ?: throw IOException("cannot read IP forwarding state")
            if (enabled) {
                serviceClass.getMethod(
                    "setIpForwardingEnabled",
                    Boolean::class.javaPrimitiveType
                ).invoke(service, false)
            }
            val disabled = getForwarding.invoke(service) == false
            if (!disabled) throw IOException("system kept IP forwarding enabled")
        } catch (e: InvocationTargetException) {
            throw IOException("system rejected IP forwarding control", e.targetException)
        } catch (e: ReflectiveOperationException) {
            throw IOException("system has no compatible IP forwarding control", e)
        }
    }
}
