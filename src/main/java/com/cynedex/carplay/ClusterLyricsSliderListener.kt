/*
 * Turns a seek bar's zero-based progress into a percentage offset by a minimum, then shows it and
 * passes it on, for user drags only.
 */
package com.cynedex.carplay

import android.widget.SeekBar
import android.widget.TextView

internal class ClusterLyricsSliderListener(
    private val min: Int,
    private val valueLabel: TextView,
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        // With min 50, a progress of 30 reports 80%.
        val percent = min + progress
        valueLabel.text = "$percent%"
        onChange(percent)
    }

    override fun onStartTrackingTouch(bar: SeekBar) = Unit

    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
