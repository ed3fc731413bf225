/*
 * Lists the two transports a connection can use, wired and wireless.
 */
package com.cynedex.carplay.orchestration

enum class CarPlayTransport {
    WIRED,
    WIRELESS,
}
