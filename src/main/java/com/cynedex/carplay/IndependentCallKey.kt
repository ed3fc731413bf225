/*
 * Models a key as a kind plus an integer code, and each factory returns null for values outside
 * its allowed set. The token form "kind:code" goes back through parse, which re-runs the same
 * factory checks, so any key that is built or parsed has passed validation.
 */
package com.cynedex.carplay

import android.view.KeyEvent

/** A key which is affirmatively known to remain meaningful outside CarPlay. */
data class IndependentCallKey private constructor(
    val kind: String,
    val code: Int,
) {
    val token get() = "$kind:$code"

    companion object {
        fun media(index: Int) =
            index.takeIf { it == MediaKeys.INDEX_NEXT || it == MediaKeys.INDEX_PREVIOUS }
                ?.let { IndependentCallKey("media", it) }
        fun key(code: Int) =
            code.takeIf {
                // Rejects codes outside 1..1000000, volume codes flagged by MediaKeys, and the
                // listed back, home, power, centre and OK codes.
                it in 1..1000000 && !MediaKeys.isUnsafeVolumeCode(it) &&
                    it !in setOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_DPAD_CENTER, MediaKeys.OK_KEY_CODE)
            }?.let { IndependentCallKey("key", it) }
        fun flyme(type: Int) =
            type.takeIf { it in 1..2 }?.let { IndependentCallKey("flyme", it) }
        /**
         * A code with a HID index that is not next or previous makes media return null, so it
         * falls back to a plain key check.
         */
        fun fromKey(code: Int, mapping: MediaKeyMapping) =
            MediaKeys.hidIndexForKeyCode(code, mapping)?.let(::media) ?: key(code)
        fun parse(token: String?): IndependentCallKey? {
            val parts = token?.split(':') ?: return null
            // Exactly one colon is required: "key" or "key:24:1" return null.
            if (parts.size != 2) return null
            val value = parts[1].toIntOrNull() ?: return null
            return when (parts[0]) { "media" -> media(value); "flyme" -> flyme(value); "key" -> key(value); else -> null }
        }
    }
}
