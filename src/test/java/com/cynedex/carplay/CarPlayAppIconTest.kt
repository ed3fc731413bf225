/*
 * Checks under Robolectric that applying an icon switches which launcher alias is enabled. WHITE
 * is current on a fresh install, and applying LAVENDER makes it current and disables the
 * CarPlayLauncherActivity component. Applying WHITE again brings current back.
 */
package com.cynedex.carplay

import android.content.ComponentName
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarPlayAppIconTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun applySwitchesTheEnabledLauncherAlias() {
        assertEquals(CarPlayAppIcon.WHITE, CarPlayAppIcon.current(context))

        CarPlayAppIcon.LAVENDER.apply(context)
        assertEquals(CarPlayAppIcon.LAVENDER, CarPlayAppIcon.current(context))
        // The default alias must be explicitly disabled, not just left at its manifest state.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            context.packageManager.getComponentEnabledSetting(
                ComponentName(context, "com.cynedex.carplay.CarPlayLauncherActivity")
            )
        )

        CarPlayAppIcon.WHITE.apply(context)
        assertEquals(CarPlayAppIcon.WHITE, CarPlayAppIcon.current(context))
    }
}
