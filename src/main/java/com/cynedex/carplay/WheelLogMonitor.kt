/*
 * Reads the system log through a logcat child process and turns lines that contain learned per-key
 * strings into key presses. Each line is reduced to its message body by cleanLine before any
 * comparison. start/stop run a daemon monitor thread that reconnects logcat after a disconnect and
 * dispatches debounced hits to the main looper. capture runs a separate logcat process that the
 * main handler moves through timed phases, and reports the lines that appear while the key is
 * pressed but not in the background. Cancelling a capture leaves the monitor process alone.
 */
package com.cynedex.carplay

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 日志方控的监控者：拉一个 logcat 子进程读系统日志，日志行里含有学习到的特征串
 * 就当作一次方控键按下，分发给上层。
 */
object WheelLogMonitor {

    private const val TAG = "WheelLogMonitor"
    /**
     * Pause between logcat reconnect attempts in monitorLoop.
     */
    private const val RESTART_DELAY_MILLIS = 1500L
    /**
     * Per-key debounce: a second hit on the same index within this time is dropped.
     */
    private const val COOLDOWN_MILLIS = 700L

    /**
     * Keys are key indices that also index lastHitAt, which has 8 slots, so indices are expected
     * to be 0..7.
     */
    @Volatile private var templates: Map<Int, String> = emptyMap()
    /**
     * Cleared by stop(); hit() reads it once into a local before posting.
     */
    @Volatile private var onKey: ((Int) -> Unit)? = null
    @Volatile private var onDiagnostic: ((String) -> Unit)? = null
    /**
     * Ends monitorLoop and readOnce, and keeps start() from launching a second thread.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    /**
     * Destroyed by stop() to unblock a readLine; readOnce only clears it if it still holds that
     * run's process.
     */
    @Volatile private var process: Process? = null
    // 学习用的 logcat 子进程，与监控用的 process 分开；销毁一律走 finishCapture()/killCaptureProcess()。
    @Volatile private var captureProcess: Process? = null
    /**
     * Checked by the capture reader after each line and by the final result callback.
     */
    @Volatile private var captureCancelled = false
    /**
     * Capture phase changes and key dispatch from hit() run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    // 每个 key 上次触发时间，做防抖。
    private val lastHitAt = LongArray(8)

    // 学习时只保留这些“像按键事件”的日志行，把无关日志整行扔掉，免得混进候选里干扰用户选取。
    // 未过滤模式（兜底用）放宽候选上限。
    private val CAPTURE_KEYWORDS = listOf(
        "switch", "swt", "swc", "steer", "wheel", "btn", "button", "press", "click",
        "keyup", "keydown", "key_up", "key_down", "keycode", "up=", "down=", "up:", "down:",
        "volume", "mute"
    )
    private const val MAX_CANDIDATES = 24
    private const val MAX_CANDIDATES_UNFILTERED = 60

    fun isRunning(): Boolean = running.get()

    /**
     * 开始监控。templates 为空时停止监控、不启动。
     * templates：按键在日志里出现的特征串；onKey：命中后把按键分发回上层；
     * onDiagnostic：诊断回调。
     */
    fun start(
        templates: Map<Int, String>,
        onKey: (Int) -> Unit,
        onDiagnostic: (String) -> Unit = {},
    ) {
        // Callbacks and templates are replaced even when already running, so a repeat start swaps
        // them into the live thread without restarting it.
        this.templates = templates
        this.onKey = onKey
        this.onDiagnostic = onDiagnostic
        // stop() then clears the fields that were just set.
        if (templates.isEmpty()) {
            stop()
            return
        }
        if (running.get()) return
        running.set(true)
        thread = Thread(::monitorLoop, "wheel-log-monitor").apply { isDaemon = true }
            .also { it.start() }
        // Runs on the caller's thread with the parameter, not the field.
        onDiagnostic("日志方控：已开始监听 " + templates.size + " 条按键日志")
    }

