package com.cynedex.carplay

/**
 * Masks what a session log line may carry that a screen or a shared report should not show:
 * Bluetooth and Wi-Fi addresses and credentials written as name=value. A blank line gives null.
 */
object DiagnosticRedactor {
    private val address = Regex("""\b(?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\b""")
    private val credential = Regex("""(?i)\b(passphrase|password|psk|token)(\s*[=:：]\s*)\S+""")

    fun redact(line: String): String? = line.takeIf { it.isNotBlank() }
        ?.replace(address) { it.value.take(8) + ":**:**:**" }
        ?.replace(credential, "$1$2***")
}
