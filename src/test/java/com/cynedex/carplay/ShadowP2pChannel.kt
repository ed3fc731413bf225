package com.cynedex.carplay

import android.net.wifi.p2p.WifiP2pManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's WifiP2pManager.initialize builds a Channel without its AsyncChannel, so the real
 * Channel.close() throws there; under this shadow closing a channel does nothing.
 */
@Implements(WifiP2pManager.Channel::class)
class ShadowP2pChannel {
    @Implementation
    protected fun close() = Unit
}
