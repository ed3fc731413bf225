/*
 * A queued reconnect that restarts CarPlay only while it is still the host's pending, scheduled
 * request. It clears pendingReconnect and reconnectScheduled before the other checks, so a request
 * cancelled by shutdown, an open menu without ignoreMenu, a handshake reset, a generation change
 * or a false condition is not retried.
 */
package com.cynedex.carplay

class ReconnectAfterLossPending internal constructor(
        override var description: String,
        override var condition: (() -> Boolean)?,
        private val host: CarPlayHostActivity,
        private val ignoreMenu: Boolean,
        private val generation: Int
    ) : CarPlayHostActivity.ReconnectRequest {
        override fun run() {
            if (host.pendingReconnect !== this || !host.reconnectScheduled) return
            host.pendingReconnect = null
            host.reconnectScheduled = false
            if (host.shuttingDown.get()) return
            if (host.menuOpen && !ignoreMenu) return
            if (host.handshakeResetInProgress) return
            // Drop the request if the restart generation changed after it was queued.
            if (generation != host.restartGeneration) return
            val gate = condition
            // A null condition adds no extra gate.
            if (gate != null && !gate()) return
            host.restartCarPlay("Reconnecting after $description")
        }
    }
