/*
 * Reaches the supplicant P2P interface HAL by reading private fields of the given machine object
 * by reflection, and registers a second callback with that HAL. The registered proxy passes every
 * call except asBinder on to the callback the HAL already holds, and hands out a
 * P2pFrequencyHidlBinder as its binder. That binder's group-started and removed events feed one
 * shared P2pObservedFrequency, which read() queries by interface and SSID. A fresh ticket object
 * is stored in activeRegistration on each successful registration, so events from older delegates
 * are dropped. Any failure along the way is logged and swallowed.
 */
package com.cynedex.carplay

import android.util.Log
import java.lang.reflect.Proxy

internal object P2pHalFrequencyObserver {
    /**
     * Last accepted registration. ensureRegistered compares it with the HAL's current binder and
     * callback to skip re-registering, and only writes it while holding the HAL lock.
     */
    private var registration: Registration? = null
    /**
     * Read from HAL callback threads and written under the HAL lock, so it is volatile; only the
     * delegate whose ticket matches may update the frequency store.
     */
    @Volatile
    private var activeRegistration: Any? = null
    private val frequency = P2pObservedFrequency()

    fun starting() {
        frequency.starting()
    }

    fun read(iface: String, ssid: String): Int? = frequency.read(iface, ssid)

    /**
     * getDeclaredField searches only the exact runtime class. A missing field throws, and
     * ensureRegistered's runCatching turns that into a logged warning.
     */
    private fun readField(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }[target]

    fun ensureRegistered(machine: Any, loader: ClassLoader) {
        runCatching {
            // A null field ends ensureRegistered quietly, with no log line.
            val nativeHal = readField(machine, "mWifiNative") ?: return
            val hal = readField(nativeHal, "mSupplicantP2pIfaceHal") ?: return
            val lock = readField(hal, "mLock") ?: return
            // Synchronising on the HAL's own lock object serialises concurrent ensureRegistered
            // calls around the interface, callback and registration reads.
            synchronized(lock) {
                val iface = readField(hal, "mISupplicantP2pIface") ?: return
                val original = readField(hal, "mCallback") ?: return
                val interfaceClass =
                    loader.loadClass("android.hardware.wifi.supplicant.V1_0.ISupplicantP2pIface")
                val remote = interfaceClass.getMethod("asBinder").invoke(iface) ?: return
                // Nothing to do when the remote binder is equal and the original callback is the
                // very same object. A new HAL binder or a replaced callback leads to a fresh
                // registration.
                registration?.takeIf { it.remote == remote && it.original === original }?.let { return }

                val callbackClass = loader.loadClass(
                    "android.hardware.wifi.supplicant.V1_0.ISupplicantP2pIfaceCallback"
                )
                // Identity token for this attempt; it becomes active only after the HAL accepts
                // the callback.
                val registrationTicket = Any()
                val delegate = P2pFrequencyHidlBinder(
                    original,
                    object : P2pFrequencyHidlProtocol.Events {
                    override fun started(
                        iface: String,
                        owner: Boolean,
                        ssid: ArrayList<Byte>?,
                        frequencyMhz: Int,
                    ) {
                        if (activeRegistration !== registrationTicket) return
                        frequency.started(
                            iface = iface,
                            owner = owner,
                            ssid = ssid?.run {
                                // The SSID bytes are decoded as UTF-8. A list of 0 bytes, or of
                                // more than 32 bytes, gives a null SSID.
                                String(ByteArray(size) { this[it] }, Charsets.UTF_8)
                                    .takeIf { ssid.size in 1..32 }
                            },
                            mhz = frequencyMhz,
                        )
                        Log.i(
                            "CarPlay-P2pFrequency",
                            "HAL group frequency=${frequencyMhz}MHz owner=$owner",
                        )
                    }

                    override fun removed(iface: String) {
                        // Removal is gated by the same ticket check as started.
                        if (activeRegistration === registrationTicket) frequency.removed(iface)
                    }
                    },
                )
                // Calls with no arguments arrive with null args, hence emptyArray before
                // forwarding to the original callback.
                val proxy = Proxy.newProxyInstance(loader, arrayOf(callbackClass)) { _, method, args ->
                    if (method.name == "asBinder") delegate else method.invoke(original, *(args ?: emptyArray()))
                }
                // A null status raises error and a non-zero code fails check. Both are caught
                // below, leaving the previous ticket and registration in place.
                val result = interfaceClass.getMethod("registerCallback", callbackClass)
                    .invoke(iface, proxy)
                    ?: error("HAL frequency listener returned no status")
                check(result.javaClass.getField("code").getInt(result) == 0) {
                    "HAL frequency listener rejected"
                }
                activeRegistration = registrationTicket
                registration = Registration(remote, original, delegate, proxy)
                frequency.starting()
                Log.i("CarPlay-P2pFrequency", "Additional read-only HAL listener registered")
            }
        }.onFailure { Log.w("CarPlay-P2pFrequency", "HAL frequency listener unavailable", it) }
    }

    /**
     * Holds references to the binder and proxy for as long as this registration is current.
     */
    private data class Registration(
        val remote: Any,
        val original: Any,
        val binder: P2pFrequencyHidlBinder,
        val proxy: Any,
    )
}
