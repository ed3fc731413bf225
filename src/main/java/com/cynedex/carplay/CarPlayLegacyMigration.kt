package com.cynedex.carplay

import android.content.Context
import android.util.Log
import java.io.File

/**
 * One-time migration of saved preference files from this app's previous package ids into the
 * current one.
 *
 * Each legacy package's `shared_prefs` directory is read directly when it is accessible; files are
 * copied only when the current package has no file of the same name.
 */
object CarPlayLegacyMigration {
    private const val TAG = "carplay-migrate"
    private const val PREFS = "carplay_migration"
    private const val KEY_DONE = "legacy_settings_migrated"

    /**
     * Package ids this app previously used.
     */
    private val LEGACY_PACKAGES =
        listOf("com.exampledev.diplay", "com.exampledev.diplay.hudtest", "com.cynedex.carplay.hudtest")

    /**
     * Copy legacy preference files that this package does not already have. Idempotent: runs its
     * scan at most once, and never overwrites a file the current package has created.
     *
     * @return the number of preference files copied, 0 when there was nothing to do.
     */
    @Synchronized
    fun migrate(context: Context): Int {
        val marker = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The marker is set before copying, so the scan runs at most once.
        if (marker.getBoolean(KEY_DONE, false)) return 0
        marker.edit().putBoolean(KEY_DONE, true).apply()

        var copied = 0
        val destination = File(context.dataDir, "shared_prefs").apply { mkdirs() }
        for (legacyPackage in LEGACY_PACKAGES) {
            // Skips the list entry equal to this app's own package, so files are never copied onto
            // themselves.
            if (legacyPackage == context.packageName) continue
            // Reads the other package's data directory directly; when it is unreadable the
            // directory check or listFiles fails and that package is skipped.
            val legacyDir = File("/data/data/$legacyPackage/shared_prefs")
            if (!legacyDir.isDirectory) continue
            val files = runCatching { legacyDir.listFiles() }.getOrNull() ?: continue
            for (source in files) {
                if (!source.name.endsWith(".xml")) continue
                val target = File(destination, source.name)
                if (target.exists()) continue
                // A failed copy is skipped and not counted; because the marker is already set, it
                // is never retried.
                runCatching { source.copyTo(target) }.onSuccess { copied += 1 }
            }
        }
        Log.i(TAG, "Migrated $copied preference file(s) from the previous package id")
        return copied
    }
}
