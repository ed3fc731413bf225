package com.cynedex.carplay.iap2.wire

/** One control-message parameter; a group's payload holds nested parameters in the same format. */
class Iap2Parameter(
    val id: Int,
    val payload: ByteArray,
)
