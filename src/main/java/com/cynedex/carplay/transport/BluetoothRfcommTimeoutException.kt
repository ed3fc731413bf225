/*
 * IOException for an RFCOMM connect timeout, optionally carrying the peer's address.
 */
package com.cynedex.carplay.transport

import java.io.IOException

class BluetoothRfcommTimeoutException(
    message: String,
    val peerAddress: String? = null,
) : IOException(message)
