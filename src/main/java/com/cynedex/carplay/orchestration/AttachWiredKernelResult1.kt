/*
 * Forwards each received message string unchanged to the controller's debugLog method.
 */
package com.cynedex.carplay.orchestration

internal class AttachWiredKernelResult1(
    private val controller: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        controller.debugLog(message)
    }
}
