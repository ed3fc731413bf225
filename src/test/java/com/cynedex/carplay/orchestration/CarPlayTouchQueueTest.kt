package com.cynedex.carplay.orchestration

import com.cynedex.carplay.airplay.AirPlayContact
import org.junit.Assert.assertEquals
import org.junit.Test

class CarPlayTouchQueueTest {
    private val tasks = mutableListOf<Runnable>()
    private val sent = mutableListOf<List<AirPlayContact>>()
    private val session = Any()
    private val queue = CarPlayTouchQueue<Any>(tasks::add, isCurrent = { true }, pause = {}) { _, contacts -> sent += contacts; true }

    private fun touch(x: Double, down: Boolean = true) = listOf(AirPlayContact(0, x, x, down))

    @Test
    fun mergesBackToBackMovesOfOneGesture() {
        queue.enqueue(session, touch(0.1))
        queue.enqueue(session, touch(0.5))
        queue.enqueue(session, touch(0.3))
        queue.enqueue(session, touch(0.4))
        // The press and one task for the three moves.
        assertEquals(2, tasks.size)
        tasks.forEach(Runnable::run)
        // The furthest move survives the merge, then the latest.
        assertEquals(listOf(touch(0.1), touch(0.5), touch(0.4)), sent)

        // Once its task has run, the next move and the release queue tasks of their own.
        queue.enqueue(session, touch(0.6))
        queue.enqueue(session, touch(0.6, down = false))
        assertEquals(4, tasks.size)
    }

    @Test
    fun aQuickSwipeIsReleasedNoSoonerThanTheMinimumGestureAfterItsPress() {
        var clockNs = 0L
        val pauses = mutableListOf<Long>()
        val timed = CarPlayTouchQueue<Any>(tasks::add, isCurrent = { true }, nanoTime = { clockNs }, pause = { pauses += it; clockNs += it }) { _, contacts -> sent += contacts; true }
        // Pressed, moved and released within 10 ms at the source.
        for ((atMs, contacts) in listOf(0L to touch(0.1), 5L to touch(0.2), 10L to touch(0.2, down = false))) {
            clockNs = atMs * 1_000_000
            timed.enqueue(session, contacts)
            tasks.removeAt(0).run()
        }
        assertEquals(listOf(6_000_000L), pauses)
    }
}
