/*
 * Contract for a closable, blocking two-way byte stream whose timed receive may return null.
 */
package com.cynedex.carplay.transport

import java.io.Closeable

interface BlockingDuplexByteStream : Closeable {
    fun recv(maxBytes: Int, timeoutMillis: Long): ByteArray?
    fun send(data: ByteArray)
}
