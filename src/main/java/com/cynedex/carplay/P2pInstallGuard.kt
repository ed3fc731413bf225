/*
 * Guards a Wi-Fi Direct fix install with a marker file that holds a random token. begin creates
 * the file atomically, so a marker left from an earlier attempt blocks a new one. ensureInstalled
 * runs the whole check-install-finish sequence under one companion lock. On success the marker is
 * deleted; on failure it is removed and an IOException is thrown.
 */
package com.cynedex.carplay

import com.cynedex.carplay.network.P2pInstallationBlockedException
import java.io.File
import java.io.IOException
import java.util.UUID

internal class P2pInstallGuard private constructor(
    private val marker: File,
    private val token: String,
) {
    /**
     * Deletes the marker only if it still holds this guard's token. A changed token or a failed
     * delete throws, and the marker stays in place to block later begin calls.
     */
    fun installed() {
        synchronized(lock) {
            val deleted = marker.readText() == token && marker.delete()
            if (!deleted) throw IOException("无法结束 Wi-Fi Direct 修复安装保护")
        }
    }

    /**
     * Cleanup on failure: it never throws and leaves a marker holding another token untouched.
     */
    fun rejected() {
        synchronized(lock) {
            if (marker.exists() && marker.readText() == token) marker.delete()
        }
    }

    companion object {
        private val lock = Any()

        fun begin(marker: File): P2pInstallGuard {
            synchronized(lock) {
                // createNewFile fails when the file exists, including a marker left by a process
                // that stopped mid-install.
                if (!marker.createNewFile()) throw P2pInstallationBlockedException()
                val token = UUID.randomUUID().toString()
                marker.writeText(token)
                return P2pInstallGuard(marker, token)
            }
        }

        fun ensureInstalled(marker: File, isInstalled: () -> Boolean, install: () -> String?) {
            synchronized(lock) {
                // The token is captured before isInstalled runs; after a positive check the marker
                // is deleted only if its content is unchanged.
                val previousToken = marker.takeIf { it.exists() }?.readText()
                if (isInstalled()) {
                    if (previousToken != null && marker.exists()) {
                        val cleared = marker.readText() == previousToken && marker.delete()
                        if (!cleared) {
                            throw IOException("无法清除已确认完成的 Wi-Fi Direct 安装保护")
                        }
                    }
                    return
                }
                // Not installed but marker present: begin throws P2pInstallationBlockedException
                // here.
                val guard = begin(marker)
                // install returns null for success or a failure message.
                val failure = install()
                if (failure != null) {
                    guard.rejected()
                    throw IOException("Wi-Fi P2P hook 未启用：$failure")
                }
                guard.installed()
            }
        }
    }
}
