/*
 * Base64 helpers that pick the platform decoder below API 26 and the MIME-tolerant java.util
 * decoder from API 26 on; encoding always yields one unwrapped line.
 */
package com.cynedex.carplay.transport

import android.os.Build
import android.util.Base64

object Base64Compat {
    fun decode(value: String): ByteArray = if (Build.VERSION.SDK_INT < 26) Base64.decode(value, Base64.DEFAULT) else java.util.Base64.getMimeDecoder().decode(value)
    fun decode(value: ByteArray): ByteArray = if (Build.VERSION.SDK_INT < 26) Base64.decode(value, Base64.DEFAULT) else java.util.Base64.getMimeDecoder().decode(value)
    fun encode(value: ByteArray): String = if (Build.VERSION.SDK_INT < 26) Base64.encodeToString(value, Base64.NO_WRAP) else java.util.Base64.getEncoder().encodeToString(value)
    /**
     * Splits the encoded text into 64-character lines joined by newline, with no trailing newline.
     */
    fun encodePem(value: ByteArray): String = encode(value).chunked(64).joinToString("\n")
}
