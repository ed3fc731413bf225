/*
 * Forwards each log message string to the host activity's appendLog.
 */
package com.cynedex.carplay

internal class StartCarPlayPreparedSecondLog(private val activity: CarPlayHostActivity) :
    Function1<String, Unit> { override fun invoke(message: String) = activity.appendLog(message) }
