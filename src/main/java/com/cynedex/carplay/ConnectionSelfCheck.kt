/*
 * Runs a fixed series of read-only checks on permissions, Bluetooth, microphone, hotspot
 * capability, the chosen wireless mode and the background session, and returns one `Result` per
 * finding in check order. `run` reads stored settings from `AirPlayPersistence` and
 * `DiPlayPreferences` and compares them with what the system reports. `compare` turns an
 * actual/expected pair into an entry. `hfpClientConnected` blocks the caller for up to 1.8 seconds
 * while it waits for a Bluetooth profile callback. The only shared state read is
 * `CarPlayBackgroundSession.active`, which changes how some failures are graded.
 */
package com.cynedex.carplay

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build

import com.cynedex.carplay.network.CarHotspotController
import com.cynedex.carplay.network.CarHotspotStatus
import com.cynedex.carplay.network.HotspotCapability
import com.cynedex.carplay.network.SystemWirelessConfig
import com.cynedex.carplay.orchestration.ExistingWifiCredentials
import com.cynedex.carplay.orchestration.ManualHotspotBand
import com.cynedex.carplay.orchestration.ManualHotspotSecurity
import com.cynedex.carplay.orchestration.ManualHotspotValidation
import com.cynedex.carplay.orchestration.WirelessHotspotMode

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Read-only prerequisite checks, reported as a list of results. */
object ConnectionSelfCheck {

    /**
     * ISSUE marks a detected problem. MANUAL marks a state the code could not read, or a setting
     * left on automatic, which the user must check by hand.
     */
    enum class Level { OK, ISSUE, MANUAL }

    data class Result(
        val title: String,
        val level: Level,
        val detail: String,
    )

    /**
     * Each check appends its entries with add or compare, so the list length depends on the SDK
     * level, granted permissions and the stored hotspot mode. The Bluetooth calls below run only
     * after the BLUETOOTH_CONNECT check.
     */
    @SuppressLint("MissingPermission")
    fun run(context: Context): List<Result> = buildList {
        /**
         * This check adds an entry only on API level 37 or later, and only when wireless use is
         * enabled. Otherwise the report has no local-network line at all.
         */
        if (Build.VERSION.SDK_INT >= 37 && AirPlayPersistence.loadWirelessEnabled(context)) {
            val granted = context.checkSelfPermission(
                "android.permission.ACCESS_LOCAL_NETWORK",
            ) == PackageManager.PERMISSION_GRANTED
            add(Result(
                title = "本地网络权限",
                level = if (granted) Level.OK else Level.ISSUE,
                detail = if (granted) "已允许局域网发现和设备连接。" else "",
            ))
        }

        /**
         * Below Android 12 (S), BLUETOOTH_CONNECT is not a runtime permission, so the code treats
         * it as granted.
         */
        val bluetoothConnect = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        /**
         * A missing permission gives this ISSUE entry. If an adapter exists, the when below adds a
         * MANUAL entry as well.
         */
        if (!bluetoothConnect) add(Result("", Level.ISSUE, ""))
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        when {
            adapter == null -> add(Result("", Level.ISSUE, ""))
            !bluetoothConnect -> add(Result("", Level.MANUAL,
                "⚠ 需手动查看：授予附近设备权限后，检查车机蓝牙与 iPhone 的电话连接。"))
            else -> {
                // A read of isEnabled that throws becomes null, and the outer elvis turns that
                // into a MANUAL entry. The inner branches always yield non-null values, so they
                // never trigger that fallback.
                runCatching { adapter.isEnabled }.getOrNull()?.let { bluetoothOn ->
                    if (bluetoothOn) {
                        add(Result("", Level.OK, "车机蓝牙已开启。"))
                        // A null or blank stored phone address falls through to the MANUAL entry
                        // asking the user to select a phone.
                        DiPlayPreferences.phoneAddress(context)?.takeIf { it.isNotBlank() }?.let { address ->
                            val paired = runCatching {
                                // Addresses are compared ignoring case. If bondedDevices throws,
                                // paired is null and the result is the MANUAL entry.
                                adapter.bondedDevices.any { it.address.equals(address, ignoreCase = true) }
                            }.getOrNull()
                            when (paired) {
                                true -> add(Result("", Level.OK, "所选 iPhone 已在系统配对列表中。"))
                                false -> add(Result("", Level.ISSUE,
                                    "所选 iPhone 不在车机配对列表中。请重新配对并在首页选择。"))
                                null -> add(Result("", Level.MANUAL,
                                    "⚠ 需手动查看：车机 设置 → 蓝牙 → 已配对设备，确认所选 iPhone 仍在列表中。"))
                            }
                            // The phone-channel check runs only when pairing is confirmed. A
                            // disconnected channel counts as an ISSUE only while a background
                            // session is active, and otherwise as MANUAL. A null from
                            // hfpClientConnected gives the MANUAL entry after the elvis.
                            if (paired == true) {
                                hfpClientConnected(context, adapter, address)?.let { connected ->
                                    add(if (connected) Result("蓝牙电话通道", Level.OK, "")
                                    else Result("蓝牙电话通道",
                                        if (CarPlayBackgroundSession.active) Level.ISSUE else Level.MANUAL,
                                        if (CarPlayBackgroundSession.active) ""
                                        else "⚠ 当前电话通道未连接。请先连接 iPhone，再到车机 设置 → 蓝牙查看电话选项。"))
                                } ?: add(Result("蓝牙电话通道", Level.MANUAL, ""))
                            }
                        } ?: add(Result("", Level.MANUAL,
                            "⚠ 尚未在本应用选择 iPhone。请先到首页选择，并在车机蓝牙设置确认已配对。"))
                    } else add(Result("", Level.ISSUE, "蓝牙未开启。请到车机 设置 → 蓝牙开启。"))
                } ?: add(Result("", Level.MANUAL,
                    "⚠ 无法读取蓝牙开关状态。请到车机 设置 → 蓝牙手动确认。"))
            }
        }

        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) {
            add(Result("", Level.OK, "已允许，Siri 和通话可以使用应用麦克风。"))
        } else {
            add(Result("", Level.ISSUE, ""))
        }

