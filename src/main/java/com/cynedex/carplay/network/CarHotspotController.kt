/*
 * Starts, stops and inspects the device's Wi-Fi SoftAP through WifiManager, mostly by reflection
 * on hidden methods, and starts it only with a 5 GHz configuration. Every public operation takes
 * the shared HOTSPOT_LOCK and then calls a private *Locked helper, so hotspot changes from any
 * instance run one at a time. A start goes through these steps in order: a HotspotCapability
 * check, up to two write-and-start rounds, a retry with the Wi-Fi client turned off, and finally a
 * request that the system start its saved hotspot. Each step judges its outcome by polling
 * CarHotspotStatus until the wanted state appears or a timeout passes. The companion object
 * retries starts after boot: a main-looper Handler schedules each attempt, and a new worker thread
 * runs it.
 */
package com.cynedex.carplay.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotDefaults
import com.cynedex.carplay.orchestration.ManualHotspotSecurity
import java.io.IOException

class CarHotspotController(private val context: Context) {
    private val appContext = context.applicationContext
    /**
     * Stays null when the system service lookup throws; methods that need it then report failure
     * or return null instead of calling it.
     */
    private val wifiManager: WifiManager?

    init {
        wifiManager = runCatching {
            appContext.getSystemService(WifiManager::class.java)
        }.getOrNull()
    }

    /**
     * Starts the hotspot without first looking at its current state, unlike ensureStarted.
     */
    fun apply(
        ssid: String,
        passphrase: String,
        band: ManualHotspotBand = ManualHotspotDefaults.BAND,
        security: ManualHotspotSecurity = ManualHotspotDefaults.SECURITY,
        maxConnections: Int = 8,
    ): CarHotspotApplyResult = synchronized(HOTSPOT_LOCK) {
        applyLocked(ssid, passphrase, band, security, maxConnections)
    }

    /**
     * Brings the hotspot to a running 5 GHz state from whatever state it is in. stillNeeded is
     * checked between steps, and checkNeeded aborts with IOException once it returns false or the
     * thread is interrupted.
     */
    fun ensureStarted(
        ssid: String,
        passphrase: String,
        band: ManualHotspotBand,
        security: ManualHotspotSecurity,
        stillNeeded: () -> Boolean = { true },
    ): CarHotspotApplyResult = synchronized(HOTSPOT_LOCK) {
        checkNeeded(stillNeeded)
        var status = CarHotspotStatus.read(appContext)
        // A transitional state is waited out for up to SYSTEM_STATE_TIMEOUT_MS, polling every 100
        // ms, so the branches below usually see a settled state; if it is still transitional at
        // the deadline, the last branch reports not ready.
        if (status.rawState in setOf(AP_STATE_ENABLING, AP_STATE_DISABLING)) {
            val deadline = SystemClock.uptimeMillis() + SYSTEM_STATE_TIMEOUT_MS
            while (status.rawState in setOf(AP_STATE_ENABLING, AP_STATE_DISABLING) && SystemClock.uptimeMillis() < deadline) {
                checkNeeded(stillNeeded)
                Thread.sleep(100)
                status = CarHotspotStatus.read(appContext)
            }
        }
        checkNeeded(stillNeeded)

        // A SoftAP already running on 5 GHz is kept as it is; its SSID and passphrase are not
        // compared with the requested ones.
        if (status.enabled == true && currentBand() == ManualHotspotBand.GHZ_5) {
            return@synchronized CarHotspotApplyResult(
                true,
                "已开启（5 GHz 配置）",
                "existing 5 GHz SoftAP retained",
                status.text,
            )
        }
        // A SoftAP running on 2.4 GHz or on an unreadable band is stopped and started again on 5
        // GHz.
        if (status.enabled == true) {
            return@synchronized restartFiveGhzLocked(ssid, passphrase, security, stillNeeded)
        }
        // From DISABLED or FAILED the start runs from scratch, with 8 as the connection limit.
        if (status.rawState == AP_STATE_DISABLED) {
            return@synchronized applyLocked(ssid, passphrase, band, security, 8, stillNeeded)
        }
        if (status.rawState == AP_STATE_FAILED) {
            return@synchronized applyLocked(ssid, passphrase, band, security, 8, stillNeeded)
        }
        // Reached for ENABLING or DISABLING still present after the wait, or for an unknown raw
        // state; nothing is changed.
        CarHotspotApplyResult(
            false,
            "热点状态尚未就绪：${status.text}",
            "SoftAP transition/unknown: $status",
            status.text,
        )
    }

