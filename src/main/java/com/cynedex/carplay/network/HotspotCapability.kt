/*
 * Works out, on each call, how much control this app has over the Wi-Fi hotspot and returns it as
 * a Report. diagnose gathers the process uid, a signature match against the "android" package,
 * system-app placement and which runtime and signature-level permissions are denied. It then maps
 * those facts to one Level and builds summary and advice text for that level; nothing is cached.
 */
package com.cynedex.carplay.network

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/**
 * 读取系统授予当前身份的真实热点能力，不弱化或篡改 uid、PackageManager。
 * 这里只描述 Android 自身授予当前身份的权限和能力。
 */
object HotspotCapability {
    /**
     * diagnose picks these in priority order: a missing runtime permission wins, then identity
     * decides among the rest.
     */
    enum class Level {
        /** system uid 或平台签名：本应用可自己开启并配置热点 */
        FULL,

        /** 可启动车机系统已保存的热点 */
        SAVED_HOTSPOT,

        /** 仍缺少 NEARBY/FINE/COARSE 或 LOCAL_NETWORK 运行时权限 */
        NEEDS_RUNTIME_PERMISSION,

        /** 未获系统级热点权限；不能由 Carplay 自动创建或修改热点 */
        ATTACH_ONLY
    }

    data class Report(
        val level: Level,
        val isSystemUid: Boolean,
        val platformSignatureMatched: Boolean,
        val isSystemApp: Boolean,
        val missingRuntime: List<String>,
        val missingSignature: List<String>,
        val summary: String,
        val advice: String
    ) {
        /**
         * NEEDS_RUNTIME_PERMISSION gives false even for a privileged identity, since runtime
         * permissions are checked before identity.
         */
        val canStart: Boolean get() =
            level == Level.FULL || level == Level.SAVED_HOTSPOT
    }

    /** 按系统版本列出热点所需的运行时权限。 */
    fun requiredRuntimePermissions(): List<String> = when {
        // Branches are tested top down: API 37 and later needs four permissions, 33 to 36 needs
        // three, and older releases need only the two location ones.
        Build.VERSION.SDK_INT >= 37 -> listOf(
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            "android.permission.ACCESS_LOCAL_NETWORK"
        )
        Build.VERSION.SDK_INT >= 33 -> listOf(
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        else -> listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    // 每次实时查询身份与权限状态。
    fun diagnose(context: Context): Report {
        val app = context.applicationContext
        val uid = Process.myUid()
        val isSystemUid = uid == Process.SYSTEM_UID
        val hasSig = hasPlatformSignature(app)
        val isSystemApp = isSystemApp(app)

        val missingRuntime = requiredRuntimePermissions()
            .filter { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // These are only reported in the summary and never affect the chosen level.
        val missingSignature = SIGNATURE_PERMISSIONS
            .filter { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        // system uid 或平台签名视为可信安装；运行时权限缺失优先提示。
        val privilegedIdentity = isSystemUid || hasSig
        // Example: a non-system uid without the platform signature, all runtime permissions
        // granted and SavedHotspotStarter.permitted false gives ATTACH_ONLY. isSystemApp is never
        // consulted in this choice.
        val level = when {
            missingRuntime.isNotEmpty() -> Level.NEEDS_RUNTIME_PERMISSION
            !privilegedIdentity && SavedHotspotStarter.permitted(app) -> Level.SAVED_HOTSPOT
            !privilegedIdentity -> Level.ATTACH_ONLY
            else -> Level.FULL
        }

        // Produces one line such as "... 缺运行时权限=NEARBY_WIFI_DEVICES/ACCESS_FINE_LOCATION ... ->
        // NEEDS_RUNTIME_PERMISSION", with "无" for an empty list.
        val summary = buildString {
            append("热点权限诊断：uid=").append(uid)
                .append(if (isSystemUid) "(system)" else "(非system)")
            append(" 平台签名=").append(if (hasSig) "匹配" else "不匹配")
            append(" 系统应用=").append(if (isSystemApp) "是" else "否")
            append(" 可信安装=").append(if (privilegedIdentity) "是" else "否")
            append(" 缺运行时权限=").append(shortNames(missingRuntime))
            append(" 缺签名级权限=").append(shortNames(missingSignature))
            append(" -> ").append(level.name)
        }
        val advice = when (level) {
            Level.FULL ->
                "本应用可以自己开启并配置车机热点。"
            Level.SAVED_HOTSPOT ->
                "可自动开启车机系统已保存的热点；请先在系统热点设置中设好名称、密码和频段。"
            Level.NEEDS_RUNTIME_PERMISSION ->
                "还差 ${shortNames(missingRuntime)} 权限，点下面的按钮申请后即可自行开启热点。"
            Level.ATTACH_ONLY ->
                "这台车机未授予系统级热点权限。Android 8–10 可尝试授予“修改系统设置”权限后自动开启系统已保存的热点；" +
                    "其他情况请在系统设置中手动开启，或改用「同一局域网」连接方式。"
        }
        return Report(
            level,
            isSystemUid,
            hasSig,
            isSystemApp,
            missingRuntime,
            missingSignature,
            summary,
            advice
        )
    }

    /**
     * Any result other than SIGNATURE_MATCH, and any thrown error, counts as no platform
     * signature.
     */
    private fun hasPlatformSignature(context: Context): Boolean = try {
        @Suppress("DEPRECATION")
        context.packageManager.checkSignatures(
            "android",
            context.packageName
        ) == PackageManager.SIGNATURE_MATCH
    } catch (_: Throwable) {
        false
    }

    /**
     * True when FLAG_SYSTEM is set or the APK sits under /system/, /product/ or /vendor/. A null
     * sourceDir matches no prefix, and a lookup failure gives false.
     */
    private fun isSystemApp(context: Context): Boolean {
        return try {
            val info = context.packageManager.getApplicationInfo(context.packageName, 0)
            ((info.flags and ApplicationInfo.FLAG_SYSTEM) != 0) ||
                (info.sourceDir ?: "").run {
                    startsWith("/system/") || startsWith("/product/") ||
                        startsWith("/vendor/")
                }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Example: "android.permission.ACCESS_FINE_LOCATION" becomes "ACCESS_FINE_LOCATION"; several
     * names are joined with "/", and an empty list gives "无".
     */
    private fun shortNames(list: List<String>): String =
        if (list.isEmpty()) "无" else list.joinToString("/") { it.substringAfterLast('.') }

    val SIGNATURE_PERMISSIONS = listOf(
        "android.permission.OVERRIDE_WIFI_CONFIG",
        "android.permission.TETHER_PRIVILEGED",
        "android.permission.WRITE_SECURE_SETTINGS",
        "android.permission.CHANGE_NETWORK_STATE",
        "android.permission.CONNECTIVITY_INTERNAL"
    )
}
