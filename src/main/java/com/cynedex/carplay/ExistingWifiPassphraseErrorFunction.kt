/*
 * Exposes the bound credentials' passphraseError check as a function value that forwards each
 * string and returns its result.
 */
package com.cynedex.carplay

import com.cynedex.carplay.orchestration.ExistingWifiCredentials

internal class ExistingWifiPassphraseErrorFunction(
    private val receiver: ExistingWifiCredentials
) : (String) -> String? {
    override fun invoke(value: String): String? = receiver.passphraseError(value)
}
