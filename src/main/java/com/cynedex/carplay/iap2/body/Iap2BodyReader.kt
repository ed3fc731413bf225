package com.cynedex.carplay.iap2.body

import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList

/** Reads the parameters of a message body, or of a group parameter nested in one. */
class Iap2BodyReader private constructor(private val body: ByteArray) {
    fun list(): List<Iap2Parameter> = Iap2ParameterList.parse(body).asList()

    companion object {
        fun of(frame: Iap2Frame) = Iap2BodyReader(frame.payload)

        fun of(group: Iap2Parameter) = Iap2BodyReader(group.payload)
    }
}
