/*
 * Forwards each IphoneUsbHost.PermissionResult it is invoked with to
 * controller.onIphonePermission, exposing that handler as a plain function value.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.transport.IphoneUsbHost

internal class StartIphonePermission(
    private val controller: CarPlayController,
) : (IphoneUsbHost.PermissionResult) -> Unit {
    override fun invoke(result: IphoneUsbHost.PermissionResult) {
        controller.onIphonePermission(result)
    }
}
