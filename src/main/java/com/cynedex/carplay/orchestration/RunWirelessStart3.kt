/*
 * Hands a BlockingDuplexByteStream tunnel to controller.startWirelessTunnelControl and returns
 * that call's Boolean result to the caller unchanged.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.transport.BlockingDuplexByteStream

internal class RunWirelessStart3(
    private val controller: CarPlayController,
) : (BlockingDuplexByteStream) -> Boolean {
    override fun invoke(tunnel: BlockingDuplexByteStream): Boolean =
        controller.startWirelessTunnelControl(tunnel)
}
