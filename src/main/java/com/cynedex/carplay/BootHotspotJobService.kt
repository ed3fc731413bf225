/*
 * Schedules and runs a one-shot background job that starts the device's own Wi-Fi hotspot after
 * boot, but only when boot auto-start is saved on and the wireless mode is MANUAL. schedule()
 * checks the settings, the live hotspot state and start capability, then enqueues the job with a
 * short or long delay. onStartJob repeats those checks and starts the hotspot on a worker thread.
 * onStopJob uses stopped and jobGeneration to invalidate a run that is still in flight. Failed
 * runs ask the system to retry with backoff until one hour has passed since the time stored in the
 * scheduled_at extra; every outcome is saved and logged through status().
 */
package com.cynedex.carplay

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Log

import com.cynedex.carplay.network.CarHotspotController
import com.cynedex.carplay.network.CarHotspotStatus
import com.cynedex.carplay.network.HotspotCapability
import com.cynedex.carplay.network.HotspotInternetGuard
import com.cynedex.carplay.orchestration.WirelessHotspotMode

class BootHotspotJobService : JobService() {

    companion object {
        private const val TAG = "xcertplay-hotspotboot"
        private const val JOB_ID = 1129334867
        private const val DIRECT_DELAY_MS = 3_000L
        private const val HOST_FALLBACK_DELAY_MS = 45_000L
        private const val EXTRA_SCHEDULED_AT = "scheduled_at"
        private const val RETRY_WINDOW_MS = 60L * 60L * 1000L

        /**
         * Re-read by schedule, onStartJob and the worker's keep-going check, so turning the
         * setting off also halts a run already in progress.
         */
        internal fun isEnabled(context: Context): Boolean =
            AirPlayPersistence.loadHotspotAutoStartOnBoot(context) &&
                AirPlayPersistence.loadWirelessHotspotMode(context) == WirelessHotspotMode.MANUAL
        fun schedule(context: Context, hostWillApply: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!isEnabled(context)) {
                scheduler?.cancel(JOB_ID)
                // Only report when the user asked for auto-start; otherwise the job is just
                // cancelled silently.
                if (AirPlayPersistence.loadHotspotAutoStartOnBoot(context)) {
                    status(context, "未执行：无线连接方式不是本机热点")
                }
                return
            }
            // Comparing with true treats an unknown (null) state as off, so scheduling goes ahead.
            if (CarHotspotStatus.isEnabled(context) == true) {
                scheduler?.cancel(JOB_ID)
                status(context, "已开启：车机热点实际状态为开启")
                return
            }
            if (!HotspotCapability.diagnose(context).canStart) {
                scheduler?.cancel(JOB_ID)
                status(context, "⚠ 此车机不允许本应用自动开启热点（缺少系统级权限），请在车机系统设置里手动开启")
                return
            }
            if (scheduler == null) {
                status(context, "⚠ 系统任务服务不可用，请手动开启本机热点")
                return
            }
            // A job that is already pending is left alone, so repeated calls don't reset its delay
            // or its scheduled_at time.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val delay = if (hostWillApply) HOST_FALLBACK_DELAY_MS else DIRECT_DELAY_MS
            val extras = PersistableBundle().apply {
                // Uses the same since-boot clock that onStartJob compares against RETRY_WINDOW_MS.
                putLong(EXTRA_SCHEDULED_AT, SystemClock.elapsedRealtime())
            }
            val info = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, BootHotspotJobService::class.java),
            )
                .setExtras(extras)
                .setMinimumLatency(delay)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
            // A thrown exception becomes 0, which is not RESULT_SUCCESS and so is reported as a
            // failure.
            val scheduled = runCatching { scheduler.schedule(info) }.getOrDefault(0)
            status(
                context,
                if (scheduled == JobScheduler.RESULT_SUCCESS) {
                    "已安排开机热点任务，等待车机 Wi-Fi 服务就绪"
                } else {
                    "⚠ 无法安排开机热点任务，请手动开启并检查系统权限"
                },
            )
        }

        fun cancel(context: Context) {
            CarHotspotController.cancelBootStart()
            context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
            status(context, "已关闭开机热点，下次开机不自动开启")
        }

        private fun status(context: Context, text: String) {
            AirPlayPersistence.saveHotspotBootStatus(context, text)
            Log.i(TAG, text)
        }
    }

    @Volatile private var stopped = false
    @Volatile private var jobGeneration = 0
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        if (!isEnabled(this)) {
            status(this, "未执行：已关闭开机热点，或当前不是本机热点模式")
            return false
        }
        if (!HotspotCapability.diagnose(this).canStart) {
            status(this, "⚠ 此车机不允许本应用自动开启热点（缺少系统级权限），请在车机系统设置里手动开启")
            return false
        }
        val shareInternet =
            AirPlayPersistence.loadManualHotspotShareInternet(this)
        // An already running hotspot counts as done only if sharing is allowed or the guard is
        // active; otherwise the worker restarts it under the guard.
        if (CarHotspotStatus.isEnabled(this) == true &&
            (shareInternet || HotspotInternetGuard.isActive())
        ) {
            status(this, "已开启：车机热点实际状态为开启")
            return false
        }
        // A missing extra reads as 0 and skips the window check. For example, scheduled at 10,000
        // ms and started at 3,700,001 ms gives 3,690,001 ms, which is over 3,600,000, so the job
        // gives up.
        val scheduledAt = params.extras.getLong(EXTRA_SCHEDULED_AT, 0L)
        if (scheduledAt > 0L &&
            SystemClock.elapsedRealtime() - scheduledAt > RETRY_WINDOW_MS
        ) {
            status(this, "⚠ 开机热点重试超过 1 小时；请到本机热点设置手动检查")
            return false
        }
        stopped = false
        // Each run captures its own generation; onStopJob increments jobGeneration, so an older
        // worker sees a mismatch.
        val generation = ++jobGeneration
        val thread = Thread({
            val outcome = runCatching {
                if (!shareInternet) {
                    HotspotInternetGuard.activate(applicationContext) { error ->
                        Log.w(TAG, error)
                    }
                    // If disable is not applied, check throws and the run takes the failure path
                    // below.
                    if (CarHotspotStatus.isEnabled(this) == true) {
                        check(
                            CarHotspotController(applicationContext)
                                .disable()
                                .applied,
                        ) { "Cannot restart existing hotspot without sharing" }
                    }
                }
                CarHotspotController(applicationContext).ensureStarted(
                    AirPlayPersistence.loadManualHotspotSsid(this),
                    AirPlayPersistence.loadManualHotspotPassphrase(this),
                    AirPlayPersistence.loadManualHotspotBand(this),
                    AirPlayPersistence.loadManualHotspotSecurity(this),
                ) {
                    // Returns false once the job is stopped, superseded or disabled.
                    !stopped && generation == jobGeneration && isEnabled(this)
                }
            }
            // After a failure in non-sharing mode, the hotspot is disabled again, but only while
            // this run is still current and enabled; errors from disable are ignored.
            if (outcome.exceptionOrNull() != null &&
                !shareInternet &&
                !stopped &&
                generation == jobGeneration &&
                isEnabled(this)
            ) {
                runCatching { CarHotspotController(applicationContext).disable() }
            }
            // A stopped or superseded run neither writes a status nor calls jobFinished, because
            // onStopJob has already ended the job.
            if (stopped || generation != jobGeneration) return@Thread
            val result = outcome.getOrNull()
            val applied = result?.applied == true
            if (applied) {
                status(this, "已开启：车机热点实际状态为${result?.stateText}")
            } else {
                val detail = result?.detail ?: outcome.exceptionOrNull()?.javaClass?.simpleName.orEmpty()
                Log.w(TAG, "Hotspot start failed: $detail")
                val message = result?.message ?: "接口调用异常"
                status(this, "⚠ 开机开启热点失败，将由系统重试：$message")
            }
            // Passing !applied asks for a reschedule on failure, which follows the 30 s
            // exponential backoff set in schedule.
            jobFinished(params, !applied)
        }, "carplay-boot-hotspot")
        thread.start()
        worker = thread
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        jobGeneration++
        worker?.interrupt()
        worker = null
        // Asks for a reschedule only while the feature is still enabled.
        return isEnabled(this)
    }
}
