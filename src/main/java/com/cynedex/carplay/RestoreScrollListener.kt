/*
 * Scrolls a ScrollView to a saved vertical offset on its next layout pass, removing itself first
 * so it fires only once.
 */
package com.cynedex.carplay

import android.view.ViewTreeObserver
import android.widget.ScrollView

internal class RestoreScrollListener(
    private val target: ScrollView,
    private val y: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        runCatching { target.viewTreeObserver.removeOnGlobalLayoutListener(this) }
        target.scrollTo(0, y)
    }
}
