/*
 * Checks that ClusterDimController hands navigation to the cluster service. A phone maneuver is
 * mapped to the vehicle's turn id using the turn map stored in preferences. update stages the
 * guidance, and open turns on the presentation under this package and pushes the card. Later
 * updates reach the cluster only after a push throttle, which counts wall-clock time.
 */
package com.cynedex.carplay

import com.jallatec.xui.adaptapi.diminteraction.DimInteraction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClusterDimControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun openHandsTheClusterSourceAndTheTurnToTheClusterService() {
        val log = mutableListOf<String>()
        // As the host builds it from the phone's guidance: turn right in 350 m onto 长安街.
        val turn = ClusterTurnMapper.toVehicleTurnId(2, AirPlayPersistence.loadClusterTurnMap(context))
        // Of these values, 350 is the distance to the next guidance point and the last string is
        // its name; diagnostics go to the log.
        ClusterDimController.update(ClusterNavInfo(1, 350L, 5200L, 600L, 0, turn, "", "长安街")) { log += it }
        // On failure, the collected log is shown as the assertion message.
        assertTrue(log.joinToString("\n"), ClusterDimController.open(context, { log += it }))

        val dim = DimInteraction.create(context)
        assertTrue(dim.presentationOn)
        assertEquals(context.packageName, dim.packageName)
        val card = dim.naviInteraction.navigationInfo
        assertEquals(listOf<Any>("长安街", 350L, turn), listOf(card.nextGuidancePointName, card.distanceToNextGuidancePoint, card.navigationTurnId))

        // The next distance follows once the push throttle has passed.
        ClusterDimController.update(ClusterNavInfo(1, 120L, 4970L, 560L, 0, turn, "", "长安街")) { log += it }
        Thread.sleep(600) // the throttle reads the wall clock
        // After the real sleep has passed the throttle, idling the looper runs the delayed push;
        // moving virtual time alone would not pass the throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(120L, dim.naviInteraction.navigationInfo.distanceToNextGuidancePoint)
    }
}
