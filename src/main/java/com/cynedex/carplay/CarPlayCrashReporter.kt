/*
 * Installs a process-wide uncaught-exception handler that saves a trimmed stack trace to disk,
 * logs the failure, may schedule a delayed relaunch of CarPlayHostActivity, and then passes the
 * exception to the handler that was set before it. Relaunches are throttled by a crash counter in
 * SharedPreferences that is tied to the elapsed-realtime clock. The handler holds the context
 * given to install and calls record, then scheduleRestart. latest reads back the newest saved
 * trace, and clearRestartHistory resets the counter.
 */
package com.cynedex.carplay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

internal object CarPlayCrashReporter {
    private const val TAG = "carplay-crash"
    private const val DIR = "crash"
    private const val PREFS = "carplay_crash"
    private const val KEY_CRASH_COUNT = "crash_count"
    private const val KEY_LAST_CRASH_AT = "last_crash_at"
    private const val RESTART_WINDOW_MILLIS = 60_000L
    private const val RESTART_DELAY_MILLIS = 800L
    private const val RESTART_LIMIT = 3
    private const val MAX_TRACE_LINES = 60
    private const val MAX_SAVED_TRACES = 5

    @Volatile
    private var installed = false

    @Synchronized
    fun install(context: Context) {
        // Later calls return here, so the handler never wraps itself and `previous` stays the
        // handler that existed before this one.
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Recording and restart failures are caught so the original exception
            // still reaches the previous handler.
            val trace = runCatching { record(context, thread, throwable) }.getOrNull()
            Log.e(TAG, "Uncaught exception on ${thread.name}", throwable)
            val restarted = runCatching { scheduleRestart(context) }
            restarted.exceptionOrNull()?.let {
                Log.w(TAG, "Crash restart unavailable before user unlock", it)
            }
            if (restarted.getOrDefault(false)) {
                Log.i(TAG, "Restart scheduled after crash; traceSaved=${trace != null}")
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler, the process is ended here with exit code 10.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    /** Writes the trace to the app's no-backup files dir; returns null if it couldn't be written. */
    fun record(context: Context, thread: Thread, throwable: Throwable): File? {
        val dir = File(context.noBackupFilesDir, DIR)
        dir.mkdirs()
        // The stamp has one-second resolution, so two traces in the same second share a file name
        // and the second overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "crash-$stamp.txt")
        val builder = StringBuilder().apply {
            appendLine("time=${System.currentTimeMillis()}")
            appendLine("app=${CarPlayBuildVersion.logIdentity(context)}")
            appendLine("thread=${thread.name}")
            appendLine("exception=${throwable.javaClass.name}: ${throwable.message}")
            // Each throwable keeps at most 60 frames, but the whole cause chain is walked.
            throwable.stackTrace.take(MAX_TRACE_LINES).forEach { appendLine("    at $it") }
            var cause: Throwable? = throwable.cause
            while (cause != null) {
                appendLine("caused by ${cause.javaClass.name}: ${cause.message}")
                cause.stackTrace.take(MAX_TRACE_LINES).forEach { appendLine("    at $it") }
                cause = cause.cause
            }
        }
        return runCatching {
            file.writeText(builder.toString())
            // Keeps the five newest traces by modification time: with 7 files, drop(5) leaves the
            // 2 oldest, which are deleted. A failed write or listing makes record return null.
            dir.listFiles()
                ?.filter { it.name.startsWith("crash-") && it.name.endsWith(".txt") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(MAX_SAVED_TRACES)
                ?.forEach { it.delete() }
            file
        }.getOrNull()
    }

    // Schedules a relaunch of the host activity via AlarmManager, unless too many
    // crashes happened within the restart window.
    private fun scheduleRestart(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        val recentCrashes =
            now - prefs.getLong(KEY_LAST_CRASH_AT, 0L) in 0..RESTART_WINDOW_MILLIS
        val crashCount = if (recentCrashes) prefs.getInt(KEY_CRASH_COUNT, 0) else 0
        // commit writes synchronously, so the new count is stored before the process is killed.
        prefs.edit()
            .putLong(KEY_LAST_CRASH_AT, now)
            .putInt(KEY_CRASH_COUNT, crashCount + 1)
            .commit()
        // The first three crashes in a window restart. On the fourth, the stored count is 3, 3 + 1
        // = 4 > 3, and no restart happens.
        if (crashCount + 1 > RESTART_LIMIT) {
            Log.w(TAG, "Not restarting after ${crashCount + 1} crashes within $RESTART_WINDOW_MILLIS ms")
            return false
        }
        val intent = Intent(context, CarPlayHostActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("crash_restart", true)
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // An exception thrown by set makes the result false instead of propagating into the crash
        // handler.
        return runCatching {
            alarm?.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RESTART_DELAY_MILLIS,
                pending,
            )
            true
        }.getOrDefault(false)
    }

    /**
     * Only the count is removed. Because a missing count reads as 0, the next crash inside the
     * window starts again at 1.
     */
    fun clearRestartHistory(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CRASH_COUNT)
            .apply()
    }

    /**
     * Matches only the "crash-" prefix, picks the newest by modification time, and returns null if
     * that file can't be read.
     */
    fun latest(context: Context): String? {
        val dir = File(context.noBackupFilesDir, DIR)
        if (!dir.isDirectory) return null
        return dir.listFiles()
            ?.filter { it.name.startsWith("crash-") }
            ?.maxByOrNull { it.lastModified() }
            ?.let { runCatching { it.readText() }.getOrNull() }
    }
}