    fun restartFiveGhz(
        ssid: String,
        passphrase: String,
        security: ManualHotspotSecurity,
        stillNeeded: () -> Boolean = { true },
    ): CarHotspotApplyResult = synchronized(HOTSPOT_LOCK) {
        restartFiveGhzLocked(ssid, passphrase, security, stillNeeded)
    }

    /**
     * Needs FULL capability because it must stop the running SoftAP first. error() throws
     * IllegalStateException when that stop is not confirmed, and the exception reaches the caller.
     */
    private fun restartFiveGhzLocked(
        ssid: String,
        passphrase: String,
        security: ManualHotspotSecurity,
        stillNeeded: () -> Boolean,
    ): CarHotspotApplyResult {
        checkNeeded(stillNeeded)
        if (HotspotCapability.diagnose(appContext).level != HotspotCapability.Level.FULL) {
            return CarHotspotApplyResult(
                false,
                "仅允许 5 GHz：没有重配热点权限，请在车机系统设置开启 5 GHz 热点",
                "5 GHz restart denied: cannot reconfigure SoftAP",
                stateText(),
            )
        }
        if (!disableLocked().applied) error("重开 5 GHz 热点失败：旧热点未完全关闭")
        checkNeeded(stillNeeded)
        return applyLocked(ssid, passphrase, ManualHotspotBand.GHZ_5, security, 8, stillNeeded)
    }

    /**
     * Turns the SoftAP off before Wi-Fi Direct is started and waits until the
     * hotspot reports fully disabled.
     */
    fun prepareForWifiDirect(stillNeeded: () -> Boolean = { true }) {
        // Holding the lock keeps other hotspot operations from re-enabling the SoftAP while it is
        // being stopped.
        synchronized(HOTSPOT_LOCK) {
            checkNeeded(stillNeeded)
            val status = CarHotspotStatus.read(appContext)
            if (!status.isFullyDisabled()) {
                // A state that is neither fully disabled nor one of the known states is refused
                // with IOException rather than acted on.
                if (status.rawState !in setOf(AP_STATE_DISABLING, AP_STATE_ENABLING, AP_STATE_ENABLED, AP_STATE_FAILED)) {
                    throw IOException("无法确认车机热点状态：${status.text}，请在系统设置关闭热点后重试")
                }
                // While DISABLING, no new stop call is made; the code only waits.
                if (status.rawState != AP_STATE_DISABLING) {
                    checkNeeded(stillNeeded)
                    if (!disableLocked().applied) error("无法关闭车机热点以启动 Wi-Fi Direct：${stateText()}")
                }
                // Polls every 100 ms; for example, a SoftAP still reporting DISABLING after 5 s
                // ends in a timeout IOException.
                val deadline = SystemClock.uptimeMillis() + DISABLE_STATE_TIMEOUT_MS
                while (!CarHotspotStatus.read(appContext).isFullyDisabled()) {
                    checkNeeded(stillNeeded)
                    if (SystemClock.uptimeMillis() >= deadline) throw IOException("等待车机热点完全关闭超时")
                    Thread.sleep(100)
                }
                checkNeeded(stillNeeded)
            }
        }
    }

    private fun checkNeeded(stillNeeded: () -> Boolean) {
        // The interrupt flag is only read, not cleared, so later sleeps and checks still see it.
        if (Thread.currentThread().isInterrupted || !stillNeeded()) throw IOException("热点启动已取消")
    }

