/*
 * Registers or withdraws this package as an audio source in the head unit media center's source
 * configuration, doing all work on one background HandlerThread. refresh starts that worker,
 * watches the source-list provider and schedules a debounced sync. The sync reads the config over
 * the EAS channel, adds or corrects this package's entry, writes it back, and reports success only
 * once the entry shows as present or removed. Failures retry with backoff. The owns_source
 * preference records that this app wrote the entry, so it can still be withdrawn after the setting
 * is turned off.
 */
package com.cynedex.carplay

import android.app.ActivityManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log

import com.jallatec.sdk.openapi.msg.SupportServiceRetMessage

/**
 * 在 Flyme 原厂音源配置中注册或撤回 CarPlay 音源，使音频卡片能显示 CarPlay。
 */
internal object FlymeAudioCardSource {
    private const val PREFS = "flyme_audio_card"
    /**
     * While true, runSync keeps running even with the setting off, so an entry this app added can
     * be withdrawn.
     */
    private const val OWNS_SOURCE = "owns_source"
    private const val PACKAGE = "com.cynedex.carplay"
    private const val TAG = "carplay-flyme-card"
    private const val SOURCE_TYPE = 6
    private const val SYSTEM_UID = 1000

    /**
     * Captures the text after any of the three method names to the end of the line;
     * readPersistedConfig uses the last match as the config snapshot.
     */
    private val configLog = Regex("(?:getSharePreferencesAppSource|setSharePreferencesAppSource|getAppSourceConfig)\\s+(.*)$")

    /**
     * Null until refresh starts the thread, then never reassigned; Volatile because
     * onFrameworkChanged reads it without the lock.
     */
    @Volatile private var worker: Handler? = null
    /**
     * Lets the confirmation log and onSourceConfigurationReady fire once per change from
     * unconfirmed to confirmed.
     */
    private var verified = false
    private val configRefresh = FlymeSourceConfigRefresh(::log)
    private var retry = 0
    private lateinit var context: Context
    private val sourceListUri = Uri.parse("content://com.flyme.auto.mediacontrol.provider/AppSourceList")
    /**
     * Up to five retries after failures, 38.5 s in total, then one log line and no more tries
     * until something schedules a sync again.
     */
    private val retryDelays = longArrayOf(1_000, 2_500, 5_000, 10_000, 20_000)

    /**
     * A single Runnable instance lets removeCallbacks drop a pending sync before a new one is
     * posted.
     */
    private val sync = Runnable { runSync() }

    private fun runSync() {
        val frontSourceRequested = AirPlayPersistence.loadFlymeAutoHudAudioTuning(context)
        val storage = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Setting off and no recorded ownership: there is nothing to add or remove.
        if (!frontSourceRequested && !storage.getBoolean(OWNS_SOURCE, false)) {
            verified = false
            return
        }
        EasPlayStateChannel.ensureBound(context)
        // Any exception from syncSource counts as a failure and leads to a retry.
        val result = runCatching { syncSource(frontSourceRequested) }
        if (result.getOrDefault(false)) {
            // For example, with verified false, a setting that is on and a true result, it logs
            // and notifies the bridge; later successes do neither.
            val firstConfirm = frontSourceRequested && !verified
            if (firstConfirm) log("Flyme 音频卡片：原厂音源列表已确认 CarPlay")
            verified = frontSourceRequested
            if (firstConfirm) FlymeMediaCenterBridge.onSourceConfigurationReady()
        } else {
            verified = false
            // retry++ walks the table: the third failure waits 5000 ms.
            if (retry < retryDelays.size) worker?.postDelayed(sync, retryDelays[retry++])
            else log("Flyme 音频卡片：未确认 CarPlay，${result.exceptionOrNull()?.message ?: "原厂音源尚未刷新"}")
        }
    }

