/*
 * Re-enables one fixed package and wakes it with a boot-completed broadcast, keeping flags in
 * device-protected preferences so that a recovery stopped by failure or a locked user resumes on a
 * later call. restore reads the enabled state, commits a pending flag, enables the package through
 * PackageManager or, as the system UID, the pm shell command, then broadcasts and clears the
 * flags. enqueue runs caller blocks in order on one background thread.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.os.SystemClock
import android.os.UserManager
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ClusterOemNavigationGuard {
    private const val PACKAGE_NAME = "jallatec.naviservice"

    /** Runs queued LBS state transitions one after another on a single named thread. */
    private val transitions = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "carplay-lbs-transitions")
    }

    /**
     * Blocks run in submission order on the single worker thread.
     */
    fun enqueue(block: () -> Unit) { transitions.execute { block() } }

    /**
     * API failures are only logged; the shell fallback runs only if the state still reads disabled
     * under the system UID, and a still-disabled state makes check throw, which restore logs while
     * leaving the pending flag set.
     */
    private fun enable(pm: PackageManager, log: (String) -> Unit) {
        runCatching { pm.setApplicationEnabledSetting(PACKAGE_NAME, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0) }
            .onFailure { log("LBS 恢复：PackageManager 启用失败 ${it.javaClass.simpleName} ${it.message}") }

        var state = pm.getApplicationEnabledSetting(PACKAGE_NAME)
        if (isDisabledState(state) && Process.myUid() == Process.SYSTEM_UID) {
            val result = shell("/system/bin/pm enable --user 0 $PACKAGE_NAME")
            state = pm.getApplicationEnabledSetting(PACKAGE_NAME)
            log("LBS 恢复：pm enable 耗时=${result.elapsedMs}ms exit=${result.exitCode} state=$state ${result.detail}")
        }
        check(!isDisabledState(state)) { "LBS 仍处于停用状态，state=$state uid=${Process.myUid()}" }
    }

    /**
     * DEFAULT and ENABLED count as usable; only the three disabled variants call for enabling.
     */
    private fun isDisabledState(state: Int): Boolean = when (state) {
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> true
        else -> false
    }

    /**
     * Synchronized so overlapping calls cannot interleave flag writes. With automatic true it runs
     * at most once: the attempted flag is committed before any other work, so later automatic
     * calls return even if this one failed, while manual calls ignore the flag.
     */
    @Synchronized
    fun restore(context: Context, automatic: Boolean = false, logger: (String) -> Unit) {
        val app = context.applicationContext
        runCatching {
            // Device-protected storage is readable before the user unlocks, so the flags can be
            // read in that state.
            val prefs = app.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (automatic) {
                if (prefs.getBoolean(KEY_AUTO_RESTORE_ATTEMPTED, false)) return
                check(prefs.edit().putBoolean(KEY_AUTO_RESTORE_ATTEMPTED, true).commit()) { "无法保存 LBS 自动恢复标记" }
            }
            // A missing package ends the call with no recovery flags changed.
            if (!isPresent(app)) return
            val pm = app.packageManager
            val disabled = isDisabledState(pm.getApplicationEnabledSetting(PACKAGE_NAME))
            // Recovery also continues for an enabled package when an earlier run left paused or
            // wake pending set, for example one that enabled it but returned before the user was
            // unlocked.
            val needRecovery = disabled
                || prefs.getBoolean(KEY_PAUSED, false) || prefs.getBoolean(KEY_WAKE_PENDING, false)
            if (!needRecovery) return
            // Committed before enabling so that any throw or early return below leaves it set for
            // the next call.
            check(prefs.edit().putBoolean(KEY_WAKE_PENDING, true).commit()) { "无法保存 LBS 启用恢复标记" }
            if (disabled) enable(pm, logger)
            // The start broadcast is only sent once the user is unlocked; otherwise the pending flag stays set.
            app.getSystemService(UserManager::class.java)?.let { if (!it.isUserUnlocked) return }
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the package while it is in
            // the stopped state.
            app.sendBroadcast(
                Intent(Intent.ACTION_BOOT_COMPLETED)
                    .setPackage(PACKAGE_NAME)
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            )
            // All three keys are removed in one commit only after the broadcast, so the next call
            // finds nothing to recover.
            check(
                prefs.edit().remove(KEY_PAUSED).remove(KEY_ORIGINAL_STATE).remove(KEY_WAKE_PENDING).commit(),
            ) { "无法清除旧停用恢复标记" }
            logger("LBS 恢复：已确认启用并发送原车导航服务启动广播")
        }.onFailure { error ->
            logger("LBS 恢复：${error.javaClass.simpleName} ${error.message}，可点击「刷新拦截状态」重试")
        }
    }


    /**
     * Presence is inferred from the query not throwing; any exception counts as absent.
     */
    fun isPresent(context: Context): Boolean = runCatching {
        context.packageManager.getApplicationEnabledSetting(PACKAGE_NAME); true
    }.getOrDefault(false)

    /**
     * Names the enabled setting for display: NOT_FOUND when the query throws, UNKNOWN for an
     * unrecognised value.
     */
    fun state(context: Context): String = runCatching {
        when (context.packageManager.getApplicationEnabledSetting(PACKAGE_NAME)) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> "DEFAULT"
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> "ENABLED"
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> "DISABLED"
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER -> "DISABLED_USER"
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> "DISABLED_UNTIL_USED"
            else -> "UNKNOWN"
        }
    }.getOrDefault("NOT_FOUND")

    private data class ShellResult(val exitCode: Int?, val elapsedMs: Long, val detail: String)

    /**
     * Runs the command through sh with stderr merged into stdout and waits at most
     * COMMAND_TIMEOUT_MS; on timeout the process is killed, exitCode is null and detail reads
     * timeout. Output is trimmed and cut to 160 characters, and an exception gives a null exit
     * code with its class name.
     */
    private fun shell(command: String): ShellResult {
        val started = SystemClock.elapsedRealtime()
        return try {
            val process = ProcessBuilder("/system/bin/sh", "-c", command).redirectErrorStream(true).start()
            val finished = process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            if (!finished) process.destroyForcibly()
            val output = if (finished) process.inputStream.bufferedReader().use { it.readText().trim() } else "timeout"
            ShellResult(if (finished) process.exitValue() else null, SystemClock.elapsedRealtime() - started, output.take(160))
        } catch (e: Exception) {
            ShellResult(null, SystemClock.elapsedRealtime() - started, e.javaClass.simpleName)
        }
    }

    private const val PREFS = "cluster_oem_navigation_guard"
    private const val KEY_PAUSED = "paused"
    private const val KEY_ORIGINAL_STATE = "original_state"
    private const val KEY_WAKE_PENDING = "enable_wake_pending"
    private const val KEY_AUTO_RESTORE_ATTEMPTED = "auto_restore_attempted"
    /**
     * Bounds how long the pm fallback can block a restore call.
     */
    private const val COMMAND_TIMEOUT_MS = 5_000L
}