    @Synchronized
    @SuppressLint("SoonBlockedPrivateApi")
    private fun applyLocked(
        ssid: String,
        passphrase: String,
        targetBand: ManualHotspotBand,
        requestedSecurity: ManualHotspotSecurity,
        maxConnections: Int,
        stillNeeded: () -> Boolean = { true },
    ): CarHotspotApplyResult {
        checkNeeded(stillNeeded)
        val error = ManualHotspotDefaults.validate(ssid, passphrase)
        if (error != null) return CarHotspotApplyResult(false, error, "validation failed: $error", stateText())
        val band = ManualHotspotDefaults.bandForWrite(targetBand)
        // Makes the security type agree with the passphrase: OPEN with a passphrase of "secret123"
        // becomes WPA2, and WPA2 with "" becomes OPEN.
        val security =
            if (requestedSecurity == ManualHotspotSecurity.OPEN && passphrase.isNotEmpty()) ManualHotspotSecurity.WPA2
            else if (requestedSecurity != ManualHotspotSecurity.OPEN && passphrase.isEmpty()) ManualHotspotSecurity.OPEN
            else requestedSecurity
        val diagnosis = HotspotCapability.diagnose(appContext)
        if (!diagnosis.canStart) {
            return CarHotspotApplyResult(false, "无系统级权限，无法自行开启热点", "${diagnosis.summary} | ${diagnosis.advice}", stateText())
        }
        // At the SAVED_HOTSPOT level only the saved-configuration route is tried, and the
        // reflective configuration writes are skipped.
        if (diagnosis.level == HotspotCapability.Level.SAVED_HOTSPOT) return startSavedHotspot(ssid, passphrase)
        val notes = StringBuilder()
        if (enableThroughSystem(ssid, passphrase, security, band, notes, stillNeeded)) {
            return success(band, "系统 WifiManager", notes.toString())
        }
        checkNeeded(stillNeeded)
        // Retry once more with Wi-Fi STA switched off.
        if (disableSta() && enableThroughSystem(ssid, passphrase, security, band, notes, stillNeeded)) {
            return success(band, "已关闭 STA 后重试", notes.toString())
        }
        checkNeeded(stillNeeded)
        // Last resort: start the hotspot saved in the system settings, which
        // must itself be configured for 5 GHz. Never falls back to 2.4 GHz.
        if (!HotspotInternetGuard.isActive() &&
            (SavedHotspotStarter.permitted(appContext) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        ) {
            val saved = startSavedHotspot(ssid, passphrase)
            if (saved.applied) return saved
            notes.append(" saved[").append(saved.detail).append("]")
        }
        // The failure detail carries the notes from every attempt, including any saved-hotspot
        // detail.
        return CarHotspotApplyResult(
            false,
            "5 GHz 热点开启失败：${stateText()}；已拒绝回退到 2.4 GHz",
            "state=${stateText()} system[$notes] ${diagnosis.summary}",
            stateText(),
        )
    }

    /**
     * Asks the system to start its saved hotspot, but only when the saved configuration reads as 5
     * GHz and the Internet guard is off. The saved credentials must match the requested ones when
     * they can be read.
     */
    private fun startSavedHotspot(ssid: String, passphrase: String): CarHotspotApplyResult {
        val requestedBand = currentBand()
        if (requestedBand != ManualHotspotBand.GHZ_5) {
            return CarHotspotApplyResult(
                false,
                "仅允许 5 GHz：系统保存的热点不是可确认的 5 GHz 配置，请先在车机设置修改",
                "saved hotspot rejected: 5 GHz configuration not confirmed",
                stateText(),
            )
        }
        if (HotspotInternetGuard.isActive()) {
            return CarHotspotApplyResult(
                false,
                "系统保存的热点启动方式不能用于阻止共享车机网络",
                "saved hotspot skipped: Internet guard active",
                stateText(),
            )
        }
        val saved = SystemWirelessConfig.readAccessPoint(appContext)
        // When the saved access point cannot be read, the comparison is skipped and the start
        // request still goes ahead.
        if (saved != null) {
            // A passphrase outside 8..63 characters or fully masked with '*' is not compared.
            val credentialsMatch = saved.ssid == ssid && (
                saved.passphrase.length !in 8..63 ||
                    saved.passphrase.all { it == '*' } ||
                    saved.passphrase == passphrase
            )
            if (!credentialsMatch) {
                return CarHotspotApplyResult(
                    false,
                    "系统热点配置与本应用填写的不一致",
                    "saved hotspot credentials mismatch (ssid=${saved.ssid})",
                    stateText(),
                )
            }
        }
        // On API 30 and newer the modern request path is used.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SavedHotspotStarter.requestModern(appContext)
        } else {
            SavedHotspotStarter.request(appContext)
        }
        // Only these two result strings count as a request the system accepted; any other string
        // skips the wait and leads to a failure result.
        val requested = result == "callback=0" || result == "request accepted; callback pending"
        val active = requested && waitForState(true, SYSTEM_STATE_TIMEOUT_MS)
        // When the state never reports enabled, a tethered Wi-Fi interface known to
        // ManualHotspotInterfaceCatalog is taken as proof that the hotspot is up.
        var tethered = if (requested && !active) CarHotspotStatus.legacyTetheredInterfaces(appContext).orEmpty()
            .firstOrNull { isWifiInterfaceName(it) && ManualHotspotInterfaceCatalog.byName(it) != null }
        else null
        val connected = active || tethered != null
        val connectedSsid = currentSsid()
        // An SSID that cannot be read counts as matching.
        val ssidMatches = connectedSsid == null || connectedSsid == ssid
        val applied = connected && ssidMatches
        val detail = if (!connected) "系统保存的热点启动失败：${stateText()}"
        else if (!ssidMatches) "系统热点名称与本应用设置不一致"
        else "已开启系统保存的热点 · ${stateText()}"
        return CarHotspotApplyResult(
            applied,
            detail,
            "saved hotspot request=$result state=${stateText()} tetheredWifi=${tethered ?: "none"} ssidMatch=$ssidMatches",
            stateText(),
        )
    }

