package com.cynedex.carplay.network

/** The Bluetooth radio as a radio reset sees it: its adapter state, and the requests to switch it. */
interface RfcommRecoveryRadio {
    fun state(): Int
    fun disable(): Boolean
    fun enable(): Boolean
}
