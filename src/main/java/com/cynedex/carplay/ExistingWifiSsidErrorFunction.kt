/*
 * Exposes the bound credentials' ssidError check as a function value that forwards each string.
 */
package com.cynedex.carplay

import com.cynedex.carplay.orchestration.ExistingWifiCredentials

internal class ExistingWifiSsidErrorFunction(
    private val receiver: ExistingWifiCredentials
) : (String) -> String? {
    override fun invoke(value: String): String? = receiver.ssidError(value)
}
