/*
 * MediaKeyLearning.begin arms a one-key capture. The first key is reported and swallowed, a repeat
 * of the same code within 800 ms is also swallowed, and any other code is not. Once 800 ms have
 * passed on the main looper, the same code passes through again.
 */
package com.cynedex.carplay

import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaKeyLearningTest {
    @Test
    fun onlyTheFirstKeyIsLearnedAndItsRepeatIsSwallowedFor800Ms() {
        val learned = mutableListOf<Int>()
        MediaKeyLearning.begin { learned += it }

        assertTrue(MediaKeyLearning.capture(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertTrue(MediaKeyLearning.capture(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertFalse(MediaKeyLearning.capture(KeyEvent.KEYCODE_MEDIA_PREVIOUS))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertFalse(MediaKeyLearning.capture(KeyEvent.KEYCODE_MEDIA_NEXT))

        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT), learned)
    }
}
