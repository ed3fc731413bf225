/*
 * Mirrors the X slider listener for the Y axis: it stores a user-dragged value in the shared Y
 * reference and refreshes the readout using both coordinates.
 */
package com.cynedex.carplay

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClusterMusicWidgetYSliderListener(
    private val currentY: Ref.IntRef,
    private val readout: TextView,
    private val currentX: Ref.IntRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress changes made from code return early and leave the shared Y value unchanged.
        if (!fromUser) return
        currentY.element = progress
        updateClusterMusicWidgetPosition(readout, currentX, currentY)
    }

    override fun onStartTrackingTouch(bar: SeekBar) = Unit

    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
