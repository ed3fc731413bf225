/*
 * Checks and triggers full ahead-of-time compilation of this app's own package by running the
 * platform's dumpsys and pm binaries as child processes. detectOwnPackage runs dumpsys for this
 * package, drains its merged output on a daemon thread under a character cap and a timeout, then
 * passes the text to parseDexoptState. parseDexoptState reports OPTIMIZED only when every
 * instruction-set status under the installed APK path equals COMPILER_FILTER. compileOwnPackage
 * runs pm compile with that same filter. In detection, every failure or doubtful output becomes
 * UNKNOWN rather than an exception.
 */
package com.cynedex.carplay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** 以系统 UID 1000 检测并编译本包的 DEX 优化状态。 */
internal object DexOptimization {
    /**
     * Shared by compilation and parsing: compileOwnPackage requests this filter, and
     * parseDexoptState treats a status as optimized only on an exact match.
     */
    const val COMPILER_FILTER = "everything"

    enum class State { OPTIMIZED, NOT_OPTIMIZED, UNKNOWN }

    /**
     * elapsedMs is 0 when compilation is refused before any process starts.
     */
    data class Result(val success: Boolean, val detail: String, val elapsedMs: Long)

    /**
     * 仅在 Android 9、系统 UID 且具有 DUMP 权限时，读取本包 dexopt 状态。
     */
    fun detectOwnPackage(context: Context): State {
        /**
         * The check is for API 28 exactly, not "at least".
         */
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P ||
            android.os.Process.myUid() != android.os.Process.SYSTEM_UID
        ) {
            return State.UNKNOWN
        }
        if (context.checkSelfPermission(Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
            return State.UNKNOWN
        }
        val source = context.applicationInfo.sourceDir
        /**
         * The path lines in the dump are matched against this value, so without it the target APK
         * cannot be identified.
         */
        if (source.isNullOrBlank()) return State.UNKNOWN

        val process: Process
        try {
            process = ProcessBuilder(
                "/system/bin/dumpsys",
                "package",
                context.packageName,
            ).redirectErrorStream(true).start()
        } catch (e: Exception) {
            return State.UNKNOWN
        }

        var reader: Thread? = null
        try {
            val output = StringBuilder()
            val truncated = AtomicBoolean(false)
            val readFailed = AtomicBoolean(false)
            // Reading on a separate thread keeps the pipe drained, so dumpsys cannot stall on a
            // full buffer while waitFor runs.
            reader = Thread {
                try {
                    process.inputStream.bufferedReader().use { input ->
                        val buffer = CharArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Example: with 999,000 chars stored and 8,192 read, remaining is
                            // 1,000, so 1,000 are appended and truncated is set. Later reads
                            // append nothing but keep draining the pipe.
                            val remaining = MAX_DUMP_CHARS - output.length
                            if (remaining > 0) output.appendRange(buffer, 0, minOf(read, remaining))
                            if (read > remaining) truncated.set(true)
                        }
                    }
                } catch (e: Exception) {
                    readFailed.set(true)
                }
            }.also {
                it.name = "carplay-dexopt-state-reader"
                it.isDaemon = true
                it.start()
            }
            // The process gets 12 seconds to exit. A timeout kills it and gives UNKNOWN.
            if (!process.waitFor(DETECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return State.UNKNOWN
            }
            // The process can exit before the reader has consumed its last buffered data. A reader
            // still alive after one second means the output may be incomplete.
            reader.join(1_000)
            if (reader.isAlive || readFailed.get() || truncated.get() || process.exitValue() != 0) {
                return State.UNKNOWN
            }
            return parseDexoptState(output.toString(), context.packageName, source)
        } catch (e: Exception) {
            return State.UNKNOWN
        } finally {
            // Runs on every return path, success included.
            process.takeIf { it.isAlive }?.destroyForcibly()
            // 读取线程仍阻塞时关闭输出流使其退出
            if (reader?.isAlive == true) runCatching { process.inputStream?.close() }
        }
    }

