package com.cynedex.carplay.orchestration

/**
 * Exposes controller.checkIphoneAvailability as a no-argument callback that returns nothing.
 */
internal class CheckIphoneAvailabilityAction(
    private val controller: CarPlayController,
) : () -> Unit {
    override fun invoke() {
        controller.checkIphoneAvailability()
    }
}
