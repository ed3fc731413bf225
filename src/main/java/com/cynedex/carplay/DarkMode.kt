/*
 * Reports whether a uiMode value's night bits mean night mode.
 */
package com.cynedex.carplay

import android.content.res.Configuration

fun isDarkMode(uiMode: Int): Boolean {
    return (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