    fun disable(): CarHotspotApplyResult = synchronized(HOTSPOT_LOCK) {
        disableLocked()
    }

    @Synchronized
    private fun disableLocked(): CarHotspotApplyResult {
        if (wifiManager != null) {
            // Tries stopSoftAp first and then setWifiApEnabled(null, false). Exceptions from
            // either call are swallowed, and success is judged only by waiting for the fully
            // disabled state.
            runCatching { WifiManager::class.java.getMethod("stopSoftAp").invoke(wifiManager) }
                .onFailure {
                    runCatching {
                        WifiManager::class.java.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
                            .invoke(wifiManager, null, false)
                    }
                }
            if (waitForState(false, DISABLE_STATE_TIMEOUT_MS)) {
                return CarHotspotApplyResult(true, "已关闭", "system stopSoftAp", stateText())
            }
        }
        // Also returned when there is no WifiManager.
        return CarHotspotApplyResult(false, "关闭失败：${stateText()}", "disable failed", stateText())
    }

    /**
     * Null when the status cannot tell whether the hotspot is on.
     */
    fun realOn(): Boolean? = CarHotspotStatus.read(appContext).enabled

    fun stateText(): String = CarHotspotStatus.read(appContext).text

    fun statusText(): String = buildString {
        append("接口：系统 WifiManager")
        append(" · 状态 ").append(stateText())
        currentSsid()?.let { append(" · 名称 ").append(it) }
        currentBand()?.let { append(" · 频段 ").append(it.label) }
    }

    /**
     * Reads apBand from the system configuration. Any value other than 0 or 1, a missing field, or
     * an unreadable configuration gives null, which callers treat as 5 GHz not confirmed.
     */
    fun currentBand(): ManualHotspotBand? {
        if (wifiManager == null) return null
        val config = readSystemConfiguration(wifiManager) ?: return null
        return when (configurationBand(config)) {
            0 -> ManualHotspotBand.GHZ_2_4
            1 -> ManualHotspotBand.GHZ_5
            else -> null
        }
    }

    fun currentSsid(): String? {
        val config = wifiManager?.let(::readSystemConfiguration) ?: return null
        // Any surrounding double quotes are removed before the SSID is compared with plain names.
        return config.SSID?.trim('"')
    }

