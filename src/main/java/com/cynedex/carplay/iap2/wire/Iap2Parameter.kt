package com.cynedex.carplay.iap2.wire

/** One control-message parameter; a group's payload holds nested parameters in the same format. */
class Iap2Parameter(
    val id: Int,
    val payload: ByteArray,
) {
    /** The payload as a big-endian unsigned number. */
    fun number(): Long = payload.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xFF) }

    /** The payload as text (UTF-8 values end in a NUL); null when empty. */
    fun text(): String? = payload.toString(Charsets.UTF_8).trimEnd('\u0000').takeIf { it.isNotEmpty() }
}
