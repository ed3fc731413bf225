/*
 * Checks that after switching to the LAVENDER launcher icon the home tile is drawn from that icon
 * rather than from the bundled ic_car_home raw image. The tile must be SIZE_PIXELS wide and
 * opaque, and every icon must have an in-app drawable with a positive width.
 */
package com.cynedex.carplay

import com.cynedex.carplay.host.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarPlayHomeIconTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theHomeTileAndTheInAppIconComeFromTheLauncherIcons() {
        val bundled = context.resources.openRawResource(R.raw.ic_car_home).use { it.readBytes() }
        CarPlayAppIcon.LAVENDER.apply(context)

        // Rendered from the chosen launcher icon, not the bundled fallback tile.
        assertFalse(CarPlayHomeIcon.pngBytes(context)!!.contentEquals(bundled))
        val tile = CarPlayHomeIcon.bitmap(context)!!
        assertEquals(CarPlayHomeIcon.SIZE_PIXELS, tile.width)
        assertFalse(tile.hasAlpha())
        // A null drawable counts as width 0 and fails the check.
        assertTrue(CarPlayAppIcon.values().all { (it.inAppDrawable(context)?.intrinsicWidth ?: 0) > 0 })
    }
}
