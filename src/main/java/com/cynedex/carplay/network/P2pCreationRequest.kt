/*
 * Pairs a creation mode with an optional frequency in MHz, null by default.
 */
package com.cynedex.carplay.network

data class P2pCreationRequest(
    val mode: P2pCreationMode,
    val frequencyMHz: Int? = null,
)
