/*
 * request runs its checks from cheapest to costliest and sends the broadcast only when the source
 * list explicitly reports CarPlay missing. Eligibility is checked again after the list lookup and
 * throttle test, so a session that ends in between stops the send. lastPid and lastAttemptAt are
 * plain fields without locking.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.SystemClock

/**
 * When the audio source is not listed, asks the vendor media center to re-read its sources with a
 * targeted PACKAGE_ADDED broadcast. Only runs as the system UID, at most once per minute for the
 * same pid, and re-checks eligibility right before sending.
 */
class FlymeSourceConfigRefresh(private val onEvent: (String) -> Unit) {
    /**
     * -1 matches no real pid, so the first request is never throttled.
     */
    private var lastPid = -1
    private var lastAttemptAt = 0L

    fun request(
        context: Context,
        pid: Int,
        isCurrent: () -> Boolean,
        sourceListed: () -> Boolean?,
        sessionActive: () -> Boolean,
    ): Boolean {
        if (!requestEligible(context, sessionActive, isCurrent)) return false
        // A null or failed lookup means unknown and sends nothing; only an explicit false
        // proceeds.
        val listed = runCatching(sourceListed).getOrNull()
        if (listed != false) return false
        val now = SystemClock.elapsedRealtime()
        // Example: pid 123 tried at 10,000 ms is refused at 50,000 ms (40,000 < 60,000) and
        // allowed at 70,000 ms; a different pid skips the wait.
        if (pid == lastPid && now - lastAttemptAt < REQUEST_INTERVAL_MS) return false
        if (!requestEligible(context, sessionActive, isCurrent)) return false
        // Recorded before sending, so a failed broadcast still starts the one-minute wait.
        lastPid = pid
        lastAttemptAt = now
        val intent = Intent(
            Intent.ACTION_PACKAGE_ADDED,
            Uri.fromParts("package", context.packageName, null),
        )
            .setPackage(SERVICE_PACKAGE)
            .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
            .putExtra(Intent.EXTRA_UID, Process.myUid())
            .putExtra(Intent.EXTRA_REPLACING, true)
        try {
            context.sendBroadcast(intent)
        } catch (error: Exception) {
            // The send failure is rethrown as IllegalStateException with the original cause.
            throw IllegalStateException(
                "原厂音源刷新请求失败：${error.javaClass.simpleName}",
                error,
            )
        }
        onEvent("Flyme 音频卡片：完整配置暂不可读，已定向请求原厂重读音源（pid=$pid）")
        return true
    }

    companion object {
        private const val SERVICE_PACKAGE = "jallatec.xsf.mediacenter"
        private const val REQUEST_INTERVAL_MS = 60_000L

        /**
         * Requires Android 9, the fixed model and package name, the system UID, the persisted
         * tuning flag, an active session and isCurrent.
         */
        private fun requestEligible(
            context: Context,
            sessionActive: () -> Boolean,
            isCurrent: () -> Boolean,
        ): Boolean =
            Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.MODEL.equals("IHU623G", true) &&
                context.packageName == "com.cynedex.carplay" && Process.myUid() == Process.SYSTEM_UID &&
                AirPlayPersistence.loadFlymeAutoHudAudioTuning(context) &&
                sessionActive() && isCurrent()
    }
}
