package com.cynedex.carplay.network

import java.io.IOException

/** A step in finding the phone's CarPlay control service on the wireless network and asking it to connect. */
sealed class CarPlayBonjourEvent {
    /** Browsing reached [stage]; the counts are the phone addresses of each family known so far. */
    class Discovery(val stage: String, val ipv4Count: Int, val ipv6Count: Int) : CarPlayBonjourEvent()

    class Resolved(val endpoint: CarPlayBonjourEndpoint) : CarPlayBonjourEvent()

    /** The connect request: the attempts made and the HTTP status line received, or the last error. */
    class Probed(val attempts: Int, val statusLine: String?, val error: IOException?) : CarPlayBonjourEvent()
}
