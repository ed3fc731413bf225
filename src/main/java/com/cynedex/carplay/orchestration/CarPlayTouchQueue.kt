/*
 * Queues touch frames for a session and sends them on the executor, but only while isCurrent still
 * holds for that session. A frame whose pressed contacts match the session's previous touch is a
 * move. While one move task is still waiting, later moves update that task's PendingMove instead
 * of scheduling more work, and the task then sends the furthest and latest frames. The lock guards
 * lastSession, lastTouch and pendingMove, which both enqueue and the executor tasks read and
 * write. TouchGestureTiming is asked before each send and told after each successful one, and any
 * label it returns goes to onGesture.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.airplay.AirPlayContact
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class CarPlayTouchQueue<S : Any>(
    private val executor: Executor,
    private val isCurrent: (S) -> Boolean,
    private val nanoTime: () -> Long = System::nanoTime,
    private val pause: (Long) -> Unit = { TimeUnit.NANOSECONDS.sleep(it) },
    private val onGesture: ((S, String) -> Unit)? = null,
    private val send: (S, List<AirPlayContact>) -> Boolean,
) {
    private val timing = TouchGestureTiming(nanoTime, pause, onGesture != null)
    private val lock = Any()
    private var lastSession: S? = null
    private var lastTouch: List<AirPlayContact>? = null
    private var pendingMove: PendingMove<S>? = null
    // The enqueue time is passed to timing with each send, so it can see how long a frame waited
    // in the queue.
    private data class Frame(val contacts: List<AirPlayContact>, val queuedAtNs: Long)
    // Tracks one coalesced move: origin is the touch before the move began, and furthest is the
    // frame with the largest summed squared displacement from it, for example 25 for a single
    // contact moved by (3, 4).
    private class PendingMove<S>(val session: S, private val origin: List<AirPlayContact>, latest: Frame) {
        var latest = latest
        var furthest = latest
        private var maxDistance = distance(latest.contacts)
        /**
         * On equal distance (>=) the newer frame becomes furthest.
         */
        fun update(frame: Frame) { val d = distance(frame.contacts); if (d >= maxDistance) { maxDistance = d; furthest = frame }; latest = frame }
        /**
         * The first call cannot fail for move frames, because isMove requires every contact id to
         * be pressed in the previous touch, and each move keeps the same ids as origin.
         */
        private fun distance(contacts: List<AirPlayContact>) = contacts.sumOf { contact -> val start = origin.first { it.down && it.id == contact.id }; val dx = contact.x - start.x; val dy = contact.y - start.y; dx * dx + dy * dy }
    }

    fun enqueue(session: S, contacts: List<AirPlayContact>): Boolean {
        // A stale session is rejected before the lock is taken, and its frame is dropped.
        if (!isCurrent(session)) return false
        val frame = Frame(contacts, nanoTime())
        return try {
            synchronized(lock) {
                // Previous touch state counts only for the same session instance, compared by
                // identity.
                val previous = lastTouch?.takeIf { lastSession === session }
                // A move keeps exactly the same pressed contacts as the previous touch of this session.
                val isMove = contacts.isNotEmpty() && contacts.all { it.down } && previous != null && previous.count { it.down } == contacts.size &&
                    contacts.all { current -> previous.any { it.down && it.id == current.id } }
                val pending = pendingMove
                // A move task is already waiting for this session, so the new frame replaces its
                // latest and nothing new is scheduled.
                if (isMove && pending != null && pending.session === session) {
                    pending.update(frame)
                } else {
                    // Any non-move frame schedules its own task and sets pendingMove to null, so
                    // the next move starts a fresh PendingMove from this frame.
                    val moveOrigin = if (isMove) checkNotNull(previous) else null
                    val nextPending = moveOrigin?.let { PendingMove(session, it, frame) }
                    pendingMove = nextPending
                    try {
                        executor.execute {
                            val frames = nextPending?.let {
                                synchronized(lock) {
                                    // Detaching the PendingMove makes later moves schedule a new
                                    // task; the identity check leaves a newer PendingMove in
                                    // place.
                                    if (pendingMove === it) pendingMove = null
                                    // Sends furthest and then latest, unless their contacts are
                                    // equal, so the peak of a coalesced move still reaches send.
                                    if (it.furthest.contacts == it.latest.contacts) listOf(it.latest) else listOf(it.furthest, it.latest)
                                }
                            } ?: listOf(frame)
                            for (pendingFrame in frames) {
                                if (!isCurrent(session)) return@execute
                                if (!timing.beforeSend(session, pendingFrame.contacts, pendingFrame.queuedAtNs)) return@execute
                                // Checked again after beforeSend returns, in case the session
                                // stopped being current meanwhile.
                                if (!isCurrent(session)) return@execute
                                val sendStartNs = nanoTime()
                                val sent = send(session, pendingFrame.contacts)
                                if (sent) timing.sent(session, pendingFrame.contacts, pendingFrame.queuedAtNs, sendStartNs)?.let { onGesture?.invoke(session, it) }
                            }
                        }
                    } catch (error: Exception) {
                        // If the executor rejects the task, the earlier pendingMove is restored
                        // and the outer catch returns false, leaving lastTouch unchanged.
                        pendingMove = pending
                        throw error
                    }
                }
                // Touch history advances only after the frame was merged or scheduled.
                lastSession = session
                lastTouch = contacts
                true
            }
        } catch (error: Exception) {
            false
        }
    }
}
