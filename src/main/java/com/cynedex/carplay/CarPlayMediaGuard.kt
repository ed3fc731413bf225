package com.cynedex.carplay

import android.content.Intent
import android.os.Build
import android.view.KeyEvent

private const val MEDIA_SESSION_TAG = "CarPlay"

/**
 * From API 33 the class-typed overload is used; older versions need the deprecated untyped call.
 */
internal fun Intent.keyEvent(): KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
} else {
    @Suppress("DEPRECATION")
    getParcelableExtra(Intent.EXTRA_KEY_EVENT)
}
