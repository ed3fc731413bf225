/*
 * Accepts plain TCP connections and disables Nagle's algorithm on each. It then wraps each one in
 * a server-mode SSLSocket that closes the underlying socket along with it, and returns that as a
 * TlsSocket.
 */
package com.cynedex.carplay

import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class TlsServerSocket(private val tls: SSLSocketFactory) : ServerSocket() {
    override fun accept(): Socket {
        val raw = Socket()
        implAccept(raw)
        raw.tcpNoDelay = true
        return (tls.createSocket(raw, raw.inetAddress.hostAddress, raw.port, true) as SSLSocket)
            .also { it.useClientMode = false }.let(::TlsSocket)
    }
}
