/*
 * Reads and rewrites a protobuf-encoded list of audio sources, where each source is a
 * length-delimited field 20 whose nested fields hold the package name, icon path, name, source
 * types, priority, flags and an icon resource. Every reader goes through readFields, which walks
 * top-level fields and hands each length-delimited value and its byte range to a callback. The
 * editing methods copy the unmatched byte ranges verbatim and splice rebuilt entries between them.
 * fromPersistedJson instead rebuilds the whole message from a JSON array and calls append when a
 * CarPlay entry must be added.
 */
package com.cynedex.carplay

import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 读写原厂音源列表的 protobuf 持久化配置。
 *
 * 只按字段号定位并替换 CarPlay 应用条目的包名、名称、图标字段，其余字段按原始字节保留。
 */
internal object FlymeAudioSourceConfig {
    /**
     * Field numbers: 20 at top level; 1, 2, 3 and 7 inside each source entry.
     */
    private const val APP_SOURCE = 20
    private const val PACKAGE_NAME = 1
    private const val ICON_PATH = 2
    private const val APP_NAME = 3
    private const val ICON_RES = 7
    private const val DISPLAY_NAME = "CarPlay"

    /**
     * Duplicate package names collapse in the set. An entry without a non-blank field 1 aborts the
     * whole read.
     */
    fun packages(config: ByteArray): Set<String> = buildSet {
        readFields(config) { field, value, _, _ ->
            if (field == APP_SOURCE) {
                add(
                    readPackageName(value)?.takeIf { it.isNotBlank() }
                        ?: throw IllegalArgumentException("原厂音源缺少应用包名")
                )
            }
        }
    }

    /**
     * copiedFrom is the end of the last dropped entry, so the bytes between matches are written
     * unchanged. If nothing matches, the output equals the input.
     */
    fun remove(config: ByteArray, packageName: String): ByteArray {
        val output = ByteArrayOutputStream()
        var copiedFrom = 0
        readFields(config) { field, value, start, end ->
            if (field != APP_SOURCE || readPackageName(value) != packageName) return@readFields
            // start is the offset of the tag, so the tag and length prefix are dropped together
            // with the value.
            output.write(config, copiedFrom, start - copiedFrom)
            copiedFrom = end
        }
        output.write(config, copiedFrom, config.size - copiedFrom)
        return output.toByteArray()
    }

    fun name(config: ByteArray, packageName: String): String? =
        sourceText(config, packageName, APP_NAME)

    /**
     * Also false when no entry matches, because null never equals "CarPlay".
     */
    fun legacyName(config: ByteArray, packageName: String): Boolean =
        iconPath(config, packageName) == DISPLAY_NAME

    fun iconPath(config: ByteArray, packageName: String): String? =
        sourceText(config, packageName, ICON_PATH)

    /**
     * result is overwritten on each hit, so the last matching entry and its last matching field
     * win. Returns null when either is absent.
     */
    private fun sourceText(config: ByteArray, packageName: String, propertyField: Int): String? {
        var result: String? = null
        readFields(config) { field, value, _, _ ->
            if (field != APP_SOURCE || readPackageName(value) != packageName) return@readFields
            readFields(value) { valueField, source, _, _ ->
                if (valueField == propertyField) {
                    result = source.toString(Charsets.UTF_8)
                }
            }
        }
        return result
    }

    /**
     * Each matching entry is rebuilt: fields 2, 3 and 7 are stripped, the other nested bytes are
     * kept in order, and then the name and icon are appended. The rebuilt entry gets a fresh
     * length prefix, which may differ from the old one.
     */
    fun correctName(config: ByteArray, packageName: String, iconUri: String): ByteArray {
        val output = ByteArrayOutputStream()
        var copiedFrom = 0
        readFields(config) { field, value, start, end ->
            if (field != APP_SOURCE || readPackageName(value) != packageName) return@readFields
            output.write(config, copiedFrom, start - copiedFrom)
            val source = ByteArrayOutputStream()
            var valueCopiedFrom = 0
            readFields(value) { valueField, _, valueStart, valueEnd ->
                if (valueField != ICON_PATH && valueField != APP_NAME && valueField != ICON_RES) return@readFields
                source.write(value, valueCopiedFrom, valueStart - valueCopiedFrom)
                valueCopiedFrom = valueEnd
            }
            source.write(value, valueCopiedFrom, value.size - valueCopiedFrom)
            // Appended after the kept fields, so the field order inside the entry changes.
            // Protobuf parsing accepts fields in any order.
            source.bytes(APP_NAME, DISPLAY_NAME.toByteArray())
            source.bytes(ICON_PATH, iconUri.toByteArray())
            output.bytes(APP_SOURCE, source.toByteArray())
            copiedFrom = end
        }
        output.write(config, copiedFrom, config.size - copiedFrom)
        return output.toByteArray()
    }


