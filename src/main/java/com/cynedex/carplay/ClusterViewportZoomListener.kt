/*
 * Handles user drags on the cluster zoom slider: progress plus the minimum zoom percent becomes
 * the zoom, its label is refreshed, and the shared viewport is replaced with a zoom-only change.
 */
package com.cynedex.carplay

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ClusterViewportZoomListener(
    private val zoomLabel: TextView,
    private val activity: DiPlayActivity,
    private val current: Ref.ObjectRef<ClusterVideoViewport>,
    private val preview: Ref.ObjectRef<ClusterViewportEditor?>,
    private val readout: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        // Progress 0 maps to MIN_ZOOM_PERCENT, so the slider value is always an offset above that
        // minimum.
        val zoom = ClusterVideoViewport.MIN_ZOOM_PERCENT + progress
        zoomLabel.text = activity.zoomText(zoom)
        // copy keeps every other viewport field as it was and changes only the zoom.
        updateClusterViewport(current, preview, readout, current.element.copy(zoomPercent = zoom))
    }

    override fun onStartTrackingTouch(bar: SeekBar) = Unit

    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