        /**
         * Only ATTACH_ONLY and NEEDS_RUNTIME_PERMISSION are problems, and every other capability
         * level is reported OK. Missing permission names are cut to the text after the last dot,
         * so android.permission.NEARBY_WIFI_DEVICES is shown as NEARBY_WIFI_DEVICES.
         */
        val capability = HotspotCapability.diagnose(context)
        val debugSignature = capability.level == HotspotCapability.Level.ATTACH_ONLY
        val needsRuntimePermission =
            capability.level == HotspotCapability.Level.NEEDS_RUNTIME_PERMISSION
        add(Result(
            title = "",
            level = if (!debugSignature && !needsRuntimePermission) Level.OK else Level.ISSUE,
            detail = when {
                needsRuntimePermission -> "" +
                    "${capability.missingRuntime.joinToString { it.substringAfterLast('.') }} 权限。" +
                    "请到设置页「无线连接方式 → 本机热点」点「申请无线权限」。"
                debugSignature -> "⚠ 需手动查看：本应用在这台车机上拿不到系统级权限（平台签名" +
                    (if (capability.platformSignatureMatched) "" else "") + "），无法自己开热点。" +
                    "请在车机系统设置里手动开启热点，再回到本页填写相同的名称和密码；或改用「同一局域网」连接方式。"
                else -> "可以自行开启并配置车机热点。"
            },
        ))

