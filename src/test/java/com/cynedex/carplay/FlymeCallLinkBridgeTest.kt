/*
 * Exercises FlymeCallLinkBridge with the wheel-control preference on. Steering-wheel broadcasts
 * carry a "type" extra, and the bridge turns them into answer or hang-up calls on its callback. It
 * mirrors the call state into Settings.Global "link_incall_state" and hands a key to
 * IndependentCallKeyLearning while learning runs. tearDown stops the bridge and resets the static
 * call state and learning, so no test leaks into the next.
 */
package com.cynedex.carplay

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.cynedex.carplay.media.CarPlayCallState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlymeCallLinkBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<Boolean>()

    private fun startBridge() {
        context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("flyme_auto_wheel_control", true).commit()
        // The callback records the hangUp flag of each action and reports it as handled.
        FlymeCallLinkBridge.start(context, { true }, {}) { hangUp, _ -> calls += hangUp; true }
    }

    private fun wheelKey(type: Int) {
        context.sendBroadcast(Intent("action_steering_wheel_controller_event").putExtra("type", type))
        // The broadcast is delivered on the main looper, so idling runs the receiver before the
        // test checks results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        FlymeCallLinkBridge.stop(context)
        CarPlayCallState.reset()
        IndependentCallKeyLearning.finish()
    }

    @Test
    fun wheelCallKeysAnswerTheRingingCallThenHangUp() {
        CarPlayCallState.report(true, 2) // ringing
        startBridge()
        // Ringing shows as 1, connected as 2 after the 400 ms settle, and 0 once the bridge stops.
        assertEquals(1, Settings.Global.getInt(context.contentResolver, "link_incall_state", 0))
        wheelKey(2)
        CarPlayCallState.report(true, 4) // connected
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(2, Settings.Global.getInt(context.contentResolver, "link_incall_state", 0))
        // Type 2 answered while ringing but is ignored during a call, and type 1 hangs up, so the
        // calls are [false, true].
        wheelKey(2) // no meaning while in a call
        wheelKey(1)
        assertEquals(listOf(false, true), calls)
        FlymeCallLinkBridge.stop(context)
        assertEquals(0, Settings.Global.getInt(context.contentResolver, "link_incall_state", 0))
    }

    @Test
    fun learningCapturesOneWheelCallKeyOnce() {
        val learned = mutableListOf<IndependentCallKey>()
        startBridge()
        IndependentCallKeyLearning.begin { learned += it }
        wheelKey(1)
        wheelKey(1)
        // Learning takes only the first key and ignores the second press. Neither press reaches
        // the call callback.
        assertEquals(listOf(IndependentCallKey.flyme(1)), learned)
        assertEquals(emptyList<Boolean>(), calls)
    }
}
