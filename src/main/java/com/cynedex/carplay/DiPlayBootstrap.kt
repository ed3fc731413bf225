/*
 * Runs one-time startup cleanup and derives a stable, MAC-style device identifier from an AirPlay
 * identity's public key.
 */
package com.cynedex.carplay

import android.content.Context
import com.cynedex.carplay.airplay.AirPlayIdentity
import java.io.File
import java.security.MessageDigest

object DiPlayBootstrap {
    @Volatile
    private var ready = false

    /**
     * Synchronized with the volatile flag, the cleanup runs once per process even if several
     * threads call it; later calls return at once.
     */
    @Synchronized
    fun ensure(context: Context) {
        if (ready) return
        File(context.noBackupFilesDir, "offline-mfi").deleteRecursively()
        File(context.noBackupFilesDir, "offline-mfi-staging").deleteRecursively()
        AirPlayPersistence.saveDebugLogsEnabled(context, false)
        ready = true
    }

    fun deviceId(identity: AirPlayIdentity): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.publicKey)
        // The first six digest bytes form the address, so one key always yields the same id.
        val mac = digest.copyOf(6).also {
            // Mark the address as locally administered and unicast.
            it[0] = ((it[0].toInt() and 0xfc) or 0x02).toByte()
        }
        // For example, a first byte of 0x17 becomes 0x16 and is printed as "16".
        return mac.joinToString(":") { "%02X".format(it.toInt() and 0xff) }
    }
}