    /**
     * Only length-delimited fields reach the callback. The last field 1 wins, and the result is
     * null if there is none.
     */
    private fun readPackageName(value: ByteArray): String? {
        var result: String? = null
        readFields(value) { field, raw, _, _ -> if (field == PACKAGE_NAME) result = raw.toString(Charsets.UTF_8) }
        return result
    }

    /**
     * changed is true when the CarPlay entry was dropped, corrected or appended.
     */
    data class PersistedUpdate(val bytes: ByteArray, val changed: Boolean)

    fun fromPersistedJson(
        json: String,
        packageName: String,
        iconUri: String,
        enabled: Boolean,
    ): PersistedUpdate {
        val array = JSONArray(json)
        val packages = mutableSetOf<String>()
        val output = ByteArrayOutputStream()
        var requiresCommit = false
        val allowed = setOf(
            "packageName",
            "iconPath",
            "appName",
            "sourceTypeList",
            "priorityLevel",
            "isRunning",
            "iconRes",
            "isSupportMultipleOpen",
        )

        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Any unknown key aborts the rebuild, so no JSON property is silently lost.
            if (item.keys().asSequence().any { it !in allowed }) {
                throw IllegalStateException("原厂音源配置包含未识别字段")
            }
            val itemPackage = item.getString("packageName")
            if (itemPackage.isBlank() || !packages.add(itemPackage)) {
                throw IllegalStateException("原厂音源包名缺失或重复")
            }

            val isCarPlay = itemPackage == packageName
            // Disabling omits the CarPlay entry from the output and flags the result as changed.
            if (isCarPlay && !enabled) {
                requiresCommit = true
                continue
            }
            val hasIconResource = item.has("iconRes") && !item.isNull("iconRes")
            // Field 7 is never written here, so another source's icon resource could not be
            // carried over.
            if (!isCarPlay && hasIconResource) {
                throw IllegalStateException("其他音源包含位图，无法保留其原始图标")
            }

            // Null values become empty strings, which are still written as zero-length fields.
            val sourceIcon = if (item.isNull("iconPath")) "" else item.getString("iconPath")
            val sourceName = if (item.isNull("appName")) "" else item.getString("appName")
            // The CarPlay entry needs a commit if its icon resource is dropped, its icon differs
            // from iconUri, or its name is blank and will be replaced by "CarPlay".
            if (isCarPlay && (
                    hasIconResource ||
                        sourceIcon != iconUri ||
                        sourceName.isBlank()
                    )
            ) {
                requiresCommit = true
            }

            val source = ByteArrayOutputStream()
            source.bytes(PACKAGE_NAME, itemPackage.toByteArray())
            source.bytes(ICON_PATH, if (isCarPlay) iconUri.toByteArray() else sourceIcon.toByteArray())
            source.bytes(APP_NAME, (if (isCarPlay) sourceName.ifBlank { DISPLAY_NAME } else sourceName).toByteArray())
            val types = item.optJSONArray("sourceTypeList") ?: JSONArray()
            for (typeIndex in 0 until types.length()) {
                val type = types.getLong(typeIndex)
                // varint encodes only non-negative Ints, so values outside 0..Int.MAX_VALUE are
                // rejected.
                if (type !in 0..Int.MAX_VALUE) throw IllegalStateException("原厂音源类型超出范围")
                // 32 is the tag (4 shl 3) or 0, meaning field 4 as a varint. Each type is written
                // as its own unpacked element.
                source.varint(32)
                source.varint(type.toInt())
            }
            // Tags 40, 48 and 64 are fields 5, 6 and 8 as varints. getInt throws if priorityLevel
            // is missing.
            source.varint(40)
            source.varint(item.getInt("priorityLevel"))
            source.varint(48)
            source.varint(if (item.optBoolean("isRunning")) 1 else 0)
            source.varint(64)
            source.varint(if (item.optBoolean("isSupportMultipleOpen")) 1 else 0)
            output.bytes(APP_SOURCE, source.toByteArray())
        }

