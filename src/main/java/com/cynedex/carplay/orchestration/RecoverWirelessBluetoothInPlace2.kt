/*
 * Forwards each message string it is invoked with straight to the controller's debugLog method.
 */
package com.cynedex.carplay.orchestration

internal class RecoverWirelessBluetoothInPlace2(
    private val controller: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        controller.debugLog(message)
    }
}
