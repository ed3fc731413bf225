package com.cynedex.carplay.media

import android.media.MediaFormat

private const val SCREEN_KEY_FRAME_FRESH_MS = 600L

/**
 * Nanosecond values: 1.2 s and 4 s.
 */
private const val CLUSTER_DEFER_MAX_NS = 1_200_000_000L
private const val CLUSTER_REMOUNT_HOLD_NS = 4_000_000_000L

private const val CLUSTER_DEFERRED_MAX_FRAMES = 90
/**
 * 6 * 1024 * 1024 = 6,291,456 bytes.
 */
private const val CLUSTER_DEFERRED_MAX_BYTES = 6 * 1024 * 1024

private const val REPORT_FIRST_FRAME_RENDERED = "first frame rendered"
private const val MAIN_SCREEN_TYPE = 110

// Returns null when the key is absent or its value cannot be read as an integer.
private fun MediaFormat.intOrNull(key: String): Int? {
    if (!containsKey(key)) return null
    return try {
        getInteger(key)
    } catch (e: Exception) {
        null
    }
}