    @SuppressLint("SoonBlockedPrivateApi")
    @Suppress("DEPRECATION")
    private fun enableThroughSystem(
        ssid: String,
        passphrase: String,
        security: ManualHotspotSecurity,
        band: ManualHotspotBand,
        notes: StringBuilder,
        stillNeeded: () -> Boolean,
    ): Boolean {
        val wifi = wifiManager ?: run {
            notes.append("no WifiManager")
            return false
        }
        repeat(2) { attempt ->
            checkNeeded(stillNeeded)
            val current = CarHotspotStatus.read(appContext)
            // A start already in progress is joined rather than overwritten.
            if (current.rawState == AP_STATE_ENABLING) {
                val joinedExisting = waitForState(true, SYSTEM_STATE_TIMEOUT_MS)
                // An enable already in progress is kept only if it ends up as a
                // 5 GHz SoftAP; otherwise it is turned off before writing 5 GHz.
                if (joinedExisting && currentBand() == ManualHotspotBand.GHZ_5 &&
                    (currentSsid() == null || currentSsid() == ssid)
                ) {
                    notes.append("existing 5 GHz start completed ")
                    return true
                }
                // If the wait timed out, the round goes on to write a configuration without
                // stopping anything first.
                if (joinedExisting && !disableLocked().applied) return false
            }
            checkNeeded(stillNeeded)
            val config = buildConfiguration(ssid, passphrase, security, ManualHotspotBand.GHZ_5)
            // setResult is the value returned by the invoke call or "unavailable"; it is only
            // recorded in notes and does not affect the outcome.
            val setResult = runCatching {
                WifiManager::class.java.getMethod("setWifiApConfiguration", WifiConfiguration::class.java)
                    .invoke(wifi, config)
            }.getOrElse { "unavailable" }
            val startResult = startSoftAp(wifi, config)
            notes.append("5GHz attempt=").append(attempt + 1).append("[cfg=").append(setResult)
                .append(" start=").append(startResult).append("] ")
            if (waitForState(true, SYSTEM_STATE_TIMEOUT_MS)) return true
            checkNeeded(stillNeeded)
            // A failed round must leave the SoftAP confirmed off before the next round; if the
            // reset is not confirmed, the attempts end.
            val reset = disableLocked()
            notes.append("reset=").append(reset.applied).append(' ')
            if (!reset.applied) return false
        }
        // Reached after both rounds failed and both resets succeeded.
        return false
    }

    @SuppressLint("SoonBlockedPrivateApi")
    @Suppress("DEPRECATION")
    private fun startSoftAp(wifi: WifiManager, config: WifiConfiguration): Any? {
        var result = runCatching {
            WifiManager::class.java.getMethod("startSoftAp", WifiConfiguration::class.java)
                .invoke(wifi, config)
        }
        if (result.isFailure) {
            result = runCatching {
                WifiManager::class.java.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
                    .invoke(wifi, config, true)
            }
        }
        return result.exceptionOrNull() ?: result.getOrNull()
    }

    @Suppress("DEPRECATION")
    private fun buildConfiguration(
        ssid: String,
        passphrase: String,
        security: ManualHotspotSecurity,
        band: ManualHotspotBand,
    ): WifiConfiguration = WifiConfiguration().apply {
        SSID = ssid
        // applyLocked has already made security and passphrase agree, so this check mostly matters
        // for other callers.
        if (security == ManualHotspotSecurity.OPEN || passphrase.isEmpty()) {
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            preSharedKey = passphrase
            // 4 is KeyMgmt.WPA2_PSK, which the SDK hides.
            allowedKeyManagement.set(4)
            allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        }
        // Always request 5 GHz: apBand is written through reflection (1 = 5 GHz).
        try {
            // Any failure here, including a read-back mismatch, becomes an IOException; it is not
            // caught in enableThroughSystem, so it leaves apply or ensureStarted.
            val field = WifiConfiguration::class.java.getField("apBand")
            field.isAccessible = true
            field.setInt(this, 1)
            // Read the field back to make sure the write was kept.
            if (field.getInt(this) != 1) error("5 GHz band write was not retained")
        } catch (error: Exception) {
            throw IOException("仅允许 5 GHz：系统不支持写入 5 GHz 热点配置，拒绝使用默认频段", error)
        }
    }

    @SuppressLint("SoonBlockedPrivateApi")
    @Suppress("DEPRECATION")
    private fun readSystemConfiguration(wifi: WifiManager): WifiConfiguration? =
        runCatching {
            // Null when the reflective call fails or returns something other than a
            // WifiConfiguration.
            WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(wifi) as? WifiConfiguration
        }.getOrNull()

    private fun configurationBand(config: WifiConfiguration): Int? =
        runCatching { WifiConfiguration::class.java.getField("apBand").getInt(config) }.getOrNull()

