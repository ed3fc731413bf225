/*
 * Keeps a set of network ids in device-protected shared preferences as one comma-separated string,
 * readable before user unlock.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.SharedPreferences

internal class SharedPrefsStaIsolationJournal(context: Context) : StaIsolationJournal {
    private val prefs = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("carplay_p2p_sta_isolation", Context.MODE_PRIVATE)

    /**
     * An empty value splits to one blank entry, which toIntOrNull drops; "3, x,-1" loads as {3}.
     */
    override fun load(): Set<Int> = runCatching {
        prefs.getString(KEY, "").orEmpty().split(',')
            .mapNotNull { it.trim().toIntOrNull() }.filter { it >= 0 }
            .toSet()
    }.getOrDefault(emptySet())

    /**
     * commit writes synchronously; false or an exception reports failure.
     */
    override fun save(netIds: Set<Int>): Boolean = runCatching {
        prefs.edit().putString(KEY, netIds.sorted().joinToString(",")).commit()
    }.getOrDefault(false)

    private companion object { const val KEY = "disabled_net_ids" }
}
