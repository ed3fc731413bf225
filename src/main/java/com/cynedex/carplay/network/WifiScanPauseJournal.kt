package com.cynedex.carplay.network

/**
 * Holds a pending flag whose changes are only adopted once [commit]
 * reports that the new value was stored.
 */
class WifiScanPauseJournal(
    initialPending: Boolean,
    private val commit: (Boolean) -> Boolean,
) {
    var pending = initialPending
        private set

    /**
     * Passes [value] to [commit] and adopts it only if the commit succeeded,
     * so a failed write leaves the previous in-memory state unchanged.
     * Returns the result of the commit.
     */
    fun save(value: Boolean): Boolean {
        val committed = commit(value)
        if (committed) pending = value
        return committed
    }
}
