/*
 * Opens a Bluetooth RFCOMM socket through the bound BluetoothRfcommService and returns a stream
 * over the file descriptor it sends back. connect blocks a worker thread while the request and the
 * service binding are set up on the main looper. Once both the request and the service Messenger
 * exist, a single OPEN goes out. The service's reply, a binding failure or close then releases the
 * wait. Mutable fields are guarded by lock.
 */
package com.cynedex.carplay.transport

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BluetoothRfcommConnector(private val context: Context) : Closeable {
    private data class OpenRequest(val address: String, val uuid: String, val timeoutMillis: Long)

    private val lock = Any()
    /**
     * Per-instance attempt id sent with OPEN and CANCEL; onReply discards any reply carrying a
     * different id.
     */
    private val id = UUID.randomUUID().toString()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counted down once by the first outcome: a descriptor, a failure or close. A count of 0 is
     * checked throughout to mean the outcome is already decided.
     */
    private val completed = CountDownLatch(1)
    private val replies = Messenger(Handler(Looper.getMainLooper(), ::onReply))

    private var bound = false
    private var request: OpenRequest? = null
    private var remote: Messenger? = null
    /**
     * Ensures only one OPEN even if openIfReady runs from both the service callback and the
     * request block.
     */
    private var openRequested = false
    private var descriptor: ParcelFileDescriptor? = null
    private var failure: IOException? = null
    private var closed = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            synchronized(lock) {
                if (closed) return
                remote = Messenger(binder)
                openIfReady()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // fail is a no-op once an outcome is recorded, so losing the service after success
            // leaves the stored descriptor alone.
            fail("蓝牙连接已中断，将重新建立连接")
        }

        override fun onBindingDied(name: ComponentName) {
            fail("蓝牙连接已中断，将重新建立连接")
        }

        override fun onNullBinding(name: ComponentName) {
            fail("Bluetooth connection service is unavailable")
        }
    }

    internal fun prepare() {
        main.post {
            synchronized(lock) {
                // A repeated prepare, or one after close or after an outcome, does nothing.
                if (closed || bound || completed.count == 0L) return@post
                try {
                    bound = context.bindService(
                        Intent(context, BluetoothRfcommService::class.java),
                        connection,
                        Context.BIND_AUTO_CREATE,
                    )
                    // When bindService returns false no callback will follow, so the waiter is
                    // released with a failure at once.
                    if (!bound) fail("Could not bind the Bluetooth connection service")
                } catch (error: Exception) {
                    fail("Could not bind the Bluetooth connection service", error)
                }
            }
        }
    }

    private fun openIfReady() {
        // Runs under lock from onServiceConnected and from connect's posted block; whichever runs
        // second finds both remote and request set and sends the request.
        val remote = remote ?: return
        val request = request ?: return
        if (closed || openRequested || completed.count == 0L) return
        openRequested = true
        runCatching {
            // Message 1 asks the service to open the connection.
            remote.send(Message.obtain(null, BluetoothRfcommService.OPEN).apply {
                replyTo = replies
                data = Bundle().apply {
                    putString("attempt", id)
                    putString("address", request.address)
                    putString("uuid", request.uuid)
                    putLong("timeout", request.timeoutMillis)
                }
            })
        }.onFailure { fail("Could not start the Bluetooth connection", it) }
    }

    fun connect(
        address: String,
        uuid: String,
        timeoutMillis: Long = BluetoothRfcommService.CONNECT_TIMEOUT_MILLIS,
        cancelled: () -> Boolean,
    ): BluetoothRfcommDuplexStream {
        // The wait below blocks, while binding, service callbacks and replies all need the main
        // looper; on the main thread this check throws IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper())
        main.post {
            synchronized(lock) {
                if (closed) return@post
                request = OpenRequest(address, uuid, timeoutMillis)
                openIfReady()
            }
        }
        // Posted after the request block, so the request is stored before binding starts.
        prepare()
        try {
            // Deadline on the monotonic clock, with 5 s of slack beyond the connect timeout.
            val deadline = SystemClock.elapsedRealtime() + timeoutMillis + 5_000
            // Waits in 100 ms slices so cancellation and the deadline are rechecked even if no
            // reply ever arrives.
            while (!completed.await(100, TimeUnit.MILLISECONDS)) {
                if (cancelled()) throw IOException("Wireless Bluetooth connection was cancelled")
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw BluetoothRfcommTimeoutException("蓝牙连接服务等待超时", address)
                }
            }
            if (cancelled()) throw IOException("Wireless Bluetooth connection was cancelled")
            synchronized(lock) {
                // A recorded failure wins over close; the descriptor is used only when neither
                // happened.
                failure?.let { throw it }
                if (closed) throw IOException("Wireless Bluetooth connection was cancelled")
                val descriptor = descriptor ?: throw IOException("Bluetooth connection returned no stream")
                // Both streams wrap the same descriptor, which the connector still holds, so
                // closing the connector closes it too.
                return BluetoothRfcommDuplexStream(
                    ParcelFileDescriptor.AutoCloseInputStream(descriptor),
                    ParcelFileDescriptor.AutoCloseOutputStream(descriptor),
                    this,
                )
            }
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            close()
            throw IOException("Bluetooth connection was interrupted", error)
        } catch (error: Exception) {
            // Every error path closes the connector, which cancels the attempt and unbinds the
            // service.
            close()
            throw error
        }
    }

    private fun onReply(message: Message): Boolean {
        // Read before locking so a descriptor from an unwanted reply can still be closed; every
        // message is reported as handled.
        val received = message.data.getParcelable<ParcelFileDescriptor>("fd")
        synchronized(lock) {
            // Drops stale replies: those from another attempt, before any OPEN, after close or
            // after an outcome.
            if (closed || !openRequested || message.data.getString("attempt") != id || completed.count == 0L) {
                received?.close()
                return true
            }
            // Reply 3 carries the opened descriptor; reply 5 reports a timeout.
            if (message.what == BluetoothRfcommService.CONNECTED && received != null) {
                descriptor = received
            } else {
                received?.close()
                // Any reply other than CONNECTED with a descriptor is a failure, using the
                // service's error text when present.
                val description = message.data.getString("error") ?: "Bluetooth connection failed"
                failure = if (message.what == BluetoothRfcommService.TIMED_OUT) {
                    BluetoothRfcommTimeoutException(description, request?.address)
                } else {
                    IOException(description)
                }
            }
            completed.countDown()
        }
        return true
    }

    private fun fail(message: String, cause: Throwable? = null) {
        synchronized(lock) {
            if (completed.count == 0L) return
            failure = IOException(message, cause)
            completed.countDown()
        }
    }

    override fun close() {
        synchronized(lock) {
            // Repeated calls return here. The descriptor is closed and the waiter released at
            // once, and service cleanup is deferred to the main thread.
            if (closed) return
            closed = true
            runCatching { descriptor?.close() }
            descriptor = null
            completed.countDown()
        }
        // Queued behind any pending prepare or request block, which will find closed set and
        // return without binding.
        main.post {
            synchronized(lock) {
                runCatching {
                    // Message 2 tells the service to drop this attempt.
                    remote?.send(Message.obtain(null, BluetoothRfcommService.CANCEL).apply {
                        data = Bundle().apply { putString("attempt", id) }
                    })
                }
                remote = null
                // Unbinds only if binding succeeded, and any error from unbinding is discarded.
                if (bound) runCatching { context.unbindService(connection) }
                bound = false
            }
        }
    }
}
