/*
 * Reads an interface's current Wi-Fi frequency in MHz by sending generic netlink requests to the
 * kernel through NetlinkSocket methods found by reflection. read resolves the interface index and
 * opens a NETLINK_GENERIC socket. It asks the controller family for the nl80211 family id, then
 * requests that interface's attributes and returns the frequency attribute. request builds a
 * single-attribute message, sends it, reads one reply and parses its attributes into an
 * id-to-payload map. Missing, mismatched or malformed replies give null, while exceptions from the
 * reflected socket calls reach the caller.
 */
package com.cynedex.carplay

import android.system.Os
import java.io.FileDescriptor
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class P2pInterfaceFrequency(loader: ClassLoader) {
    /**
     * Every lookup happens in the constructor, so a missing class or method makes construction
     * throw.
     */
    private val socket = loader.loadClass("android.net.netlink.NetlinkSocket")
    private val open = socket.getMethod("forProto", Int::class.javaPrimitiveType)
    private val connect = socket.getMethod("connectToKernel", FileDescriptor::class.java)
    private val send = socket.getMethod(
        "sendMessage",
        FileDescriptor::class.java,
        ByteArray::class.java,
        Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
    )
    private val receive = socket.getMethod(
        "recvMessage",
        FileDescriptor::class.java,
        Int::class.javaPrimitiveType,
        Long::class.javaPrimitiveType,
    )

    fun read(interfaceName: String): Int? {
        // Returns null for an unknown interface or a non-positive index.
        val ifindex = NetworkInterface.getByName(interfaceName)?.index ?: return null
        if (ifindex <= 0) return null
        // From here on the descriptor is closed in finally, whatever happens.
        val fd = open.invoke(null, NETLINK_GENERIC) as FileDescriptor
        return try {
            connect.invoke(null, fd)
            // Sequence 1 here and 2 below; request rejects replies that do not echo the number.
            // The family name is sent null-terminated.
            val family = request(
                fd,
                GENL_ID_CTRL,
                CTRL_CMD_GETFAMILY,
                1,
                CTRL_ATTR_FAMILY_NAME,
                "nl80211\u0000".toByteArray(),
            )[CTRL_ATTR_FAMILY_ID]
                ?: return null
            if (family.size < 2) return null
            // The family id is a 16-bit native-order value, masked to stay unsigned.
            val type = family.wrapNative().short.toInt() and 0xffff
            if (type < GENL_ID_CTRL) return null
            val attributes = request(
                fd,
                type,
                NL80211_CMD_GET_INTERFACE,
                2,
                NL80211_ATTR_IFINDEX,
                ByteArray(Int.SIZE_BYTES).wrapNative().putInt(ifindex).array(),
            )
            val responseIndex = attributes[NL80211_ATTR_IFINDEX]?.readInt() ?: return null
            // The reply must describe the same interface that was asked about.
            if (responseIndex != ifindex) return null
            // A missing or zero frequency yields null.
            attributes[NL80211_ATTR_WIPHY_FREQ]?.readInt()?.takeIf { it > 0 }
        } finally {
            runCatching { Os.close(fd) }
        }
    }

    private fun request(
        fd: FileDescriptor,
        type: Int,
        command: Int,
        sequence: Int,
        attribute: Int,
        value: ByteArray,
    ): Map<Int, ByteArray> {
        // Rounds up to a multiple of 4, so 5 becomes 8 and 8 stays 8.
        fun align(size: Int): Int = (size + 3) and 3.inv()
        // Four header bytes plus payload. For the 8-byte "nl80211\0" this is 12, and the total
        // length is 16 + 4 + 12 = 32.
        val attributeLength = value.size + Short.SIZE_BYTES * 2
        // netlink header (16 bytes) + generic netlink header (4 bytes) + one attribute
        val length = 16 + Int.SIZE_BYTES + align(attributeLength)
        // The header is followed by command, version and reserved fields, then the attribute
        // length, id and value. Padding stays zero from the new array.
        val message = ByteArray(length).wrapNative()
            .putInt(length)
            .putShort(type.toShort())
            .putShort(1)
            .putInt(sequence)
            .putInt(0)
            .put(command.toByte())
            .put(1)
            .putShort(0)
            .putShort(attributeLength.toShort())
            .putShort(attribute.toShort())
            .put(value)
            .array()
        // A short or failed send is treated as no answer.
        if (send.invoke(null, fd, message, 0, message.size, TIMEOUT_MILLIS) != message.size) return emptyMap()
        // Reads a single reply of up to 8192 bytes within the timeout.
        val response = (receive.invoke(null, fd, 8192, TIMEOUT_MILLIS) as ByteBuffer)
            .order(ByteOrder.nativeOrder())
        if (response.remaining() < 16 + Int.SIZE_BYTES) return emptyMap()
        val responseStart = response.position()
        val responseLength = response.int
        val responseType = response.short.toInt() and 0xffff
        // Skips the flags field.
        response.short
        // The stated length must cover both headers and fit in the bytes actually received.
        if (response.int != sequence ||
            responseType != type ||
            responseLength !in 16 + Int.SIZE_BYTES..response.limit() - responseStart
        ) {
            return emptyMap()
        }
        // Skips to the attributes and limits reading to this message, so trailing data is ignored.
        response.position(responseStart + 16 + Int.SIZE_BYTES)
        response.limit(responseStart + responseLength)
        val result = mutableMapOf<Int, ByteArray>()
        while (response.remaining() >= Short.SIZE_BYTES * 2) {
            val start = response.position()
            val size = response.short.toInt() and 0xffff
            // Clears the top two bits, so flagged ids are keyed by their plain number.
            val id = response.short.toInt() and 0x3fff
            // One malformed attribute discards the whole reply.
            if (size < Short.SIZE_BYTES * 2 || align(size) > response.limit() - start) return emptyMap()
            // A repeated id keeps the last payload.
            result[id] = ByteArray(size - Short.SIZE_BYTES * 2).also(response::get)
            // Jumps to the aligned end, so an attribute of size 6 is followed by the next one at
            // start + 8.
            response.position(start + align(size))
        }
        return result
    }

    /**
     * Null when shorter than 4 bytes; any extra bytes are ignored.
     */
    private fun ByteArray.readInt(): Int? = takeIf { it.size >= Int.SIZE_BYTES }?.wrapNative()?.int

    private fun ByteArray.wrapNative(): ByteBuffer =
        ByteBuffer.wrap(this).order(ByteOrder.nativeOrder())

    private companion object {
        const val NETLINK_GENERIC = 16
        const val GENL_ID_CTRL = 16
        const val CTRL_CMD_GETFAMILY = 3
        const val CTRL_ATTR_FAMILY_ID = 1
        const val CTRL_ATTR_FAMILY_NAME = 2
        const val NL80211_CMD_GET_INTERFACE = 5
        const val NL80211_ATTR_IFINDEX = 3
        const val NL80211_ATTR_WIPHY_FREQ = 38
        const val TIMEOUT_MILLIS = 400L
    }
}
