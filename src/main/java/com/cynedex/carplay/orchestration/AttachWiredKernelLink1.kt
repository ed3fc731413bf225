/*
 * Adapts controller.debugLog into a String callback, passing each message through unchanged.
 */
package com.cynedex.carplay.orchestration

internal class AttachWiredKernelLink1(
    private val controller: CarPlayController,
) : (String) -> Unit {
    override fun invoke(message: String) {
        controller.debugLog(message)
    }
}