        // 至少需要一个 CarPlay 以外的原厂音源
        if (packages.none { it != packageName }) throw IllegalStateException("原厂音源配置未就绪")
        /**
         * An enabled CarPlay source that is absent from the JSON is added at the end.
         */
        val appendCarPlay = enabled && packageName !in packages
        val bytes = if (appendCarPlay) {
            append(output.toByteArray(), packageName, 6, iconUri)
        } else {
            output.toByteArray()
        }
        return PersistedUpdate(bytes, requiresCommit || appendCarPlay)
    }

    @Throws(IOException::class)
    fun append(config: ByteArray, packageName: String, type: Int, iconUri: String): ByteArray {
        val source = ByteArrayOutputStream()
        source.bytes(PACKAGE_NAME, packageName.toByteArray())
        source.bytes(APP_NAME, DISPLAY_NAME.toByteArray())
        source.varint(32)
        source.varint(type)
        source.varint(40)
        source.varint(1)
        source.bytes(ICON_PATH, iconUri.toByteArray())

        val output = ByteArrayOutputStream()
        output.write(config)
        output.bytes(APP_SOURCE, source.toByteArray())
        return output.toByteArray()
    }

    /**
     * Wire types 0, 1 and 5 are skipped without a callback. start is the tag offset and end is
     * just past the value. Truncated data, field 0, unknown wire types or oversized lengths all
     * throw.
     */
    private fun readFields(
        message: ByteArray,
        readBytes: (field: Int, value: ByteArray, start: Int, end: Int) -> Unit,
    ) {
        var position = 0

        // Reads little-endian 7-bit groups. For example, bytes 0xAC 0x02 give 0x2C or (2 shl 7) =
        // 300. The shift check stops after the tenth byte.
        fun readVarint(): Long {
            var output = 0L
            var shift = 0
            while (position < message.size) {
                val next = message[position++].toLong()
                output = output or ((next and 0x7f) shl shift)
                if (next and 0x80L == 0L) return output
                check(shift != 63) { "原厂音源协议 varint 无效" }
                shift += 7
            }
            throw IllegalArgumentException("原厂音源协议数据不完整")
        }

        while (position < message.size) {
            val start = position
            // The low 3 bits of the key are the wire type, and the rest is the field number.
            val key = readVarint().toInt()
            val field = key ushr 3
            require(field != 0)
            when (key and 0x7) {
                0 -> readVarint()
                1 -> position += 8
                2 -> {
                    val size = readVarint()
                    // The length must fit in the bytes that remain.
                    require(size in 0..(message.size - position).toLong())
                    val end = position + size.toInt()
                    readBytes(field, message.copyOfRange(position, end), start, end)
                    position = end
                }
                5 -> position += 4
                else -> error("原厂音源协议字段类型无效")
            }
            // The fixed-width skips can run past the end, and this check catches that.
            require(position <= message.size)
        }
    }

    /**
     * For field 20 the tag is (20 shl 3) or 2 = 162, encoded as 0xA2 0x01.
     */
    private fun ByteArrayOutputStream.bytes(field: Int, value: ByteArray) {
        varint((field shl 3) or 2)
        varint(value.size)
        write(value)
    }

    /**
     * Expects a non-negative value. For example, 300 is written as 0xAC 0x02.
     */
    private fun ByteArrayOutputStream.varint(value: Int) {
        var next = value
        while (next > 0x7f) {
            write((next and 0x7f) or 0x80)
            next = next ushr 7
        }
        write(next)
    }
}
