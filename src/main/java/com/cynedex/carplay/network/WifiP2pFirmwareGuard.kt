/*
 * Two Android 9 checks from build properties: the hook needs an ARM primary ABI, and group
 * creation is avoided on one named device, compared case-insensitively.
 */
package com.cynedex.carplay.network

import android.os.Build

object WifiP2pFirmwareGuard {
    fun supportsExperimentalHook(): Boolean = supportsExperimentalHook(
        sdk = Build.VERSION.SDK_INT,
        abi = Build.SUPPORTED_ABIS.firstOrNull(),
    )

    internal fun supportsExperimentalHook(sdk: Int, abi: String?): Boolean =
        sdk == 28 && abi?.startsWith("arm") == true

    fun shouldAvoidGroupCreation(): Boolean = isAffectedDevice(
        sdk = Build.VERSION.SDK_INT,
        device = Build.DEVICE,
    )

    internal fun isAffectedDevice(sdk: Int, device: String): Boolean =
        sdk == 28 && device.equals("IHU519G", ignoreCase = true)
}
