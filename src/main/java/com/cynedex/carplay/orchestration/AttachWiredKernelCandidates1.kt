/*
 * Forwards each message string it receives unchanged to the controller's debugLog method.
 */
package com.cynedex.carplay.orchestration

internal class AttachWiredKernelCandidates1(
    private val controller: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        controller.debugLog(message)
    }
}
