/*
 * Maps Android and vendor key codes onto CarPlay HID media-control indexes and on-screen labels,
 * checking a custom MediaKeyMapping before the built-in code sets. The vendor codes are resolved
 * once, when the object initializes, by reflecting on the ROM's KeyCode class, with fixed fallback
 * values when the class or a field is missing. Call keys combine the standard codes with every int
 * field whose name contains a telephony keyword. Volume helpers flag volume codes, including 309
 * and 310 on E22H_ models.
 */
package com.cynedex.carplay

import android.os.Build
import android.util.Log
import android.view.KeyEvent

/** Shared mapping between Android media-key codes and CarPlay's USB HID media-control bits. */
object MediaKeys {
    private const val TAG = "MediaKeys"
    private const val JALLATEC_KEY_CODE_CLASS = "com.jallatec.xui.adaptapi.input.KeyCode"

    const val SOURCE_VENDOR = 0
    const val SOURCE_CUSTOM_KEY = 1
    const val SOURCE_WHEEL_LOG = 2
    const val SOURCE_SEMANTIC_BROADCAST = 3

    const val INDEX_NONE = 0
    const val INDEX_PLAY = 1
    const val INDEX_PAUSE = 2
    const val INDEX_PLAY_PAUSE = 3
    const val INDEX_NEXT = 4
    const val INDEX_PREVIOUS = 5

    /** HID indexes in descending order. */
    val WHEEL_LOG_INDEXES = listOf(
        INDEX_PREVIOUS,
        INDEX_NEXT,
        INDEX_PLAY_PAUSE,
    )