    fun stop() {
        // The flag is cleared first so the loop sees it once readLine returns after the process is
        // destroyed below.
        running.set(false)
        onKey = null
        onDiagnostic = null
        templates = emptyMap()
        thread?.interrupt()
        thread = null
        try {
            process?.destroy()
        } catch (e: Throwable) {
            Log.w(TAG, "stop: destroy failed", e)
        }
        process = null
    }

    /** 取消正在进行的系统日志学习。不触碰监控线程。 */
    fun cancelCapture() {
        // The flag is set before the kill so the reader's catch treats the resulting stream error
        // as expected, not as a read failure.
        captureCancelled = true
        killCaptureProcess()
    }

    /** capture() 计时收尾：只 destroy logcat 子进程，防僵尸；不影响监控线程。 */
    private fun finishCapture() = killCaptureProcess()

    private fun killCaptureProcess() {
        try {
            captureProcess?.destroy()
        } catch (e: Throwable) {
            Log.w(TAG, "cancelCapture: destroy failed", e)
        }
        captureProcess = null
    }

    /**
     * 开始一次“抓按键日志”。学到的是按键的特征串（取按键期间出现、平时没有的日志行）。
     *
     * 一次抓取分三段计时，靠 phase 串起来：
     *  0 背景 → 1 按键窗口 → 2 结束。后台线程读 logcat，前台在 1500ms / 9500ms 推进阶段。
     * 阶段 0 只收 baseline（平时背景），阶段 1 收 window（按键期间新增）；最终候选 =
     * window 行 − baseline 行，取按窗口出现次数降序、文字升序，按 keywordOnly 选择上限截断。
     *
     * keywordOnly=true 时只累计包含 [CAPTURE_KEYWORDS] 的行，非按键事件整行丢弃，
     * 候选列表更干净。失败原因由 onResult 的 error 字符串表达。
     */
    fun capture(
        keywordOnly: Boolean = true,
        onProgress: (String) -> Unit,
        onResult: (candidates: List<String>, error: String?) -> Unit,
    ) {
        // Each call has its own phase, counters and sets; only the cancel flag and captureProcess
        // are shared fields.
        captureCancelled = false
        val phase = AtomicInteger(0)
        val readError = AtomicReference<String?>(null)
        val totalLines = AtomicInteger(0)
        val totalAdded = AtomicInteger(0)
        // Guards baseline and windowCounts between the reader thread and the main-thread result
        // step.
        val lock = Any()
        val baseline = HashSet<String>()
        val windowCounts = LinkedHashMap<String, Int>()

        val firstStep = if (keywordOnly) "第 1 步：先别按键，正在记录背景日志…"
            else "第 1 步：先别按键，正在记录背景日志（不过滤关键词）…"
        main.post { onProgress(firstStep) }
        Thread {
            var p: Process? = null
            try {
                val started = Runtime.getRuntime().exec(logcatCommand().toTypedArray())
                p = started
                // Published so cancelCapture() and finishCapture() can destroy it and end the
                // blocking readLine.
                captureProcess = started
                val reader = BufferedReader(InputStreamReader(started.inputStream))
                while (true) {
                    val line = reader.readLine() ?: break
                    if (captureCancelled) break
                    if (line.isBlank()) continue
                    // totalLines counts every non-blank raw line and totalAdded only those that
                    // pass the filters; both feed the error messages.
                    totalLines.incrementAndGet()
                    val clean = cleanLine(line)
                    if (clean.isBlank()) continue
                    if (keywordOnly && !matchesKeyword(clean)) continue
                    totalAdded.incrementAndGet()
                    synchronized(lock) {
                        // Lines read in phase 2 are dropped.
                        when (phase.get()) {
                            0 -> baseline.add(clean)
                            1 -> windowCounts[clean] = (windowCounts[clean] ?: 0) + 1
                        }
                    }
                }
            } catch (e: Throwable) {
                // 期间结束（phase==2）或被取消时 process 被 destroy，这里的 IOException 是预期的
                if (!captureCancelled && phase.get() != 2) {
                    Log.w(TAG, "capture: logcat read failed", e)
                    readError.set(e.message ?: e.toString())
                }
            } finally {
                try {
                    p?.destroy()
                } catch (e: Throwable) {
                    Log.w(TAG, "capture: destroy failed", e)
                }
                // Cleared unconditionally, even if a newer capture has already stored its own
                // process.
                captureProcess = null
            }
        }.apply { isDaemon = true }.start()

        main.postDelayed({
            // After 1.5 s, new lines count toward the key window instead of the background.
            phase.set(1)
            onProgress("第 2 步：现在按一次方向盘上的这个键（8 秒内点击，可以多次）")
        }, BASELINE_MILLIS) // 1.5s

        main.postDelayed({
            // At 9.5 s, further lines are ignored and the process is killed; the result is built
            // 400 ms later.
            phase.set(2)
            finishCapture()
            // 给最后一行数据一点时间落进计数
            main.postDelayed({
                // A cancelled capture reports no candidates and no error.
                if (captureCancelled) { onResult(emptyList(), null); return@postDelayed }
                val baseSet: HashSet<String>
                val windowList: List<Pair<String, Int>>
                synchronized(lock) {
                    // Copied under the lock so filtering and sorting run without holding it.
                    baseSet = HashSet(baseline)
                    windowList = windowCounts.entries.map { it.key to it.value }
                }
                val limit = if (keywordOnly) MAX_CANDIDATES else MAX_CANDIDATES_UNFILTERED
                // Example: baseline {a}, window a×2, c×3, b×3 gives [b, c]: a is background, and b
                // comes before c on text order because their counts tie.
                val candidates = windowList.asSequence()
                    .filter { (line, _) -> line.isNotBlank() && !baseSet.contains(line) }
                    .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
                    .map { it.first }
                    .take(limit)
                    .toList()

                // 错误判别：区分“读 logcat 失败”/“设备不给读日志”（几乎零行）/
                // “有关键词过滤但没冒出新行”/“没抓到按键日志”。error 非 null 表示无法生成候选。
                val err: String? = when {
                    // The branches are checked in order, so a read error wins even when candidates
                    // exist, and onResult then receives both.
                    readError.get() != null ->
                        "读 logcat 失败：" + (readError.get() ?: "")
                    // Fewer than 5 raw lines in the whole capture is read as the device refusing
                    // log access.
                    candidates.isEmpty() && totalLines.get() < 5 ->
                        "这 9 秒只读到 ${totalLines.get()} 行日志：这台设备不给应用读系统日志" +
                            "（需装进 /system/priv-app 且用 platform 签名），日志方控在这台设备上用不了。"
                    candidates.isEmpty() && keywordOnly ->
                        "读到 ${totalLines.get()} 行日志，其中只有 ${totalAdded.get()} 行含按键关键词、且按键时没冒出新行。可以换成「不滤关键词」再抓一次看看。"
                    candidates.isEmpty() ->
                        "没抓到按键日志（共读到 ${totalLines.get()} 行）。确认按键时车机会打日志，或者换个别的键试试。"
                    else -> null
                }
                onResult(candidates, err)
            }, SETTLE_MILLIS)
        }, CAPTURE_MILLIS) // 9.5s
    }

