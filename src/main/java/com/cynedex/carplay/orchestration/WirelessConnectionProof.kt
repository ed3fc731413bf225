/*
 * Every method locks the instance. begin arms a generation and callback, and activate binds a
 * session. The authenticated and rendered calls set flags. end unbinds the session but keeps the
 * callback, so a later session of that generation can still confirm.
 */
package com.cynedex.carplay.orchestration

/**
 * Runs the confirmation once the session of the current generation is both authenticated and
 * rendered. Calls for another generation or another session are ignored.
 */
class WirelessConnectionProof<S : Any> {
    private var generation = -1
    private var session: S? = null
    private var authenticated = false
    private var rendered = false
    private var confirmation: (() -> Unit)? = null

    @Synchronized
    fun begin(generation: Int, confirmation: () -> Unit) {
        clear()
        this.generation = generation
        this.confirmation = confirmation
    }

    @Synchronized
    fun activate(generation: Int, session: S) {
        // Re-activating the same session is ignored so its flags survive; a new session starts
        // with both flags false.
        if (this.generation != generation || this.session === session) return
        this.session = session
        authenticated = false
        rendered = false
    }

    @Synchronized
    fun authenticated(generation: Int) {
        // Unlike rendered, this accepts any active session rather than checking identity.
        if (this.generation != generation || session == null) return
        authenticated = true
        confirmIfReady()
    }

    @Synchronized
    fun rendered(generation: Int, session: S) {
        if (this.generation != generation || this.session !== session) return
        rendered = true
        confirmIfReady()
    }

    @Synchronized
    fun end(generation: Int, session: S) {
        if (this.generation != generation || this.session !== session) return
        this.session = null
        authenticated = false
        rendered = false
    }

    @Synchronized
    fun clear() {
        generation = -1
        session = null
        authenticated = false
        rendered = false
        confirmation = null
    }

    private fun confirmIfReady() {
        if (!authenticated || !rendered) return
        val action = confirmation ?: return
        // Cleared before running so the action fires at most once per begin; it runs while the
        // lock is held.
        confirmation = null
        action()
    }
}
