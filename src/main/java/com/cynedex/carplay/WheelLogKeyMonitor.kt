/*
 * Passes each key code to the host activity's onWheelLogKey when invoked.
 */
package com.cynedex.carplay

internal class WheelLogKeyMonitor(private val activity: CarPlayHostActivity) :
    Function1<Int, Unit> { override fun invoke(keyCode: Int) = activity.onWheelLogKey(keyCode) }
