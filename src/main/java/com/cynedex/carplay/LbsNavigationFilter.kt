/*
 * Sorts vehicle property writes, by id, area and byte payload, into pass-through or
 * navigation-message kinds. classify looks only at the payload's shape. classifyWriter first
 * checks the caller: writes from the LBS uid go through classify, while the recorded owner
 * (matching uid and pid) can only produce the owner F3 kinds, and only for an all-zero 11-byte
 * frame. Any other case yields PASS.
 */
package com.cynedex.carplay

object LbsNavigationFilter {
    enum class Kind { PASS, NAV_F3, NAV_ROAD, NAV_LANE, NAV_CLEAR, NAV_SYNC, NAV_FIELD, OWNER_INVALID_F3, OWNER_CLEAR_F3 }

    const val PRIVATE_ECP = 0x2d70004e
    const val ALTERNATE_NAV_ECP = 0x287000b1
    const val SYNC_DISPLAY = 0x2e700159

    private val phoneFallback = byteArrayOf(0x03, 0x12, 0x00, 0x00, 0x10, 0x00, 0x08, 0x00, 0x00, 0x00, 0x08, 0x10, 0x20, 0x00, 0x50, 0x00, 0x00, 0x00, 0x00)
    private val oneByteFields = setOf(0x2e70013c, 0x2e70013e, 0x2e70013f, 0x2e700148, 0x2e70014c, 0x2e70014d, 0x2e70014e, 0x2e70014f, 0x2e700150, 0x2e700151, 0x2e70015a)
    private val fourByteFields = setOf(0x2e700142, 0x2e700143, 0x2e700145, 0x2e700146, 0x2e700147, 0x2e700149, 0x2e70014a, 0x2e70014b)

    fun classify(propertyId: Int, areaId: Int, value: Any?): Kind {
        // Only byte payloads in area 0 are considered.
        if (areaId != 0 || value !is ByteArray) return Kind.PASS
        return when {
            // Order matters here: field ids are matched before the two ECP ids, and the fixed
            // fallback payload is excluded before any frame parsing.
            propertyId == SYNC_DISPLAY && value.size == 1 -> Kind.NAV_SYNC
            propertyId in oneByteFields && value.size == 1 -> Kind.NAV_FIELD
            propertyId in fourByteFields && value.size == 4 -> Kind.NAV_FIELD
            propertyId == 0x2e700144 && (value.size == 1 || value.size == 4) -> Kind.NAV_FIELD
            propertyId != PRIVATE_ECP && propertyId != ALTERNATE_NAV_ECP -> Kind.PASS
            value.contentEquals(phoneFallback) -> Kind.PASS
            propertyId == ALTERNATE_NAV_ECP -> if (isNavigationF3(value)) Kind.NAV_F3 else Kind.PASS
            value.size == 4 && value.all { it == 0.toByte() } -> Kind.NAV_CLEAR
            // Framed payload: byte 0 is the type, and bytes 1–2 hold a little-endian length equal
            // to size minus 1; an 11-byte frame carries 0x0a, 0x00. Type 11 needs byte 3 to be 0
            // or 0x80, and type 251 must be exactly 11 bytes with byte 3 at most 8.
            value.size >= 5 && (value[1].toInt() and 0xff) or ((value[2].toInt() and 0xff) shl 8) == value.size - 1 -> when (value[0].toInt() and 0xff) {
                3 -> if (isNavigationF3(value)) Kind.NAV_F3 else Kind.PASS
                11 -> if (value[3] == 0.toByte() || value[3] == 0x80.toByte()) Kind.NAV_ROAD else Kind.PASS
                251 -> if (value.size == 11 && (value[3].toInt() and 0xff) <= 8) Kind.NAV_LANE else Kind.PASS
                else -> Kind.PASS
            }
            else -> Kind.PASS
        }
    }

    /** 只有“完整、长度正确、仍全为 0”的 F3 才能成为 owner 清除。 */
    fun classifyWriter(
        callerUid: Int,
        callerPid: Int,
        lbsUid: Int,
        ownerUid: Int,
        ownerPid: Int,
        propertyId: Int,
        areaId: Int,
        value: Any?,
        allowOwnerClear: Boolean = false,
    ): Kind {
        // Writes from the LBS uid get full classification whatever their pid.
        if (callerUid == lbsUid) return classify(propertyId, areaId, value)
        if (ownerPid <= 0 || callerUid != ownerUid || callerPid != ownerPid || propertyId != PRIVATE_ECP || areaId != 0 || value !is ByteArray) return Kind.PASS
        // The owner payload must be an 11-byte type-3 frame whose length field is 10.
        if (value.size != 11 || value[0] != 3.toByte() || value[1] != 10.toByte() || value[2] != 0.toByte()) return Kind.PASS
        return when {
            // allowOwnerClear chooses between clear and invalid for the same all-zero body; a body
            // with any non-zero byte passes.
            value.drop(3).all { it == 0.toByte() } && allowOwnerClear -> Kind.OWNER_CLEAR_F3
            value.drop(3).all { it == 0.toByte() } -> Kind.OWNER_INVALID_F3
            else -> Kind.PASS
        }
    }

    /**
     * An F3 frame is at least 11 bytes: a 3-byte header followed by whole 8-byte records, type 3
     * and a consistent length field. For example, 19 bytes is 3 + 2×8, with length 18.
     */
    private fun isNavigationF3(value: ByteArray): Boolean =
        value.size >= 11 && (value.size - 3) % 8 == 0 && value[0] == 3.toByte() &&
            ((value[1].toInt() and 0xff) or ((value[2].toInt() and 0xff) shl 8)) == value.size - 1
}
