package com.cynedex.carplay.transport

import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.iap2.wire.Iap2Parameter
import com.cynedex.carplay.iap2.wire.Iap2ParameterList
import com.cynedex.carplay.mfi.MfiAuthenticator
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN for the iAP2 link layer and the MFi authentication exchange that run over a byte stream
 * to the iPhone (in wireless CarPlay, the Bluetooth RFCOMM tunnel). The app hands it the stream, its
 * link settings and the MFi coprocessor (a stand-in too), runs it, sends control messages with
 * [send] and gets the phone's through onFrame. A run plays the phone at the other end through
 * [Phone]. On the stream each control message travels as a control-session message (0x4040,
 * length, message id, parameters); the link packets beneath (synchronisation, acknowledgements,
 * checksums) are not played out. Of the authentication exchange it answers the phone's certificate
 * request with the coprocessor's certificate; every other message reaches the app as it came.
 */
class Iap2Link(
    private val stream: BlockingDuplexByteStream,
    val config: Iap2LinkConfig,
    val mfi: MfiAuthenticator,
    private val onFrame: (Iap2Frame) -> Unit,
    private val log: (String) -> Unit,
) : Closeable {
    @Volatile private var closed = false

    /** Delivers the phone's messages until the stream ends or the link is closed. */
    fun run() {
        log("iAP2 link up: maxOutgoing=${config.maxOutgoing} ackTimeout=${config.acknowledgementTimeoutMillis}ms")
        val reader = Reader()
        try {
            while (!closed) {
                stream.recv(4096, 200)?.let(reader::add)
                for (frame in reader.frames()) {
                    if (frame.id == REQUEST_CERTIFICATE) {
                        send(Iap2Frame(CERTIFICATE, Iap2ParameterList(listOf(Iap2Parameter(0, mfi.certificate)))))
                    } else {
                        onFrame(frame)
                    }
                }
            }
        } catch (e: IOException) {
            if (!closed) log("iAP2 link ended: ${e.message}")
        } finally {
            close()
        }
    }

    @Synchronized
    fun send(frame: Iap2Frame): Boolean = !closed && runCatching { stream.send(encode(frame)) }.isSuccess

    override fun close() {
        closed = true
        runCatching { stream.close() }
    }

    /**
     * The iPhone's end of a tunnel. [tunnel] is the head unit's end, as the RFCOMM connector hands
     * it over; a run sends the phone's messages and reads back what the head unit sent.
     */
    class Phone {
        private val toUnit = Pipe.open()
        private val toPhone = Pipe.open()
        private val received = CopyOnWriteArrayList<Iap2Frame>()

        val tunnel: BlockingDuplexByteStream = BluetoothRfcommDuplexStream(
            Channels.newInputStream(toUnit.source()),
            Channels.newOutputStream(toPhone.sink()),
            Closeable {},
        )

        init {
            Thread({
                val input = Channels.newInputStream(toPhone.source())
                val reader = Reader()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = runCatching { input.read(buffer) }.getOrDefault(-1)
                    if (count < 0) break
                    reader.add(buffer.copyOf(count))
                    received += reader.frames()
                }
            }, "iap2-phone").apply { isDaemon = true }.start()
        }

        fun send(frame: Iap2Frame) {
            val bytes = ByteBuffer.wrap(encode(frame))
            synchronized(toUnit) { while (bytes.hasRemaining()) toUnit.sink().write(bytes) }
        }

        fun received(): List<Iap2Frame> = received.toList()

        /** The phone drops the tunnel. */
        fun end() {
            toUnit.sink().close()
            toPhone.source().close()
        }
    }

    private class Reader {
        private var pending = ByteArray(0)

        fun add(bytes: ByteArray) {
            pending += bytes
        }

        fun frames(): List<Iap2Frame> {
            val frames = mutableListOf<Iap2Frame>()
            while (pending.size >= HEADER) {
                if (pending[0] != START || pending[1] != START) throw IOException("Not a control-session message")
                val length = u16(pending, 2)
                if (length < HEADER) throw IOException("Bad control-session message length $length")
                if (pending.size < length) break
                frames += Iap2Frame(u16(pending, 4), pending.copyOfRange(HEADER, length))
                pending = pending.copyOfRange(length, pending.size)
            }
            return frames
        }
    }

    private companion object {
        const val START: Byte = 0x40
        const val HEADER = 6
        const val REQUEST_CERTIFICATE = 0xAA00
        const val CERTIFICATE = 0xAA01

        fun encode(frame: Iap2Frame): ByteArray {
            val length = HEADER + frame.payload.size
            val header = byteArrayOf(START, START, (length shr 8).toByte(), length.toByte(), (frame.id shr 8).toByte(), frame.id.toByte())
            return header + frame.payload
        }

        fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }
}
