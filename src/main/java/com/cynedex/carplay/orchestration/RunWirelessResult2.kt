/*
 * Hands every Iap2Frame it is invoked with to controller.onIap2Incoming, adapting that handler to
 * a function type.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.iap2.wire.Iap2Frame

internal class RunWirelessResult2(
    private val controller: CarPlayController,
) : (Iap2Frame) -> Unit {
    override fun invoke(frame: Iap2Frame) {
        controller.onIap2Incoming(frame)
    }
}