    /**
     * Each set lists the standard code first, then codes from vendorKey; the LinkedHashSet keeps
     * that order and collapses any vendor field that resolves to an existing value.
     */
    private val previousCodes: LinkedHashSet<Int> = linkedSetOf(
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        vendorKey("KEYCODE_SEEK_REVIOUS", 110006), // sic; ROM spelling
        vendorKey("KEYCODE_R_MEDIA_PREVIOUS", 200088),
        vendorKey("KEYCODE_R_SEEK_REVIOUS", 210006),
    )
    private val nextCodes: LinkedHashSet<Int> = linkedSetOf(
        KeyEvent.KEYCODE_MEDIA_NEXT,
        vendorKey("KEYCODE_SEEK_NEXT", 110005),
        vendorKey("KEYCODE_R_MEDIA_NEXT", 200087),
        vendorKey("KEYCODE_R_SEEK_NEXT", 210005),
    )
    private val playPauseCodes: LinkedHashSet<Int> = linkedSetOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        vendorKey("KEYCODE_R_MEDIA_PLAY_PAUSE", 200085),
    )
    private val playCodes = linkedSetOf(KeyEvent.KEYCODE_MEDIA_PLAY)
    private val pauseCodes = linkedSetOf(KeyEvent.KEYCODE_MEDIA_PAUSE)
    private val voiceCodes = linkedSetOf(
        KeyEvent.KEYCODE_VOICE_ASSIST,
        vendorKey("KEYCODE_R_VOICE_ASSIST", 200231),
    )

    // Standard call/headset-hook keys plus every telephony KeyCode the ROM exports.
    private val callCodes: LinkedHashSet<Int> = linkedSetOf(
        KeyEvent.KEYCODE_CALL,
        KeyEvent.KEYCODE_HEADSETHOOK,
    ).apply { addAll(vendorTelephonyKeys()) }

    /** Telephony KeyCode fields exported by the current ROM.  Empty when the SDK class is absent. */
    private fun vendorTelephonyKeys(): List<Int> = runCatching {
        // This list includes HANGUP, unlike the list in phoneKeyDiagnostics. Any reflection
        // failure, such as a non-static field making getInt(null) throw, empties the whole result.
        val keywords = listOf("CALL", "PHONE", "HOOK", "ANSWER", "HANGUP")
        Class.forName(JALLATEC_KEY_CODE_CLASS).fields
            .filter { field ->
                field.type == Int::class.javaPrimitiveType &&
                    keywords.any { keyword -> field.name.contains(keyword, ignoreCase = true) }
            }
            .map { field -> field.getInt(null) }
    }.getOrDefault(emptyList())

    const val OK_KEY_CODE = 306

    // On STARWISH (E22H_) head units the vendor codes 309/310 act as volume up/down.
    internal val isStarWishHeadUnit = Build.MODEL.orEmpty().startsWith("E22H_", ignoreCase = true)

    /**
     * Returns null on other models, so code 309 maps to KEYCODE_VOLUME_UP only when the model
     * starts with E22H_.
     */
    internal fun starWishVolumeKey(code: Int): Int? {
        if (!isStarWishHeadUnit) return null
        return when (code) {
            309 -> KeyEvent.KEYCODE_VOLUME_UP
            310 -> KeyEvent.KEYCODE_VOLUME_DOWN
            else -> null
        }
    }

    /**
     * On models other than E22H_, 309 and 310 fall through every check and return false.
     */
    fun isUnsafeVolumeCode(code: Int): Boolean {
        return code == KeyEvent.KEYCODE_VOLUME_DOWN ||
            code == KeyEvent.KEYCODE_VOLUME_UP ||
            code == KeyEvent.KEYCODE_VOLUME_MUTE ||
            code == 301 ||
            code == 200024 ||
            code == 200025 ||
            starWishVolumeKey(code) != null
    }

    /** Every JALLATEC int KeyCode field + value; empty when the ROM has no such class. */
    fun vendorKeyTable(): List<Pair<String, Int>> = runCatching {
        // Entries are sorted by field name. Any failure, whether from a missing class or a failing
        // read, returns an empty list.
        Class.forName(JALLATEC_KEY_CODE_CLASS).fields
            .filter { it.type == Int::class.javaPrimitiveType }
            .map { it.name to it.getInt(null) }
            .sortedBy { it.first }
    }.getOrElse { emptyList() }

    /** Structured phone-key diagnostic. */
    fun phoneKeyDiagnostics(): String = runCatching {
        // Because HANGUP is left out here, a field that matches only HANGUP counts as a call key
        // but is absent from this report. The result is "none" when no field matches and
        // "unavailable" when reflection throws.
        val keywords = listOf("CALL", "PHONE", "HOOK", "ANSWER")
        Class.forName(JALLATEC_KEY_CODE_CLASS).fields
            .filter {
                it.type == Int::class.javaPrimitiveType &&
                    keywords.any { key -> it.name.contains(key, ignoreCase = true) }
            }
            .map { "${it.name}=${it.getInt(null)}" }
            .sorted()
            .joinToString(",")
            .ifEmpty { "none" }
    }.getOrDefault("unavailable")

    /** A custom mapping takes precedence over the built-in key codes. */
    fun hidIndexForKeyCode(keyCode: Int, mapping: MediaKeyMapping): Int? {
        // Slots left at -1 fail the keyCode > 0 test and fall through to the built-in sets. The
        // branches are tested in order, so if previous and next share a code, previous wins.
        if (mapping.custom) {
            when {
                keyCode > 0 && keyCode == mapping.previous -> return INDEX_PREVIOUS
                keyCode > 0 && keyCode == mapping.next -> return INDEX_NEXT
                keyCode > 0 && keyCode == mapping.playPause -> return INDEX_PLAY_PAUSE
            }
        }
        // Only this fallback can return INDEX_PLAY or INDEX_PAUSE, because the mapping has no
        // slots for them.
        return hidIndexForKeyCode(keyCode)
    }

    /**
     * A code with no HID index, such as a voice-assist key, still gets a label from the
     * single-argument overload.
     */
    fun labelForKeyCode(keyCode: Int, mapping: MediaKeyMapping): String? =
        when (hidIndexForKeyCode(keyCode, mapping)) {
            INDEX_PREVIOUS -> "上一曲"
            INDEX_NEXT -> "下一曲"
            INDEX_PLAY_PAUSE -> "播放 / 暂停"
            INDEX_PLAY -> "播放"
            INDEX_PAUSE -> "暂停"
            else -> labelForKeyCode(keyCode)
        }

    fun isMediaKey(keyCode: Int, mapping: MediaKeyMapping): Boolean =
        hidIndexForKeyCode(keyCode, mapping) != null

    /**
     * Because && binds tighter than ||, a custom key is only accepted when it is positive.
     */
    fun isCallKey(keyCode: Int, customCallKey: Int = -1): Boolean =
        keyCode in callCodes || customCallKey > 0 && keyCode == customCallKey

    /**
     * A custom key that is already a call code is not added twice.
     */
    fun callKeyCodes(customCallKey: Int = -1): IntArray =
        LinkedHashSet<Int>().apply {
            addAll(callCodes)
            if (customCallKey > 0) add(customCallKey)
        }.toIntArray()

    /**
     * The sets are checked in this order, so a code present in two sets resolves to the earlier
     * index.
     */
    fun hidIndexForKeyCode(keyCode: Int): Int? = when (keyCode) {
        in previousCodes -> INDEX_PREVIOUS
        in nextCodes -> INDEX_NEXT
        in playPauseCodes -> INDEX_PLAY_PAUSE
        in playCodes -> INDEX_PLAY
        in pauseCodes -> INDEX_PAUSE
        else -> null
    }

    fun labelForIndex(index: Int): String? = when (index) {
        INDEX_NONE -> null
        INDEX_PLAY -> "播放"
        INDEX_PAUSE -> "暂停"
        INDEX_PLAY_PAUSE -> "播放 / 暂停"
        INDEX_NEXT -> "下一曲"
        INDEX_PREVIOUS -> "上一曲"
        else -> null
    }

    /**
     * Returns null for INDEX_PLAY, INDEX_PAUSE and INDEX_NONE, since only the three remappable
     * controls have a standard code here.
     */
    fun standardCodeForIndex(index: Int): Int? = when (index) {
        INDEX_PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
        INDEX_NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
        INDEX_PLAY_PAUSE -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        else -> null
    }

    fun labelForKeyCode(keyCode: Int): String? = when (keyCode) {
        in previousCodes -> "上一曲"
        in nextCodes -> "下一曲"
        in playPauseCodes -> "播放 / 暂停"
        in playCodes -> "播放"
        in pauseCodes -> "暂停"
        in voiceCodes -> "语音助手"
        else -> null
    }

    fun isMediaKey(keyCode: Int): Boolean = hidIndexForKeyCode(keyCode) != null

    /**
     * Catching Throwable covers a missing class, a missing field and a field that cannot be read
     * statically. Each call repeats Class.forName during object initialization.
     */
    private fun vendorKey(name: String, fallback: Int): Int = try {
        Class.forName(JALLATEC_KEY_CODE_CLASS).getField(name).getInt(null)
    } catch (_: Throwable) {
        Log.d(TAG, "KeyCode.$name unavailable, using the ROM value $fallback")
        fallback
    }
}
