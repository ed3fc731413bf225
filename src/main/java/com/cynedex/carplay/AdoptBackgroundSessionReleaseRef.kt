/*
 * Adapts a no-argument callback that calls the receiver's releaseSessionMediaControls.
 */
package com.cynedex.carplay

internal class AdoptBackgroundSessionReleaseRef(val receiver: CarPlayHostActivity) : Function0<Unit> {
    override fun invoke() {
        receiver.releaseSessionMediaControls()
    }
}
