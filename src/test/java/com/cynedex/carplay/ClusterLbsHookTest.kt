/*
 * Checks that ClusterLbsHook binds the navigation and projection bridge services when its
 * preference is on, and unbinds both when it is off. Both services are created and their binders
 * registered with the shadow context first, so the hook's bindService calls reach these instances.
 * withOwnerTbtClear must set allowOwnerClear on the navigation bridge only while its block runs,
 * and return the block's value.
 */
package com.cynedex.carplay

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClusterLbsHookTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theHookBindsTheBridgesAndLetsTheOwnerClearThroughOnlyDuringTheBlock() {
        val navigation = Robolectric.buildService(LbsNavigationBridgeService::class.java).create().get()
        val projection = Robolectric.buildService(LbsProjectionBridgeService::class.java).create().get()
        for (bridge in listOf(navigation, projection)) {
            val intent = Intent(context, bridge.javaClass)
            // Without this registration, Robolectric would not connect the hook's bind to these
            // service instances.
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.component, bridge.onBind(intent))
        }
        AirPlayPersistence.saveClusterLbsHook(context, true)
        // refresh reads the saved flag and binds; idling the looper delivers the connection
        // callbacks.
        ClusterLbsHook.refresh(context)
        shadowOf(Looper.getMainLooper()).idle()

        var allowedDuring = false
        // The block records the flag while it runs and returns 7, which must come back unchanged.
        val result = ClusterLbsHook.withOwnerTbtClear({}) { allowedDuring = navigation.allowOwnerClear; 7 }
        assertEquals(7, result)
        assertTrue(allowedDuring)
        assertFalse(navigation.allowOwnerClear)
        // The navigation bridge records the caller's uid as owner; in the test this is the test
        // process's own uid.
        assertEquals(android.os.Process.myUid(), navigation.ownerUid)

        AirPlayPersistence.saveClusterLbsHook(context, false)
        ClusterLbsHook.refresh(context)
        // Turning the hook off unbinds both connections, one for each bridge.
        assertEquals(2, shadowOf(context).unboundServiceConnections.size)
    }
}
