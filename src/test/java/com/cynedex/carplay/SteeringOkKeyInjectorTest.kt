/*
 * Checks that injectOkKey, called off the main thread, sends its OK key events through the
 * Instrumentation bound from an activity, and that consumeIfInjected on the main thread recognises
 * them as its own. The fake Instrumentation posts each event to the main looper and then blocks on
 * a latch. Because of that, a worker thread runs the injection while the test thread keeps idling
 * the Robolectric main looper.
 */
package com.cynedex.carplay

import android.app.Activity
import android.app.Instrumentation
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SteeringOkKeyInjectorTest {
    @Test
    fun theInjectedOkKeysComeBackToTheMainThreadAndItsPressesAreRecognisedAsEchoes() {
        // Written from the main looper and read by the test thread; holds consumeIfInjected's
        // answer for each dispatched event, in order.
        val echoes = CopyOnWriteArrayList<Boolean>()
        // As the system's injection does: each key is dispatched on the app's main thread, and
        // sendKeySync returns once it was handled, or fails after its wait.
        val instrumentation = object : Instrumentation() {
            override fun sendKeySync(event: KeyEvent) {
                val handled = CountDownLatch(1)
                Handler(Looper.getMainLooper()).post { echoes += SteeringOkKeyInjector.consumeIfInjected(event); handled.countDown() }
                check(handled.await(2, TimeUnit.SECONDS)) { "key dispatch timed out" }
            }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Swaps the activity's private Instrumentation field for the fake, so
        // bindInstrumentationFrom picks up the fake.
        ReflectionHelpers.setField(activity, "mInstrumentation", instrumentation)
        SteeringOkKeyInjector.bindInstrumentationFrom(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // The injection runs on its own thread because each sendKeySync blocks until the main
        // looper handles the event. The loop below idles the main looper every 5 ms so the posted
        // handlers run; otherwise each latch would time out after 2 s and check would throw.
        val injection = FutureTask { SteeringOkKeyInjector.injectOkKey("test") }
        Thread(injection).start()
        while (!injection.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(true, injection.get())
        // Four events were dispatched, and only the first and third were reported as injected.
        assertEquals(listOf(true, false, true, false), echoes)
    }
}
