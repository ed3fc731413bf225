/*
 * Checks a hotspot name and password and returns the first error message, or null when both pass.
 * It also picks a security mode from the password.
 */
package com.cynedex.carplay.orchestration

internal object ManualHotspotValidation {
    fun validate(ssid: String, passphrase: String): String? =
        ssidError(ssid) ?: passphraseError(passphrase)

    fun ssidError(ssid: String): String? = when {
        ssid.isBlank() -> "请输入热点名称"
        ssid.encodeToByteArray().size > 32 -> "热点名称不能超过 32 字节"
        ssid.any { it.code == 0 } -> "热点名称包含无效字符"
        else -> null
    }

    fun passphraseError(passphrase: String): String? = when {
        // An empty password is rejected here, unlike for an existing network.
        passphrase.isEmpty() -> "请输入热点密码"
        // Length is counted in characters, so a 7-character password fails and one of 8 passes.
        passphrase.length !in 8..63 -> "热点密码需为 8 到 63 个字符"
        passphrase.any { it.code == 0 } -> "热点密码包含无效字符"
        else -> null
    }

    /**
     * An empty password gives OPEN and any other gives WPA2; the WPA3 modes are never chosen here.
     */
    fun securityFor(passphrase: String): ManualHotspotSecurity = when {
        passphrase.isEmpty() -> ManualHotspotSecurity.OPEN
        else -> ManualHotspotSecurity.WPA2
    }
}
