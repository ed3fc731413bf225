/*
 * Persists one on/off interception flag and migrates it once from a legacy key. Both methods are
 * synchronized on the object, so a migration during load cannot interleave with a save.
 */
package com.cynedex.carplay

import android.content.SharedPreferences

object LbsInterceptionSettings {
    private const val HOOK = "cluster_lbs_hook"
    private const val LEGACY_PAUSE = "cluster_pause_reference_map"
    private const val MIGRATED = "cluster_lbs_interception_migrated_v1"

    @Synchronized
    fun load(prefs: SharedPreferences): Boolean {
        // Once migration is done, only the new key is read, and it defaults to false.
        if (prefs.getBoolean(MIGRATED, false)) return prefs.getBoolean(HOOK, false)
        val enabled = prefs.getBoolean(LEGACY_PAUSE, false)
        // 单次迁移：旧值写入新 key，与完成标记一并同步提交，并删除旧 key。
        prefs.edit().putBoolean(HOOK, enabled).putBoolean(MIGRATED, true).remove(LEGACY_PAUSE).commit()
        return enabled
    }

    @Synchronized fun save(prefs: SharedPreferences, enabled: Boolean) {
        // Also sets the migration mark, so a save made before any load stops a later load from
        // overwriting it with the legacy value. apply writes asynchronously, unlike the commit in
        // load.
        prefs.edit().putBoolean(HOOK, enabled).putBoolean(MIGRATED, true).remove(LEGACY_PAUSE).apply()
    }
}
