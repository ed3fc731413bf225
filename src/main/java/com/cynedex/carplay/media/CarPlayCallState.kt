/*
 * Holds whether CarPlay reports a call, along with the last reported status code. report always
 * stores the status but notifies listeners only when presence flips. reset clears both values and
 * sends false only if a call was present. Listener exceptions are swallowed, and listeners run
 * while the object's lock is held.
 */
package com.cynedex.carplay.media

import java.util.concurrent.CopyOnWriteArraySet

/** Tracks whether CarPlay reports a call and notifies listeners when that changes. */
object CarPlayCallState {
    @Volatile private var present = false
    @Volatile private var status: Int? = null
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    val callPresent: Boolean get() = present
    val callStatus: Int? get() = status

    fun addListener(listener: (Boolean) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (Boolean) -> Unit) { listeners.remove(listener) }

    /** Returns true only when the observable presence changed. */
    fun report(active: Boolean, status: Int?): Boolean {
        synchronized(this) {
            // The status is updated even when presence is unchanged, so callStatus can change
            // while report returns false.
            this.status = status
            if (active == present) return false
            present = active
            listeners.forEach { listener ->
                runCatching { listener(active) }
            }
        }
        return true
    }

    @Synchronized
    fun reset() {
        val previous = present
        present = false
        status = null
        // A reset while no call is present notifies nobody.
        if (previous) {
            listeners.forEach { runCatching { it(false) } }
        }
    }
}
