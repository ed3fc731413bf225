package com.cynedex.carplay.iap2.wire

/** One iAP2 control-session message: its message id and its parameter body. */
class Iap2Frame(
    val id: Int,
    val payload: ByteArray,
) {
    constructor(id: Int, parameters: Iap2ParameterList) : this(id, parameters.toByteArray())
}
