/*
 * Maps SeekBar positions onto a list of step values, labels the selected value and reports changes
 * the user makes.
 */
package com.cynedex.carplay

import android.widget.SeekBar
import android.widget.TextView

internal class StepSliderSeekBarListener(
    private val values: List<Int>,
    private val valueView: TextView,
    private val label: (Int) -> String,
    private val onValueChanged: (Int) -> Unit,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is an index into values: with three values, progress 5 does nothing.
        val value = values.getOrNull(progress) ?: return
        valueView.text = label(value)
        // Programmatic moves still update the label but do not fire the callback.
        if (fromUser) onValueChanged(value)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
