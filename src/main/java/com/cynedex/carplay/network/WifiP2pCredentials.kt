/*
 * Name and passphrase a phone uses to join the group.
 */
package com.cynedex.carplay.network

data class WifiP2pCredentials(
    val ssid: String,
    val passphrase: String,
)
