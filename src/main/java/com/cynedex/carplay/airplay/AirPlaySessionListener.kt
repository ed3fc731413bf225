package com.cynedex.carplay.airplay

/** Session events; callbacks may arrive off the main thread. */
interface AirPlaySessionListener {
    @Deprecated("TRACE lines reach onDebugLog with a \"TRACE \" prefix")
    val wantsTrace: Boolean get() = false

    fun onSessionActive(session: AirPlaySession)

    fun onViewAreaSent(session: AirPlaySession, index: Int)

    /** received counts the phone's keepalives; gapMillis < 0 marks the first. */
    fun onKeepAlive(session: AirPlaySession, received: Long, gapMillis: Long)

    fun onHostUiRequested(session: AirPlaySession)

    fun onDebugLog(message: String)

    fun onTransportError(message: String)

    fun onSessionEnded(session: AirPlaySession)

    fun onRouteGuidance(active: Boolean, detail: String)

    fun onRouteGuidanceInfo(info: RouteGuidanceInfo)
}
