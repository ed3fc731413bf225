/*
 * Maps each WirelessHotspotMode to a short title and a setup guidance message for the user. The
 * WIFI_P2P message differs on devices below API level Q, where the network is created through an
 * older Wi-Fi Direct interface. The MANUAL and EXISTING_WIFI texts state their 5 GHz-only rules.
 */
package com.cynedex.carplay

import android.os.Build
import com.cynedex.carplay.orchestration.WirelessHotspotMode

object WirelessHotspotModeGuide {
    fun title(mode: WirelessHotspotMode): String = when (mode) {
        WirelessHotspotMode.WIFI_P2P -> "Wi-Fi Direct"
        WirelessHotspotMode.MANUAL -> "本机热点"
        WirelessHotspotMode.EXISTING_WIFI -> "同一局域网"
    }

    fun message(mode: WirelessHotspotMode): String = when (mode) {
        // Q is Android 10. Older head units get the legacy-interface text, which suggests the
        // hotspot mode as a fallback.
        WirelessHotspotMode.WIFI_P2P -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "应用创建 Wi-Fi Direct 网络，iPhone 会尝试自动加入。连接前请关闭车机热点，并保持两端 Wi-Fi 和蓝牙开启。"
        } else {
            "应用通过车机的旧版 Wi-Fi Direct 接口创建网络，iPhone 会尝试自动加入。需要时会先关闭本机热点，再开启 Wi-Fi；Android 9 车机若不支持该接口，请改用本机热点。"
        }
        WirelessHotspotMode.MANUAL -> "使用车机 5 GHz 热点连接。请确认热点名称和密码；启动失败时只会重试 5 GHz，不会回退到 2.4 GHz。无重配权限时请在车机系统设置开启 5 GHz 热点。"
        WirelessHotspotMode.EXISTING_WIFI -> "车机与 iPhone 先加入同一个 5 GHz Wi-Fi。保存该网络名称和密码；开放网络密码留空。蓝牙仍用于启动连接，路由器需要允许设备互访。2.4 GHz 或频率无法确认时拒绝连接。"
    }
}
