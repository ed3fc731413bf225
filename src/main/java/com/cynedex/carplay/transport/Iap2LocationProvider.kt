package com.cynedex.carplay.transport

/** Source of NMEA sentence blocks for iAP2 location information. */
interface Iap2LocationProvider : AutoCloseable {
    /** Returns the latest NMEA sentence text. */
    fun latestNmea(): String

    /** Starts location updates. */
    fun start(): Boolean

    /** Stops location updates. */
    fun stop()

    /** Location component IDs this provider can supply. */
    @Throws(InterruptedException::class)
    fun supportedComponents(): Set<Int> = setOf(1, 2)

    /**
     * By default, prewarming just starts updates and reports start's result.
     */
    fun prewarm(): Boolean = start()

    /**
     * Closing only stops updates, so implementations holding other resources must override it.
     */
    override fun close() = stop()

    /** Receives the component IDs requested by the accessory. */
    fun onRequested(components: Set<Int>) = Unit
}
