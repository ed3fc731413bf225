/*
 * IOException for a rejected P2P creation, carrying an integer reason code.
 */
package com.cynedex.carplay.network

import java.io.IOException

internal class P2pCreateRejected(
    val reason: Int,
    message: String,
) : IOException(message)
