/*
 * Passes every logged message string directly to controller.debugLog, adding nothing and dropping
 * nothing.
 */
package com.cynedex.carplay.orchestration

internal class AttachWiredKernelLink2(
    private val controller: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        controller.debugLog(message)
    }
}
