/*
 * Adapts a no-argument factory that returns the receiver's buildConnectionFallback view.
 */
package com.cynedex.carplay

import android.view.View

internal class BuildContentViewFallbackRef(val receiver: CarPlayHostActivity) : Function0<View> {
    override fun invoke(): View = receiver.buildConnectionFallback()
}
