/*
 * sync loads the persisted source config and writes it only when it changed, or when enabled and
 * visibility is explicitly false. Example: enabled, unchanged, not visible leads to a write and
 * false; a failed load is swallowed only when enabled and visible.
 */
package com.cynedex.carplay

// Returns true only when no rewrite is needed and the current state still holds.
internal object FlymeSourceRegistration {
    fun sync(
        enabled: Boolean,
        visible: () -> Boolean?,
        load: () -> FlymeAudioSourceConfig.PersistedUpdate,
        stillCurrent: () -> Boolean,
        write: (ByteArray) -> Unit,
    ): Boolean {
        // A throwing visibility check counts as unknown.
        val isVisible = runCatching(visible).getOrNull()
        val update = try {
            load()
        } catch (error: Exception) {
            if (!enabled || isVisible != true) throw error
            return stillCurrent()
        }
        if (!update.changed && (!enabled || isVisible != false)) return stillCurrent() && (!enabled || isVisible == true)
        if (!stillCurrent()) return false
        // Returns false after writing so the caller checks again later.
        write(update.bytes)
        return false
    }
}
