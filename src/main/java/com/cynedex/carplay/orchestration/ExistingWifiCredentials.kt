/*
 * Checks the name and passphrase of an existing Wi-Fi network and returns the first error message,
 * or null when both pass; the name is checked first.
 */
package com.cynedex.carplay.orchestration

internal object ExistingWifiCredentials {
    fun error(ssid: String, passphrase: String): String? =
        ssidError(ssid) ?: passphraseError(passphrase)

    fun ssidError(ssid: String): String? = when {
        ssid.isBlank() -> "请输入局域网 Wi-Fi 名称"
        // The limit is in UTF-8 bytes, so 11 three-byte characters (33 bytes) fail.
        ssid.encodeToByteArray().size > 32 -> "Wi-Fi 名称不能超过 32 字节"
        ssid.any { it.code == 0 } -> "Wi-Fi 名称包含无效字符"
        else -> null
    }

    fun passphraseError(passphrase: String): String? = when {
        passphrase.any { it.code == 0 } -> "Wi-Fi 密码包含无效字符"
        // An empty passphrase passes as an open network; any other passphrase is counted in
        // characters.
        passphrase.isNotEmpty() && passphrase.length !in 8..63 -> "WPA2 密码需为 8 到 63 个字符；开放网络可留空"
        else -> null
    }
}