    /**
     * 解析 dumpsys 输出中的 "Dexopt state:" 段；本包与 sourceDir 必须各恰好出现一次。
     */
    internal fun parseDexoptState(
        dump: String,
        packageName: String,
        sourceDir: String,
    ): State {
        // Tracks nesting: Dexopt section, then this package's block, then the entry whose path
        // equals sourceDir.
        var inSection = false
        var inTargetPackage = false
        var inTargetPath = false
        var targetPackages = 0
        var targetPaths = 0
        val statuses = mutableListOf<String>()

        for (rawLine in dump.lineSequence()) {
            val line = rawLine.trim()
            if (line == "Dexopt state:") {
                // A second header makes the dump ambiguous.
                if (inSection) return State.UNKNOWN
                inSection = true
                continue
            }
            if (!inSection) continue
            // An unindented line ending in a colon starts the next top-level section, which ends
            // the scan.
            if (rawLine.isNotEmpty() && !rawLine[0].isWhitespace() && line.endsWith(':')) {
                break
            }
            if (line.startsWith('[') && line.endsWith(']')) {
                if (line == "[$packageName]") {
                    targetPackages++
                    inTargetPackage = true
                } else if (inTargetPackage) {
                    // Another package header after the target block closes it.
                    break
                }
                // Each package header resets path matching.
                inTargetPath = false
                continue
            }
            if (!inTargetPackage) continue

            when {
                line.startsWith("path: ") -> {
                    // Only an exact match after trimming counts, so a sibling APK path does not.
                    inTargetPath = line.removePrefix("path: ").trim() == sourceDir
                    if (inTargetPath) targetPaths++
                }
                !inTargetPath -> Unit
                // These lines end the status list for the path, so entries after them are not read
                // as statuses.
                line.startsWith("used by other apps:") || line == "known secondary dex files:" ->
                    inTargetPath = false
                else -> {
                    // Example: "isa0: [status=everything] [reason=install]" gives group 2 =
                    // "everything".
                    val status = ISA_STATUS.matchEntire(line)
                    if (status != null) {
                        statuses += status.groupValues[2]
                    } else if (ISA_LINE.matches(line)) {
                        return State.UNKNOWN
                    }
                }
            }
        }

        // Duplicate or missing package blocks or paths, or no statuses at all, give UNKNOWN.
        if (targetPackages != 1 || targetPaths != 1 || statuses.isEmpty()) return State.UNKNOWN
        // With several instruction sets, one status other than the filter makes the result
        // NOT_OPTIMIZED.
        return if (statuses.all { it == COMPILER_FILTER }) {
            State.OPTIMIZED
        } else {
            State.NOT_OPTIMIZED
        }
    }

    /**
     * 必须确认已获得 UID 1000 后才编译；命令以参数列表启动，不经过 shell 拼接。
     */
    fun compileOwnPackage(context: Context): Result {
        val start = SystemClock.elapsedRealtime()
        val uid = android.os.Process.myUid()
        if (uid != android.os.Process.SYSTEM_UID) {
            return Result(false, "当前 UID=$uid，未获得系统 UID 1000", 0L)
        }
        var process: Process? = null
        return try {
            // -f forces recompilation even if already compiled, and -m selects the compiler
            // filter.
            process = ProcessBuilder(
                "/system/bin/pm",
                "compile",
                "-f",
                "-m",
                COMPILER_FILTER,
                context.packageName,
            ).redirectErrorStream(true).start()
            val completed = process.waitFor(5, TimeUnit.MINUTES)
            if (!completed) {
                process.destroyForcibly()
                return Result(
                    false,
                    "编译超过 5 分钟，已停止等待；请稍后查看系统编译状态",
                    SystemClock.elapsedRealtime() - start,
                )
            }
            // The output is read only after the process has exited.
            val output = process.inputStream.bufferedReader().use { it.readText().trim() }
            val code = process.exitValue()
            Result(
                code == 0,
                "exit=$code ${output.take(240).ifBlank { "无返回信息" }}",
                SystemClock.elapsedRealtime() - start,
            )
        } catch (e: Exception) {
            // process stays null if start threw, so nothing is destroyed then.
            process?.destroyForcibly()
            Result(
                false,
                "${e.javaClass.simpleName}: ${(e.message ?: "").take(120)}",
                SystemClock.elapsedRealtime() - start,
            )
        }
    }

    private const val DETECT_TIMEOUT_SECONDS = 12L
    /**
     * The cap on stored dump characters. Reaching it marks the output truncated, which gives
     * UNKNOWN.
     */
    private const val MAX_DUMP_CHARS = 1_000_000
    private val ISA_STATUS = Regex("""^([A-Za-z0-9_-]+): \[status=([^]]+)] \[reason=([^]]+)]$""")
    /**
     * Matches any "name: ..." line so that malformed status lines are detected.
     */
    private val ISA_LINE = Regex("""^[A-Za-z0-9_-]+: .*""")
}
