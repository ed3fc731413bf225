package com.cynedex.carplay.iap2.wire

/**
 * Parameters in the iAP2 control-message format: each is a 2-byte big-endian length that counts
 * its 4-byte header, a 2-byte id, then the data.
 */
class Iap2ParameterList(private val parameters: List<Iap2Parameter>) {
    fun asList(): List<Iap2Parameter> = parameters

    fun toByteArray(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        for (parameter in parameters) {
            val length = parameter.payload.size + HEADER
            require(length <= 0xFFFF && parameter.id in 0..0xFFFF)
            out.write(length shr 8)
            out.write(length)
            out.write(parameter.id shr 8)
            out.write(parameter.id)
            out.write(parameter.payload)
        }
        return out.toByteArray()
    }

    companion object {
        private const val HEADER = 4

        /** Throws IllegalArgumentException when a length runs short of its header or past the end. */
        fun parse(bytes: ByteArray): Iap2ParameterList {
            val parameters = mutableListOf<Iap2Parameter>()
            var offset = 0
            while (offset < bytes.size) {
                require(bytes.size - offset >= HEADER) { "Truncated parameter header at $offset" }
                val length = u16(bytes, offset)
                require(length >= HEADER && offset + length <= bytes.size) { "Bad parameter length $length at $offset" }
                parameters += Iap2Parameter(u16(bytes, offset + 2), bytes.copyOfRange(offset + HEADER, offset + length))
                offset += length
            }
            return Iap2ParameterList(parameters)
        }

        private fun u16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }
}
