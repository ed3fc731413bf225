/*
 * Tracks one touch gesture at a time, keyed by the sending session, from a report with a contact
 * down until a report with none. beforeSend runs before each write and may stall the release of a
 * gesture that moved. sent runs after each write, tracks queue, write and gap maxima and counts
 * moves. On release, sent returns one diagnostic line and resets every counter.
 */
package com.cynedex.carplay.orchestration

import com.cynedex.carplay.airplay.AirPlayContact
import kotlin.math.roundToInt

class TouchGestureTiming(
    private val nanoTime: () -> Long,
    private val pause: (Long) -> Unit,
    private val diagnosticsEnabled: Boolean = true,
) {
    /**
     * Identity of the session whose gesture is being tracked; null between gestures.
     */
    private var owner: Any? = null
    private var sourceStartedNs = 0L
    private var pressedNs = 0L
    private var previous = emptyList<AirPlayContact>()
    private var start = emptyList<AirPlayContact>()
    private var reports = 0
    private var moves = 0
    private var maxQueueNs = 0L
    private var maxWriteNs = 0L
    private var lastWrittenNs = 0L
    private var maxGapNs = 0L
    private var pacedNs = 0L

    // Holds back the release of a gesture that moved, so it reaches the wire no sooner than
    // MIN_GESTURE_NS after press-down. Returns false if the wait was interrupted.
    fun beforeSend(
        session: Any,
        contacts: List<AirPlayContact>,
        queuedAtNs: Long,
    ): Boolean {
        if (owner !== session || moves == 0 || contacts.any(AirPlayContact::down)) return true
        // A gesture whose source timestamps already span MIN_GESTURE_NS needs no pacing.
        if (queuedAtNs - sourceStartedNs >= MIN_GESTURE_NS) return true
        // For instance, pressedNs of 100 ms and a clock at 110 ms give a 6 ms wait.
        val wait = pressedNs + MIN_GESTURE_NS - nanoTime()
        if (wait <= 0L) return true
        try {
            pause(wait)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt()
            return false
        }
        pacedNs += wait
        return true
    }

    fun sent(
        session: Any,
        contacts: List<AirPlayContact>,
        queuedAtNs: Long,
        writeStartedNs: Long,
    ): String? {
        val now = nanoTime()
        val starts = contacts.any(AirPlayContact::down)
        if (owner !== session) {
            // A report from another session drops any unfinished gesture; only a report with a
            // contact down starts a new one.
            clear()
            if (!starts) return null
            owner = session
            sourceStartedNs = queuedAtNs
            pressedNs = now
            start = contacts
        }
        reports++
        maxQueueNs = maxOf(maxQueueNs, (writeStartedNs - queuedAtNs).coerceAtLeast(0))
        maxWriteNs = maxOf(maxWriteNs, (now - writeStartedNs).coerceAtLeast(0))
        // The first report has no earlier write, so gaps are measured from the second.
        if (reports > 1) maxGapNs = maxOf(maxGapNs, now - lastWrittenNs)
        // A move is a down contact whose same-id down contact in the previous report had other
        // coordinates.
        if (starts && previous.isNotEmpty() && contacts.isNotEmpty()) {
            if (contacts.any { contact -> contact.down && previous.any { old ->
                    old.down && old.id == contact.id && (old.x != contact.x || old.y != contact.y)
                } }) {
                moves++
            }
        }
        previous = contacts
        lastWrittenNs = now
        if (starts) return null
        if (!diagnosticsEnabled) {
            clear()
            return null
        }
        val first = start.firstOrNull()
        val last = first?.let { seed -> contacts.find { it.id == seed.id } }
        // Offsets are scaled by 10000 and rounded, so x going from 0.25 to 0.2603 gives dx 103;
        // both are 0 if the first contact's id is absent.
        val dx = if (first == null || last == null) 0 else ((last.x - first.x) * 10000.0).roundToInt()
        val dy = if (first == null || last == null) 0 else ((last.y - first.y) * 10000.0).roundToInt()
        val message = "Touch HID: reports=$reports moves=$moves " +
            "sourceMs=${(queuedAtNs - sourceStartedNs) / 1_000_000} " +
            "wireMs=${(now - pressedNs) / 1_000_000} " +
            "queueMaxMs=${maxQueueNs / 1_000_000} writeMaxMs=${maxWriteNs / 1_000_000} " +
            "gapMaxMs=${maxGapNs / 1_000_000} paceMs=${pacedNs / 1_000_000} " +
            "dx10000=$dx dy10000=$dy"
        clear()
        return message
    }

    private fun clear() {
        owner = null
        previous = emptyList()
        start = emptyList()
        reports = 0
        moves = 0
        maxQueueNs = 0
        maxWriteNs = 0
        maxGapNs = 0
        pacedNs = 0
    }

    private companion object {
        const val MIN_GESTURE_NS = 16_000_000L
    }
}