        /**
         * Each wireless mode adds its own group of entries between the capability line and the
         * final session line.
         */
        when (AirPlayPersistence.loadWirelessHotspotMode(context)) {
            WirelessHotspotMode.MANUAL -> {
                // isEnabled is three-valued, and null means the switch state could not be read.
                val enabled = CarHotspotStatus.isEnabled(context)
                add(when (enabled) {
                    true -> Result("", Level.OK,
                        "系统报告热点已开启。")
                    false -> Result("", Level.MANUAL, "")
                    null -> Result("", Level.MANUAL,
                        "⚠ 无法读取开关状态。请到车机 设置 → WLAN/个人热点确认已开启。")
                })
                // An entry is added only when the tethered interface can be read. A throw or null
                // adds nothing.
                runCatching { CarHotspotStatus.tetheredWifi(context) }.getOrNull()?.let { wifi ->
                    add(Result("", Level.OK,
                        "系统报告正在共享 ${wifi.interfaceName}" +
                            ""))
                }
                val ssid = AirPlayPersistence.loadManualHotspotSsid(context)
                val passphrase = AirPlayPersistence.loadManualHotspotPassphrase(context)
                val security = AirPlayPersistence.loadManualHotspotSecurity(context)
                val band = AirPlayPersistence.loadManualHotspotBand(context)
                val channel = AirPlayPersistence.loadManualHotspotChannel(context)

                // A stored configuration that fails validation adds an ISSUE, but the comparisons
                // below still run.
                ManualHotspotValidation.validate(ssid, passphrase)?.let {
                    add(Result("应用热点配置", Level.ISSUE, it))
                }
                // The system access-point config comes first. Only SSID and band fall back to the
                // controller's current values. A blank SSID or one starting with "<" counts as
                // unreadable, so compare reports MANUAL instead of a mismatch.
                val system = SystemWirelessConfig.readAccessPoint(context)
                val current = CarHotspotController(context)
                compare(this, "", (system?.ssid ?: runCatching { current.currentSsid() }.getOrNull())
                    ?.takeIf { it.isNotBlank() && !it.startsWith("<") }, ssid,
                    "车机 设置 → WLAN/个人热点 → 热点名称")
                // A masked ("***") or hidden passphrase cannot be compared.
                compare(this, "", system?.passphrase
                    ?.takeIf { it.isNotBlank() && !it.all { ch -> ch == '*' } && it != "<hidden>" },
                    passphrase, "车机 设置 → WLAN/个人热点 → 热点密码", secret = true)
                // Security has no fallback source, so a missing system config always yields MANUAL
                // here.
                compare(this, "", system?.security, security,
                    "车机 设置 → WLAN/个人热点 → 安全类型")
                // An AUTO band has no fixed value to match against a concrete system band, so it
                // is reported MANUAL without comparing.
                if (band == ManualHotspotBand.AUTO) {
                    add(Result("", Level.MANUAL, "⚠ 应用选择自动频段；请到车机 设置 → WLAN/个人热点检查实际频段是否适合 iPhone。"))
                } else {
                    compare(this, "", system?.band ?: runCatching { current.currentBand() }.getOrNull(), band,
                        "车机 设置 → WLAN/个人热点 → 频段")
                }
                // A stored channel of 0 means automatic. A system channel of 0 or less counts as
                // unreadable. For example, stored 6 against system 6 gives OK, against 11 gives
                // ISSUE, and against 0 gives MANUAL.
                if (channel == 0) {
                    add(Result("", Level.MANUAL, "⚠ 应用选择自动信道；系统可能动态调整，请到车机 设置 → WLAN/个人热点查看实际信道。"))
                } else {
                    compare(this, "", system?.channel?.takeIf { it > 0 }, channel,
                        "车机 设置 → WLAN/个人热点 → 信道")
                }
            }
            // A null WifiManager counts as Wi-Fi off and is graded MANUAL, not ISSUE.
            WirelessHotspotMode.WIFI_P2P -> {
                val manager = context.getSystemService(WifiManager::class.java)
                add(Result("Wi-Fi Direct",
                    if (manager?.isWifiEnabled == true) Level.OK else Level.MANUAL,
                    if (manager?.isWifiEnabled == true) "" else ""))
                // NEARBY_WIFI_DEVICES replaces fine location for Wi-Fi device discovery from
                // Android 13 (TIRAMISU).
                val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
                add(Result("无线连接权限",
                    if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                        Level.OK else Level.ISSUE,
                    if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                        "所需无线权限已允许。" else ""))
                add(Result("本机热点参数", Level.MANUAL,
                    "⚠ 当前使用 Wi-Fi Direct，本机热点参数不参与连接；连接后请在 iPhone 上确认 CarPlay 已建立。"))
            }
            WirelessHotspotMode.EXISTING_WIFI -> {
                val ssid = AirPlayPersistence.loadExistingWifiSsid(context)
                val password = AirPlayPersistence.loadExistingWifiPassphrase(context)
                // error returns a message for bad credentials or null when they pass, and that
                // drives both the level and the detail.
                val credentialError = ExistingWifiCredentials.error(ssid, password)
                add(Result("同一局域网配置",
                    if (credentialError == null) Level.OK else Level.ISSUE,
                    credentialError ?: ""))
                val wifi = context.getSystemService(WifiManager::class.java)
                // Unlike the Wi-Fi Direct branch, Wi-Fi being off or unavailable here is an ISSUE.
                add(Result("", if (wifi?.isWifiEnabled == true) Level.OK else Level.ISSUE,
                    if (wifi?.isWifiEnabled == true) "" else ""))
            }
        }

