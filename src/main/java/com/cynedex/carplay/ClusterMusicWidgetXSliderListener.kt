/*
 * Stores a user-dragged X slider value in a shared reference, then refreshes the widget position
 * readout from the shared X and Y references together.
 */
package com.cynedex.carplay

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClusterMusicWidgetXSliderListener(
    private val currentX: Ref.IntRef,
    private val readout: TextView,
    private val currentY: Ref.IntRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set from code is ignored, so only real drags write into the shared X value.
        if (!fromUser) return
        currentX.element = progress
        updateClusterMusicWidgetPosition(readout, currentX, currentY)
    }

    override fun onStartTrackingTouch(bar: SeekBar) = Unit

    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
