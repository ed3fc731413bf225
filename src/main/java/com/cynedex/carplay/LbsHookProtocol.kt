/*
 * Shared constants for a binder bridge: the package, service and action names of the system
 * components involved, the interface descriptor and transaction codes 1–3. It also names marker
 * files in device-protected storage, one general and one for navigation, so they can be read
 * before the user unlocks the device.
 */
package com.cynedex.carplay

import android.content.Context

import java.io.File

object LbsHookProtocol {
    const val LBS_PACKAGE = "jallatec.naviservice"
    const val CAR_PACKAGE = "com.android.car"
    const val CAR_SERVICE = "com.android.car.CarService"
    const val CAR_ACTION = "android.car.ICar"
    const val POWER_PACKAGE = "jallatec.power.service"
    const val POWER_SERVICE = "jallatec.power.service.JallaTecPowerManagerService"
    const val POWER_ACTION = "android.intent.action.START_JALLATEC_POWER_MANAGER_SERVICE"
    const val DESCRIPTOR = "com.cynedex.carplay.LbsProjectionBridge"
    /**
     * Transaction codes. RELEASE is also the only reason value that LbsProjectionLease.observe
     * acts on.
     */
    const val ACQUIRE = 1
    const val RELEASE = 2
    const val SET_OWNER_TBT_CLEAR = 3

    /** 安装进行中的标记文件，位于设备加密存储区。 */
    fun installFuse(context: Context, navigation: Boolean = false): File =
        File(context.createDeviceProtectedStorageContext().filesDir, if (navigation) "lbs-hook-navigation-installing" else "lbs-hook-installing")

    /**
     * Deletes both markers and ignores the delete results, so files that are already absent cause
     * no error.
     */
    fun clearInstallFuses(context: Context) {
        installFuse(context).delete()
        installFuse(context, true).delete()
    }
}
