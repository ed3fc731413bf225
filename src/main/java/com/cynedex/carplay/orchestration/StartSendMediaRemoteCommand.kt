/*
 * Sends an Iap2MediaRemoteCommand through controller.sendMediaRemoteCommand and returns that
 * method's Boolean result unchanged to whoever invokes it.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand

internal class StartSendMediaRemoteCommand(
    private val controller: CarPlayController,
) : (Iap2MediaRemoteCommand) -> Boolean {
    override fun invoke(command: Iap2MediaRemoteCommand): Boolean =
        controller.sendMediaRemoteCommand(command)
}