        /**
         * This entry is always appended last, whatever the mode.
         */
        add(Result("",
            if (CarPlayBackgroundSession.active) Level.OK else Level.MANUAL,
            if (CarPlayBackgroundSession.active) "当前会话已建立。"
            else "⚠ 当前没有已建立的会话。请连接 iPhone 后，在车机与手机上手动确认画面、音乐、导航和通话。"))
    }

    /**
     * Returns true or false only when the connected-device list was read. It returns null if the
     * proxy request is refused or throws, if the wait times out, if the service disconnects first,
     * or if reading the list throws.
     */
    private fun hfpClientConnected(context: Context, adapter: BluetoothAdapter, address: String): Boolean? {
        val latch = CountDownLatch(1)
        // The callback may arrive on another thread. The AtomicReference holds the answer, and the
        // latch signals when it is set.
        val result = AtomicReference<Boolean?>()
        @SuppressLint("MissingPermission")
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                try {
                    result.set(proxy.connectedDevices.any { it.address.equals(address, ignoreCase = true) })
                } catch (_: Throwable) {
                    result.set(null)
                } finally {
                    // The proxy is closed in finally so it is released even when reading fails.
                    // countDown comes last, so the waiting caller sees the stored result.
                    runCatching { adapter.closeProfileProxy(profile, proxy) }
                    latch.countDown()
                }
            }

            // A disconnect releases the waiter with the result still null.
            override fun onServiceDisconnected(profile: Int) = latch.countDown()
        }
        @SuppressLint("MissingPermission")
        val requested = runCatching {
            adapter.getProfileProxy(context, listener, HEADSET_CLIENT_PROFILE)
        }.getOrDefault(false)
        // When no proxy was granted, no callback will come, so the method returns immediately
        // instead of waiting the full timeout.
        if (!requested) return null
        // The await result is ignored. After a timeout, result.get() stays null unless the
        // callback has set it in the meantime.
        latch.await(1_800, TimeUnit.MILLISECONDS)
        return result.get()
    }

    /**
     * Appends exactly one entry. A null actual gives MANUAL with the settings path, equal values
     * give OK, and anything else gives ISSUE. For example, actual 36 and expected 149 produce an
     * ISSUE that names the path. With secret set, the expected value is left out of the detail.
     */
    private fun <T> compare(
        target: MutableList<Result>,
        title: String,
        actual: T?,
        expected: T,
        path: String,
        secret: Boolean = false,
    ) {
        target += when {
            actual == null -> Result(title, Level.MANUAL,
                "⚠ 系统未开放此参数。需手动查看：$path，与应用中的设置核对。")
            actual == expected -> Result(title, Level.OK,
                if (secret) "与系统设置一致。" else "与系统设置一致：$expected")
            else -> Result(title, Level.ISSUE,
                if (secret) "与系统设置不一致。请到 $path 修改；密码不会显示在报告中。"
                else "与系统设置不一致。请到 $path" + "")
        }
    }

    // BluetoothProfile.HEADSET_CLIENT, not part of the public SDK
    private const val HEADSET_CLIENT_PROFILE = 16
}
