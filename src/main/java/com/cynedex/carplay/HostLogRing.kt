package com.cynedex.carplay

/** The most recent log lines, in memory, for the host's log view and diagnostic reports. */
object HostLogRing {
    private const val CAPACITY = 500
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        if (lines.size == CAPACITY) lines.removeFirst()
        lines.addLast(line)
    }

    /** Oldest first. */
    @Synchronized
    fun lines(): List<String> = lines.toList()
}
