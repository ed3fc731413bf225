package com.cynedex.carplay

import android.content.Context

/** Home-page choices in the app's "diplay" preferences. */
object DiPlayPreferences {
    private fun prefs(context: Context) = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)

    fun autoConnect(context: Context): Boolean = prefs(context).getBoolean("auto_connect", false)

    /** Bluetooth address of the iPhone picked on the home page. */
    fun phoneAddress(context: Context): String? = prefs(context).getString("phone_address", null)

    fun phoneName(context: Context): String? = prefs(context).getString("phone_name", null)

    fun savePhone(context: Context, address: String, name: String) =
        prefs(context).edit().putString("phone_address", address).putString("phone_name", name).apply()
}