    /**
     * Turns the Wi-Fi STA client off and waits up to [STA_TIMEOUT_MS] for it to
     * go down. Returns true when Wi-Fi is off; it is not switched back on here.
     */
    @Suppress("DEPRECATION")
    private fun disableSta(): Boolean {
        // No WifiManager counts as failure; Wi-Fi that is already off counts as success.
        val wifi = wifiManager ?: return false
        val wasEnabled = runCatching { wifi.isWifiEnabled }.getOrDefault(false)
        if (!wasEnabled) return true
        // A false return or an exception from setWifiEnabled aborts without waiting.
        if (!runCatching { wifi.setWifiEnabled(false) }.getOrDefault(false)) return false
        val deadline = SystemClock.uptimeMillis() + STA_TIMEOUT_MS
        while (SystemClock.uptimeMillis() < deadline) {
            // Polls every 400 ms within STA_TIMEOUT_MS.
            if (runCatching { wifi.isWifiEnabled }.getOrDefault(false).not()) return true
            sleep(400)
        }
        // In this final check, a state that cannot be read counts as still enabled.
        return runCatching { wifi.isWifiEnabled }.getOrDefault(true).not()
    }

    /**
     * Builds a successful result; stateText is read twice, so the two texts can differ if the
     * state changes in between.
     */
    private fun success(
        targetBand: ManualHotspotBand,
        source: String,
        detail: String,
    ): CarHotspotApplyResult =
        CarHotspotApplyResult(
            true,
            "已开启（请求 ${targetBand.label}）· ${stateText()}",
            "source=$source $detail",
            stateText(),
        )

    /**
     * Polls every STATE_POLL_MS; with a 6 000 ms timeout that means about ten reads plus one last
     * read after the deadline. While waiting for on, FAILED returns false at once, and an enabled
     * value of null counts as not on.
     */
    private fun waitForState(wanted: Boolean, timeoutMillis: Long): Boolean {
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        while (SystemClock.uptimeMillis() < deadline) {
            val status = CarHotspotStatus.read(appContext)
            if (wanted && status.rawState == AP_STATE_FAILED) return false
            if (if (wanted) status.enabled == true else status.isFullyDisabled()) return true
            sleep(STATE_POLL_MS)
        }
        val status = CarHotspotStatus.read(appContext)
        return if (wanted) status.enabled == true else status.isFullyDisabled()
    }

    /**
     * Restores the interrupt flag so that the next checkNeeded aborts.
     */
    private fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Used in statusText and in success messages.
     */
    private val ManualHotspotBand.label: String
        get() = when (this) {
            ManualHotspotBand.GHZ_2_4 -> "2.4GHz"
            ManualHotspotBand.GHZ_5 -> "5GHz"
            ManualHotspotBand.AUTO -> "自动"
        }

