/*
 * Holds one resolved Bonjour service: its name, host, port and optional Bluetooth id.
 */
package com.cynedex.carplay.network

data class CarPlayBonjourEndpoint(
    val serviceName: String,
    val host: String,
    val port: Int,
    val bluetoothId: String?
)