    /**
     * Keywords are lowercase, so lowercasing the line makes the match case-insensitive.
     */
    private fun matchesKeyword(line: String): Boolean {
        val lower = line.lowercase()
        return CAPTURE_KEYWORDS.any { lower.contains(it) }
    }

    // ---- 后台监听 ----

    private fun monitorLoop() {
        // The disconnect diagnostic is sent once per monitor thread, not once per reconnect.
        var reported = false
        while (running.get() && !Thread.currentThread().isInterrupted) {
            val disconnected = readOnce()
            // A readOnce ended by stop() returns here and the loop exits without sleeping.
            if (!running.get() || Thread.currentThread().isInterrupted) break
            if (disconnected) {
                if (!reported) {
                    onDiagnostic?.invoke("日志方控：logcat 连接中断，正在重连")
                    reported = true
                }
                // Reached both when the stream ends and when readOnce caught an exception.
                SystemClock.sleep(RESTART_DELAY_MILLIS)
            }
        }
    }

    /** 跑一次 logcat，读到流结束或出错返回 true（调用方重连）；主动停止/中断返回 false。 */
    private fun readOnce(): Boolean {
        var p: Process? = null
        var interruptedShutdown = false
        try {
            val started = Runtime.getRuntime().exec(logcatCommand().toTypedArray())
            p = started
            process = started
            val reader = BufferedReader(InputStreamReader(started.inputStream))
            while (true) {
                // Checked before each blocking readLine; a stop() during the read is caught on the
                // next pass or through the destroyed stream.
                if (!running.get() || Thread.currentThread().isInterrupted) {
                    interruptedShutdown = true
                    break
                }
                val line = reader.readLine() ?: break
                val clean = cleanLine(line)
                if (clean.isBlank()) continue
                // One line can match several templates, and each is dispatched on its own.
                for ((index, template) in templates) {
                    if (template.isBlank()) continue
                    if (clean.contains(template)) {
                        hit(index, clean)
                    }
                }
            }
        } catch (e: Throwable) {
            // Failures after running was cleared come from stop() destroying the process and are
            // logged silently.
            if (running.get()) {
                Log.w(TAG, "logcat read failed", e)
                onDiagnostic?.invoke("日志方控：读取失败（${e.message ?: e}），正在重连")
            }
        } finally {
            try {
                p?.destroy()
            } catch (e: Throwable) {
                Log.w(TAG, "monitorLoop: destroy failed", e)
            }
            if (process === p) process = null
        }
        // True means reconnect, which covers both a stream end and an exception.
        return !interruptedShutdown
    }