    companion object {
        /**
         * Shared by all instances, so the boot worker's controller and any other controller run
         * hotspot operations one at a time.
         */
        private val HOTSPOT_LOCK = Any()
        const val STATE_POLL_MS = 600L
        const val SYSTEM_STATE_TIMEOUT_MS = 6_000L
        const val DISABLE_STATE_TIMEOUT_MS = 5_000L
        const val STA_TIMEOUT_MS = 3_000L
        const val AP_STATE_DISABLING = 10
        const val AP_STATE_DISABLED = 11
        const val AP_STATE_ENABLING = 12
        const val AP_STATE_ENABLED = 13
        const val AP_STATE_FAILED = 14
        /**
         * Worked order: applyOnBoot posts after BOOT_STEPS[0] = 6 s with bootStep 0. The first
         * failure waits BOOT_STEPS[0] again, then 12 s, 20 s and so on. Once all nine entries are
         * used, each retry waits WATCHDOG_MS.
         */
        val BOOT_STEPS = longArrayOf(6_000, 12_000, 20_000, 30_000, 40_000, 60_000, 60_000, 60_000, 60_000)
        const val WATCHDOG_MS = 120_000L
        /**
         * One hour of elapsedRealtime since boot; a run after that stops retrying.
         */
        const val BOOT_WINDOW_MS = 60 * 60 * 1_000L
        private var bootHandler: Handler? = null
        private var bootStep = 0
        /**
         * A running worker compares the current job with its own to find out whether it was
         * replaced or cleared.
         */
        @Volatile private var bootJob: BootJob? = null
        /**
         * True while a worker thread is in flight; the main looper skips any run that arrives
         * meanwhile.
         */
        @Volatile private var bootBusy = false
        /**
         * A single Runnable instance, so removeCallbacks can remove any pending run.
         */
        private val BOOT_RUN = Runnable { runBootStep() }

        private data class BootJob(
            val context: Context,
            val ssid: String,
            val passphrase: String,
            val band: ManualHotspotBand,
            val security: ManualHotspotSecurity,
            val stillNeeded: () -> Boolean,
            val logger: (String) -> Unit,
        )

        /**
         * Schedules hotspot start attempts after boot on the main looper,
         * retrying with the delays in [BOOT_STEPS] and then [WATCHDOG_MS].
         */
        fun applyOnBoot(
            context: Context,
            ssid: String,
            passphrase: String,
            band: ManualHotspotBand,
            security: ManualHotspotSecurity,
            stillNeeded: () -> Boolean = { true },
            logger: (String) -> Unit,
        ) {
            val appContext = context.applicationContext
            // The handler is created once, on the main looper, and reused by later calls.
            val handler = bootHandler ?: Handler(Looper.getMainLooper()).also { bootHandler = it }
            handler.removeCallbacks(BOOT_RUN)
            // Replacing the job makes the stillNeeded lambda of a worker that is still running
            // return false, which cancels that worker at its next check.
            bootJob = BootJob(appContext, ssid, passphrase, band, security, stillNeeded, logger)
            bootStep = 0
            handler.postDelayed(BOOT_RUN, BOOT_STEPS[0])
        }

        /** Stops new scheduled attempts. A caller that can block must pass awaitRadioOperations=true off the main thread. */
        fun cancelBootStart(awaitRadioOperations: Boolean = false) {
            // Clearing the job also stops a running worker from scheduling another run.
            bootJob = null
            bootHandler?.removeCallbacks(BOOT_RUN)
            if (awaitRadioOperations) {
                // Taking the lock waits for any hotspot operation in progress to finish.
                synchronized(HOTSPOT_LOCK) {}
            }
        }

        private fun runBootStep() {
            val job = bootJob ?: return
            // Only the main looper runs this check, so two posts cannot both pass it. A run that
            // arrives while a worker is still active is dropped; that worker posts the run again
            // when the job has been replaced meanwhile.
            if (bootBusy) return
            bootBusy = true
            // Runs on its own thread because ensureStarted blocks, polling and sleeping for
            // seconds.
            Thread {
                val success = try {
                    val uptime = SystemClock.elapsedRealtime()
                    // A job that was replaced or is no longer needed counts as success, so it gets
                    // no retry of its own.
                    if (bootJob == job && job.stillNeeded()) {
                        when {
                            // Being outside the window counts as success, which ends the retries.
                            uptime > BOOT_WINDOW_MS -> { postLog(job, "开机自启热点：已超出开机窗口，停止重试"); true }
                            CarHotspotStatus.isEnabled(job.context) == true -> {
                                postLog(job, "开机自启热点：真实状态已是开启，停止重试"); true
                            }
                            else -> {
                                // The lambda cancels this attempt once the job is replaced,
                                // cleared, or no longer needed.
                                val result = CarHotspotController(job.context).ensureStarted(
                                    job.ssid, job.passphrase, job.band, job.security,
                                ) { bootJob == job && job.stillNeeded() }
                                if (!result.applied) {
                                    postLog(job, "开机自启热点第 ${bootStep + 1} 次失败（uptime ${uptime / 1000}s）：${result.detail}")
                                    false
                                } else {
                                    postLog(job, "开机自动开启热点成功：${job.ssid} ${result.detail}")
                                    true
                                }
                            }
                        }
                    } else true
                } catch (error: Throwable) { postLog(job, "开机自启热点异常：$error"); false }
                bootBusy = false
                // A failed job tries again; a job replaced meanwhile gets the run it lost.
                val next = bootJob
                // Reschedules when this job failed, or when a newer job replaced it while this
                // worker ran.
                if (next != null && (!success || next != job) && bootHandler != null) {
                    val delay = if (bootStep < BOOT_STEPS.size) BOOT_STEPS[bootStep] else WATCHDOG_MS
                    bootStep++
                    // A replaced job may still have its first run pending; it is not run twice.
                    bootHandler?.removeCallbacks(BOOT_RUN)
                    bootHandler?.postDelayed(BOOT_RUN, delay)
                }
            }.start()
        }

        private fun postLog(job: BootJob, text: String) {
            // The logger runs on the main looper when the handler exists, and otherwise on the
            // calling thread.
            bootHandler?.post { job.logger(text) } ?: job.logger(text)
        }
    }
}
