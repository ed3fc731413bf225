/*
 * Reads the connected network id and enables, disables, disconnects or reconnects station
 * networks.
 */
package com.cynedex.carplay

internal interface StaWifiControl {
    fun connectedNetworkId(): Int
    fun enableNetwork(netId: Int): Boolean
    fun disableNetwork(netId: Int): Boolean
    fun disconnect()
    fun reconnect()
}
