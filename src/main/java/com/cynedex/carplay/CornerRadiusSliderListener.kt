/*
 * Shows the user's chosen inner corner radius in dp and saves it on every user drag, so the value
 * is persisted as the slider moves rather than on release.
 */
package com.cynedex.carplay

import android.widget.SeekBar
import android.widget.TextView

internal class CornerRadiusSliderListener(
    private val cornerRadiusLabel: TextView,
    private val activity: DiPlayActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        cornerRadiusLabel.text = "内圆角半径：$progress dp"
        AirPlayPersistence.saveMainCornerRadiusDp(activity, progress)
    }

    override fun onStartTrackingTouch(bar: SeekBar) = Unit

    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
