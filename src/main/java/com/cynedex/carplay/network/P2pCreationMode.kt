/*
 * Five ways to create a P2P group: aligned or fixed at 5 or 2 GHz, or the system default.
 */
package com.cynedex.carplay.network

enum class P2pCreationMode {
    ALIGNED_5_GHZ,
    ALIGNED_2_GHZ,
    FIXED_5_GHZ,
    FIXED_2_GHZ,
    SYSTEM_DEFAULT,
}
