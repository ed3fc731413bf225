/*
 * Zero-argument callback calling the host activity's releaseSessionMediaControls on each invoke.
 */
package com.cynedex.carplay

internal class ReleaseSessionMediaControlsRef(private val activity: CarPlayHostActivity) :
    Function0<Unit> { override fun invoke() = activity.releaseSessionMediaControls() }
