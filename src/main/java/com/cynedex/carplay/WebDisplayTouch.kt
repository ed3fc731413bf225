/*
 * Turns encoded touch input from one client at a time into AirPlay contact reports over two fixed
 * slots. submit parses and checks the input, then sends a full slot list through send. The first
 * client to press holds the surface until its contacts lift, or until LEASE_MS passes with no
 * input from it. slots keep the last list send accepted, and every public method is synchronized
 * over this shared state.
 */
package com.cynedex.carplay

import com.cynedex.carplay.airplay.AirPlayContact

class WebDisplayTouch(
    private val send: (List<AirPlayContact>) -> Boolean,
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    /**
     * Each slot's index is its contact id, and every slot starts lifted at the origin.
     */
    private val slots = MutableList(SLOTS) { AirPlayContact(it, 0.0, 0.0, false) }
    private var owner: String? = null
    private var touchedAt = 0L
    private var pressedAt = 0L

    @Synchronized
    fun submit(
        client: String,
        value: String,
        now: Long,
    ): Boolean {
        require(client.matches(Regex("")))
        val next =
            value.takeIf(String::isNotEmpty)?.split(*charArrayOf()).orEmpty()
                .map { text ->
                    text.split(',').also { require(it.size == 3) }
                        .let { parts ->
                            AirPlayContact(parts[0].toInt(), parts[1].toDouble(), parts[2].toDouble(), true)
                        }
                }
        // Rejects more than two contacts, duplicate ids, ids outside the slots, or coordinates
        // outside the unit square, throwing before any state changes.
        require(
            next.size <= SLOTS &&
                next.map(AirPlayContact::id).let { ids -> ids.distinct().size == ids.size } &&
                next.all { contact ->
                    contact.id in 0 until SLOTS &&
                        contact.x.isFinite() &&
                        contact.x in 0.0..1.0 &&
                        contact.y.isFinite() &&
                        contact.y in 0.0..1.0
                },
        )

        // Expiring first lets another client take over a lapsed lease, for example touchedAt 1000
        // and now 2500.
        expire(now)
        if (owner != null && owner != client) return false
        // Keep a press down for at least MIN_PRESS_MS before lifting it.
        if (next.isEmpty() && owner == client) {
            // For example, pressed at 100 and lifted at 110 sleeps 20 ms while holding the lock.
            val wait = MIN_PRESS_MS - (now - pressedAt)
            if (wait > 0) sleep(wait)
        }
        val contacts =
            (0 until SLOTS).map { id ->
                next.firstOrNull { it.id == id } ?: slots[id].copy(down = false)
            }
        if (!report(contacts)) return false
        // Set only when a press begins, not on each move.
        if (owner == null && next.isNotEmpty()) pressedAt = now
        touchedAt = now
        owner = next.takeIf(List<*>::isNotEmpty)?.let { client }
        return true
    }

    @Synchronized
    fun expire(now: Long) {
        if (owner != null && now - touchedAt >= LEASE_MS) release()
    }

    @Synchronized
    fun release(client: String) {
        if (owner == client) release()
    }

    @Synchronized
    fun release() {
        if (owner != null) {
            // The send result is ignored here, so owner is cleared even if the lift is not
            // delivered.
            report(slots.map { it.copy(down = false) })
        }
        owner = null
    }

    private fun report(next: List<AirPlayContact>): Boolean {
        // slots change only after send accepts, so a failed send leaves owner and timestamps
        // untouched.
        if (!send(next)) return false
        next.forEachIndexed { index, contact -> slots[index] = contact }
        return true
    }

    private companion object {
        const val LEASE_MS = 1_500L
        const val MIN_PRESS_MS = 30L
        const val SLOTS = 2
    }
}
