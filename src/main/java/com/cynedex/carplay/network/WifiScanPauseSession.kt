package com.cynedex.carplay.network

/**
 * Keeps Wi-Fi connectivity scans paused while any owner is still current. The journal learns that
 * a restore is pending before scans are switched off, and forgets it only once they are back on, so
 * a crash or reboot in between leaves the restore to [recover].
 */
class WifiScanPauseSession(
    private val setEnabled: (Boolean) -> WifiScanSwitchResult,
    private val pending: () -> Boolean,
    private val save: (Boolean) -> Boolean,
) {
    class Result(val paused: Boolean, val reason: String)

    private val owners = LinkedHashMap<Any, () -> Boolean>()
    private var paused = false

    fun acquire(owner: Any, current: () -> Boolean): Result {
        owners[owner] = current
        prune()
        if (owner !in owners) return Result(false, "stale")
        if (paused) return Result(true, "shared")
        if (!save(true)) return Result(false, "journal")
        val result = setEnabled(false)
        paused = result == WifiScanSwitchResult.DONE
        // Only a refusal is sure to have left scans on; an unknown outcome keeps the restore pending.
        if (result == WifiScanSwitchResult.UNSUPPORTED || result == WifiScanSwitchResult.DENIED) save(false)
        return Result(paused, result.name)
    }

    /** Returns whether scans are on again (or were never paused) once this owner has left. */
    fun release(owner: Any): Boolean {
        owners.remove(owner)
        return recover()
    }

    fun recoveryPending(): Boolean {
        prune()
        return owners.isEmpty() && (paused || pending())
    }

    fun recover(): Boolean {
        prune()
        if (owners.isNotEmpty()) return false
        if (!paused && !pending()) return true
        if (setEnabled(true) != WifiScanSwitchResult.DONE) return false
        paused = false
        return save(false)
    }

    private fun prune() {
        owners.entries.removeAll { !it.value() }
    }
}
