/*
 * Calls enableWifiConnectivityManager on the given object through the given interface class by
 * reflection, passing the flag as a primitive boolean; reflection failures reach the caller.
 */
package com.cynedex.carplay.network

import java.lang.reflect.InvocationTargetException

@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun setLegacyWifiConnectivityManager(wifi: Any, api: Class<*>, enabled: Boolean) {
    api.getMethod("enableWifiConnectivityManager", Boolean::class.javaPrimitiveType)
        .invoke(wifi, enabled)
}
