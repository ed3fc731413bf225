package com.cynedex.carplay.transport

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The RFCOMM tunnel as the connector hands it over: the relayed descriptor's two directions. A
 * reader thread drains [input] so that [recv] can wait with a timeout; closing closes both
 * directions and then [owner].
 */
class BluetoothRfcommDuplexStream(
    private val input: InputStream,
    private val output: OutputStream,
    private val owner: Closeable,
) : BlockingDuplexByteStream {
    private val received = LinkedBlockingQueue<ByteArray>()
    private var rest: ByteArray? = null

    init {
        Thread({
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    received.put(buffer.copyOf(count))
                }
            } catch (_: IOException) {
            }
            received.put(END)
        }, "rfcomm-tunnel-read").apply { isDaemon = true }.start()
    }

    /** Up to [maxBytes] received bytes, or null when none came within [timeoutMillis]. */
    @Synchronized
    override fun recv(maxBytes: Int, timeoutMillis: Long): ByteArray? {
        val chunk = rest ?: received.poll(timeoutMillis, TimeUnit.MILLISECONDS) ?: return null
        if (chunk === END) {
            rest = END
            throw IOException("Bluetooth RFCOMM tunnel closed")
        }
        rest = if (chunk.size > maxBytes) chunk.copyOfRange(maxBytes, chunk.size) else null
        return if (chunk.size > maxBytes) chunk.copyOf(maxBytes) else chunk
    }

    override fun send(data: ByteArray) {
        synchronized(output) {
            output.write(data)
            output.flush()
        }
    }

    override fun close() {
        runCatching { input.close() }
        runCatching { output.close() }
        owner.close()
    }

    private companion object {
        val END = ByteArray(0)
    }
}
