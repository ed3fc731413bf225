/*
 * Runs a bound service in its own process that opens one outgoing Bluetooth RFCOMM connection per
 * request and gives the requester a local socket descriptor bridged to it. Requests arrive as
 * Messenger messages handled on the main looper. OPEN starts a connect thread and a timeout, and
 * CANCEL ends the matching attempt. On success, two relay threads copy bytes between the Bluetooth
 * socket and one end of a socket pair, and the other end is sent to the requester. Each ending
 * goes through finishAttempt, which closes the socket, reports any error and kills the process, so
 * a process handles at most one attempt.
 */
package com.cynedex.carplay.transport

import android.annotation.SuppressLint
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class BluetoothRfcommService : Service() {
    /**
     * Starts at 15000 and is changed only by an OPEN request. The timeout message and the catch
     * block in connect both read it.
     */
    private var connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
    private var bridge: ParcelFileDescriptor? = null
    private val handler = Handler(Looper.getMainLooper(), ::handleMessage)
    private val messenger = Messenger(handler)
    private val socket = AtomicReference<BluetoothSocket?>()
    /**
     * Holds the id of the one accepted attempt and is never cleared, so every later OPEN is
     * refused until the process dies.
     */
    private var attempt: String? = null
    private var peer: Messenger? = null
    /**
     * Volatile because the connect thread reads it while the main thread sets it.
     */
    @Volatile
    private var finishing = false

    private val timeout = Runnable {
        finishAttempt("Bluetooth RFCOMM connect timed out after ${connectTimeoutMillis}ms", timedOut = true)
    }

    override fun onCreate() {
        super.onCreate()
        // Creation fails unless the process name ends with the ":rfcomm" suffix.
        check(isWorkerProcess()) { "RFCOMM must run in its private process" }
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    private fun handleMessage(message: Message): Boolean {
        // A message without an attempt id is dropped but still reported as handled.
        val id = message.data.getString(ID) ?: return true
        when (message.what) {
            OPEN -> {
                if (attempt != null) {
                    // Any OPEN after the first gets FAILED with its own id, and the running
                    // attempt is left alone.
                    reply(message.replyTo, FAILED, id, "上一次蓝牙连接正在清理，请稍后重试")
                    return true
                }
                attempt = id
                peer = message.replyTo
                val address = message.data.getString(ADDRESS)
                val uuid = message.data.getString(UUID_KEY)
                // The requested timeout is clamped to 15000–17000 ms. For example, 5000 becomes
                // 15000 and 30000 becomes 17000.
                connectTimeoutMillis = message.data
                    .getLong(TIMEOUT, CONNECT_TIMEOUT_MILLIS)
                    .coerceIn(CONNECT_TIMEOUT_MILLIS, 17_000L)
                handler.postDelayed(timeout, connectTimeoutMillis)
                Thread({ connect(id, address, uuid) }, "rfcomm-connect").apply {
                    isDaemon = true
                }.start()
            }
            // A CANCEL carrying any other id is ignored.
            CANCEL -> if (attempt == id) finishAttempt()
        }
        return true
    }

    @SuppressLint("MissingPermission")
    private fun connect(id: String, address: String?, uuid: String?) {
        val started = SystemClock.elapsedRealtime()
        try {
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter
                ?: error("Bluetooth adapter is unavailable")
            val created = adapter.getRemoteDevice(requireNotNull(address))
                .createRfcommSocketToServiceRecord(UUID.fromString(requireNotNull(uuid)))
            socket.set(created)
            // Checks again after the socket is published, so a finish that ran before set still
            // gets the socket closed.
            if (finishing) {
                socket.getAndSet(null)?.close()
                return
            }
            // Blocks until connected, or until finishAttempt closes the socket, which makes this
            // call throw.
            created.connect()
            val fds = ParcelFileDescriptor.createSocketPair()
            handler.post {
                // Closes both ends if the attempt ended while connect was completing.
                if (attempt != id || finishing) {
                    fds.forEach { runCatching { it.close() } }
                    return@post
                }
                bridge = fds[0]
                handler.removeCallbacks(timeout)
                val connected = Message.obtain(null, CONNECTED).apply {
                    data = Bundle().apply {
                        putString(ID, id)
                        putParcelable(FD, fds[1])
                    }
                }
                val sent = runCatching { checkNotNull(peer) { "RFCOMM owner disappeared" }.send(connected) }
                // The requester's end is closed here after the send, whether or not the send
                // succeeded.
                fds[1].close()
                sent.onFailure { finishAttempt(); return@post }
                // Pump bytes in both directions between the Bluetooth socket and the local socket pair.
                relay {
                    created.inputStream.copyTo(
                        ParcelFileDescriptor.AutoCloseOutputStream(fds[0]),
                    )
                }
                relay {
                    ParcelFileDescriptor.AutoCloseInputStream(fds[0])
                        .copyTo(created.outputStream)
                }
            }
        } catch (error: Exception) {
            // Reports a timeout only when more than the default was requested and at least 15000
            // ms have passed. For example, with 17000 requested, a failure at 16000 ms counts as a
            // timeout, but one at 3000 ms does not.
            val timedOut = connectTimeoutMillis > CONNECT_TIMEOUT_MILLIS &&
                SystemClock.elapsedRealtime() - started >= CONNECT_TIMEOUT_MILLIS
            handler.post {
                if (attempt == id) finishAttempt(error.message ?: "Bluetooth RFCOMM connection failed", timedOut)
            }
        }
    }

    /**
     * Runs copy on a daemon thread and posts finishAttempt once it stops, even if it threw.
     */
    private fun relay(copy: () -> Unit) = Thread({
        try {
            copy()
        } catch (_: Exception) {
        } finally {
            handler.post { finishAttempt() }
        }
    }, "rfcomm-relay").apply { isDaemon = true }.start()

    private fun finishAttempt(error: String? = null, timedOut: Boolean = false) {
        // Only the first call acts, so relays, timeout, cancel and onDestroy can all call it.
        if (finishing) return
        finishing = true
        handler.removeCallbacks(timeout)
        // Reports the outcome to the owner and then ends this private process.
        val terminate = object : Runnable {
            override fun run() {
                handler.removeCallbacks(this)
                // Only outcomes that carry an error are reported. A cancel or a relay ending just
                // kills the process.
                if (error != null && attempt != null) {
                    reply(peer, if (timedOut) TIMED_OUT else FAILED, attempt!!, error)
                }
                Process.killProcess(Process.myPid())
            }
        }
        // getAndSet ensures only one caller ever closes the socket.
        val active = socket.getAndSet(null)
        if (active == null) {
            terminate.run()
            return
        }
        // Terminates after 250 ms even if close hangs. When the posted terminate runs first, it
        // removes this delayed copy.
        handler.postDelayed(terminate, SOCKET_CLOSE_GRACE_MILLIS)
        Thread({
            runCatching { active.close() }
            handler.post(terminate)
        }, "rfcomm-close").apply { isDaemon = true }.start()
    }

    override fun onDestroy() {
        finishAttempt()
        super.onDestroy()
    }

    /**
     * Sends the id and error to target and ignores any send failure.
     */
    private fun reply(target: Messenger?, what: Int, id: String, error: String?) {
        runCatching {
            target?.send(Message.obtain(null, what).apply {
                data = Bundle().apply {
                    putString(ID, id)
                    putString(ERROR, error)
                }
            })
        }
    }

    companion object {
        const val OPEN = 1
        const val CANCEL = 2
        const val CONNECTED = 3
        const val FAILED = 4
        const val TIMED_OUT = 5
        const val ID = "attempt"
        const val ADDRESS = "address"
        const val UUID_KEY = "uuid"
        const val TIMEOUT = "timeout"
        const val FD = "fd"
        const val ERROR = "error"
        const val PROCESS_SUFFIX = ":rfcomm"
        const val CONNECT_TIMEOUT_MILLIS = 15_000L
        private const val SOCKET_CLOSE_GRACE_MILLIS = 250L

        /**
         * Uses Application.getProcessName on API 28 and later, otherwise the text before the first
         * NUL in /proc/self/cmdline. Returns false when neither gives a name.
         */
        fun isWorkerProcess(): Boolean {
            val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching { Application.getProcessName() }.getOrNull()
            } else {
                null
            }?.takeIf { it.isNotBlank() } ?: runCatching {
                File("/proc/self/cmdline").readText().substringBefore('\u0000')
            }.getOrNull()
            return name?.endsWith(PROCESS_SUFFIX) == true
        }
    }
}