    private fun hit(index: Int, line: String) {
        val now = SystemClock.elapsedRealtime()
        // lastHitAt starts at 0, so the first hit passes. Example: hits at 1000 and 1500 ms give
        // 500 < 700, so the second is dropped; a hit at 1800 ms passes.
        if (now - lastHitAt[index] < COOLDOWN_MILLIS) return
        lastHitAt[index] = now
        val cb = onKey ?: return
        // Both callbacks are captured before posting, so a stop() in between does not stop this
        // already-posted dispatch.
        val diag = onDiagnostic
        main.post {
            diag?.invoke(
                "日志方控：命中 " + (MediaKeys.labelForIndex(index) ?: index) +
                    " → " + line.take(80)
            )
            cb(index)
        }
    }

    /**
     * 构建系统日志命令。-v brief 输出“级别/标签(PID): 消息体”；-T 1 只从最新 1 条开始读（避免老日志误命中）；
     * 不加 -d，保持长驻流读取。学习路径与后台监控共用，保证特征串口径一致。
     */
    internal fun logcatCommand(): List<String> =
        listOf("logcat", "-v", "brief", "-T", "1")

    /**
     * 从 logcat 一行里抽出“日志消息体”——去掉前面可变的进程头，
     * 只留下厂商写进去的那段文字，作为按键的特征串。
     */
    private fun cleanLine(line: String): String {
        // brief 格式的日志行形如 "I/Tag( 123): message"，取第一个 "): " 之后的消息体；没有则整行保留。
        val sep = line.indexOf("): ")
        // Example: "I/Tag( 123): hello" gives "hello"; a line without "): " is kept whole.
        val body = if (sep >= 0) line.substring(sep + 3) else line
        return body.trim()
    }

    /**
     * Time given to pressing the key after the background phase.
     */
    private const val WINDOW_MILLIS = 8_000L
    private const val BASELINE_MILLIS = 1_500L
    /**
     * Gives the reader thread time to record its final lines after the kill.
     */
    private const val SETTLE_MILLIS = 400L

    /** capture 从开始到收尾的时长：背景 + 按键窗口。 */
    private const val CAPTURE_MILLIS = BASELINE_MILLIS + WINDOW_MILLIS
}