    @Synchronized
    fun refresh(app: Context) {
        // Only acts in this package running under the system UID; everywhere else it does nothing.
        if (app.packageName != PACKAGE || Process.myUid() != SYSTEM_UID) return
        worker?.let {
            schedule(it)
            return
        }
        val frontSourceRequested = AirPlayPersistence.loadFlymeAutoHudAudioTuning(app)
        // Same gate as runSync, so no thread is started when there is nothing to do.
        if (!frontSourceRequested && !app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(OWNS_SOURCE, false)) return
        context = app.applicationContext
        val thread = HandlerThread(TAG)
        thread.start()
        val handler = Handler(thread.looper)
        worker = handler
        runCatching {
            context.contentResolver.registerContentObserver(sourceListUri, false, object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) = schedule(handler)
            })
        }.onFailure { Log.w(TAG, "音源变化监听不可用", it) }
        EasPlayStateChannel.ensureBound(context)
        schedule(handler)
    }

    /**
     * Does nothing until refresh has created the worker.
     */
    fun onFrameworkChanged() = worker?.let(::schedule) ?: Unit

    private fun schedule(handler: Handler) {
        // Runs on the worker, the thread runSync uses, so resetting retry never races a running
        // sync.
        handler.post {
            retry = 0
            handler.removeCallbacks(sync)
            // A burst of change notifications collapses into one sync 750 ms after the last one.
            handler.postDelayed(sync, 750)
        }
    }

    /**
     * Returns true only once the wanted state is confirmed; after writing the config it returns
     * false, so runSync retries and the next pass checks the result.
     */
    private fun syncSource(enabled: Boolean): Boolean {
        if (MediaKeys.isStarWishHeadUnit || Build.MODEL.equals("IHU623G", true)) return syncPersistedSource(enabled)
        var config = call("getAppSourceConfig").mData ?: throw IllegalStateException("原厂配置无数据")
        val packages = FlymeAudioSourceConfig.packages(config)
        // A config listing no other package counts as not yet loaded; throwing retries rather than
        // writing a list that holds only this entry.
        if (packages.none { it != PACKAGE }) throw IllegalStateException("原厂音源配置未就绪")
        if (!enabled) {
            if (packages.contains(PACKAGE)) {
                val restored = FlymeAudioSourceConfig.remove(config, PACKAGE)
                // Re-checks the setting before writing, so an entry re-enabled in the meantime is
                // not removed.
                if (AirPlayPersistence.loadFlymeAutoHudAudioTuning(context)) return false
                call("setAppSourceConfig", restored)
                return false
            }
            // The entry is already gone from the config; withdrawal is confirmed only when the
            // custom info no longer lists this package, and only then is the ownership flag
            // cleared.
            val previous = call("getCustomAppSourceInfo").mData ?: return false
            if (FlymeAudioSourceConfig.packages(previous).contains(PACKAGE)) return false
            setOwned(false)
            log("Flyme 音频卡片：已撤回本应用添加的 CarPlay 音源")
            return true
        }
        val existingName = FlymeAudioSourceConfig.name(config, PACKAGE)
        val hasEntry = packages.contains(PACKAGE)
        val owned = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(OWNS_SOURCE, false)
        val legacyEntry = FlymeAudioSourceConfig.legacyName(config, PACKAGE)
        val correctIcon = iconUri(context)
        // A blank name counts as drift only if this app owns the entry or it is a legacy one.
        val nameDrifted = existingName.isNullOrBlank() && (owned || legacyEntry)
        val iconDrifted = owned && FlymeAudioSourceConfig.iconPath(config, PACKAGE) != correctIcon
        // null 表示无法读取自定义音源信息
        val visible = runCatching {
            call("getCustomAppSourceInfo").mData?.let { !FlymeAudioSourceConfig.name(it, PACKAGE).isNullOrBlank() }
        }.getOrNull()
        // Nothing needs fixing: a visible true confirms, and a null (unreadable) returns false so
        // the sync retries.
        if (hasEntry && !nameDrifted && !iconDrifted && visible != false) return visible == true
        if (hasEntry && (nameDrifted || iconDrifted)) config = FlymeAudioSourceConfig.correctName(config, PACKAGE, correctIcon)
        else if (!hasEntry) config = FlymeAudioSourceConfig.append(config, PACKAGE, SOURCE_TYPE, correctIcon)
        if (!AirPlayPersistence.loadFlymeAutoHudAudioTuning(context)) return false
        // The flag is committed before the write, so a later run can still withdraw the entry if
        // the process dies after writing.
        setOwned(true)
        call("setAppSourceConfig", config)
        log("Flyme 音频卡片：已下发 CarPlay 音源，等待原厂刷新")
        return false
    }

    private fun syncPersistedSource(enabled: Boolean): Boolean {
        // No media center process returns false and retries; the pid is captured so the guard
        // lambda below aborts if the process restarted or the setting changed.
        val pid = mediaCenterProcessId() ?: return false
        val confirmed = FlymeSourceRegistration.sync(
            enabled,
            ::visibleSource,
            { FlymeAudioSourceConfig.fromPersistedJson(readPersistedConfig(pid), PACKAGE, iconUri(context), enabled) },
            { mediaCenterProcessId() == pid && AirPlayPersistence.loadFlymeAutoHudAudioTuning(context) == enabled },
        ) {
            setOwned(true)
            call("setAppSourceConfig", it)
            log("Flyme 音频卡片：已下发 CarPlay 包名和图标，保留其他原厂音源")
        }
        // Ownership is cleared only after removal is confirmed.
        if (confirmed && !enabled) setOwned(false)
        return confirmed
    }

    /** 原厂音源列表是否包含 CarPlay；列缺失或列表为空时返回 null。 */
    fun visibleSource(): Boolean? = context.contentResolver.query(sourceListUri, null, null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex("appSourceList")
        // Reads only the first row; unparseable JSON throws, which the sync treats as a failure.
        if (column < 0 || !cursor.moveToFirst()) null else {
            val items = org.json.JSONArray(cursor.getString(column))
            (0 until items.length()).any { items.getJSONObject(it).optString("packageName") == PACKAGE }
        }
    }

    private fun mediaCenterProcessId() = context.getSystemService(ActivityManager::class.java)
        ?.runningAppProcesses?.firstOrNull { it.processName == "jallatec.xsf.mediacenter" }?.pid

    private fun readPersistedConfig(pid: Int): String {
        // The media center's own preferences are tried first; a non-blank value returns at once,
        // and any failure falls through to the log.
        runCatching {
            val preferences = context.createPackageContext("jallatec.xsf.mediacenter", Context.CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences("appSource", Context.MODE_MULTI_PROCESS)
            preferences.getString("sourceConfig", null)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Fallback: dumps the main log buffer for that pid, keeping only AppSourceConfigLoader
        // info lines.
        val process = ProcessBuilder("/system/bin/logcat", "-b", "main", "-v", "brief", "-d", "--pid=$pid", "AppSourceConfigLoader:I", "*:S")
            .redirectErrorStream(true).start()
        val reader = java.util.concurrent.FutureTask {
            val value = process.inputStream.bufferedReader().useLines { lines ->
                lines.mapNotNull { configLog.find(it)?.groupValues?.get(1) }.lastOrNull()
            }
            if (process.waitFor() != 0) throw IllegalStateException("无法读取原厂音源配置快照")
            value ?: throw IllegalStateException("当前媒体中心尚无完整配置快照")
        }
        return try {
            // Reads on a daemon thread so the 1.5 s get timeout bounds a stalled read.
            Thread(reader, "carplay-source-snapshot").apply { isDaemon = true }.start()
            reader.get(1_500, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (failure: Exception) {
            // On a timeout or missing snapshot, asks for a re-read; either throw makes runSync
            // retry.
            if (configRefresh.request(
                    context,
                    pid,
                    {
                        mediaCenterProcessId() == pid
                    },
                    ::visibleSource,
                    {
                        CarPlayBackgroundSession.active
                    },
                )) {
                throw IllegalStateException("已请求原厂重读完整音源配置，等待新快照", failure)
            }
            throw failure
        } finally {
            // Runs for every outcome, ending logcat and the reader task.
            process.destroy()
            reader.cancel(true)
        }
    }

    fun iconUri(context: Context) = "android.resource://${context.packageName}/drawable/ic_carplay"

    private fun setOwned(owned: Boolean) {
        // commit writes synchronously; a failed write throws and stops the sync before
        // setAppSourceConfig runs.
        check(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(OWNS_SOURCE, owned).commit()) { "音源恢复标记保存失败" }
    }

    private fun call(method: String, payload: ByteArray = ByteArray(0)): SupportServiceRetMessage {
        val response = EasPlayStateChannel.callMediaSessionController(method, payload)
            ?: throw IllegalStateException("EAS 通道未就绪")
        val result = response.mRetMsg
        // The outer EAS code and the inner result code must both be 200.
        if (response.mCode != 200 || result?.mCode != 200) throw IllegalStateException("$method 返回 EAS=${response.mCode} XSF=${result?.mCode}")
        return checkNotNull(result)
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        HostLogRing.add(message)
    }
}
