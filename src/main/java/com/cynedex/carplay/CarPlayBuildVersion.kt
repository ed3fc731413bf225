/*
 * Reports the app's version name, or "unknown" if the lookup fails or is blank, and splits stamped
 * names into build fields for logs.
 */
package com.cynedex.carplay

import android.content.Context

object CarPlayBuildVersion {
    /**
     * Captures an eight-digit date and a trailing build number, allowing an optional -debug or
     * -emulator suffix.
     */
    private val stampedVersion = Regex("""^.+-(\d{8})-(\d+)(?:-debug|-emulator)?$""")

    fun name(context: Context): String {
        val value = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        return value.ifBlank { "unknown" }
    }

    fun logIdentity(context: Context): String {
        val version = name(context)
        val stamp = stampedVersion.matchEntire(version) ?: return "version=$version"
        val (buildDate, buildNumber) = stamp.destructured
        return "version=$version buildDate=$buildDate buildNumber=$buildNumber"
    }
}
