/*
 * Holds one process-wide CarPlay session so it outlives the object that started it. A caller
 * records its controller, sink, sizes and stop callback with store, and a later caller can reuse
 * them through snapshot. All state changes are synchronized on this object. Calls that pass a
 * candidate take effect only while that candidate is the stored owner. clear resets everything, or
 * only the state of an expected controller.
 */
package com.cynedex.carplay

import android.graphics.Bitmap
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.media.AndroidMediaSink
import com.cynedex.carplay.orchestration.CarPlayController

object CarPlayBackgroundSession {
    /**
     * Built only by snapshot, and only when both a controller and a sink are stored.
     */
    data class Snapshot(
        val controller: CarPlayController,
        val sink: AndroidMediaSink,
        val width: Int,
        val height: Int,
        val videoWidth: Int,
        val videoHeight: Int,
        val fastViewAreaSizes: List<Pair<Int, Int>>,
        val fullscreenWindowSize: Pair<Int, Int>?
    )

    private var controller: CarPlayController? = null
    private var sink: AndroidMediaSink? = null
    private var width = 0
    private var height = 0
    private var videoWidth = 0
    private var videoHeight = 0
    private var fastViewAreaSizes: List<Pair<Int, Int>> = emptyList()
    private var fullscreenWindowSize: Pair<Int, Int>? = null
    private var retainedMainFrame: Pair<AirPlaySession, Bitmap>? = null
    private var releaseMediaControls: (() -> Unit)? = null
    /**
     * Receives a completion callback that the stop logic must invoke when it finishes; until then
     * stopping stays true and later stop calls just queue.
     */
    private var stopAction: ((() -> Unit) -> Unit)? = null
    /**
     * Compared by identity, so only the exact object passed to store counts as owner.
     */
    private var owner: Any? = null
    private var stopping = false
    private val stopWaiters = mutableListOf<() -> Unit>()
    private var bluetoothMusicBootstrappedSession: AirPlaySession? = null

    /** Deactivating also drops the retained main frame. */
    @Volatile
    var active: Boolean = false
        @Synchronized set(value) {
            field = value
            if (!value) {
                retainedMainFrame = null
            }
        }

    @Synchronized fun saveMainFrame(candidate: Any, session: AirPlaySession, frame: Bitmap) {
        if (active && owner === candidate) {
            retainedMainFrame = session to frame
        }
    }

    @Synchronized fun mainFrame(session: AirPlaySession): Bitmap? =
        retainedMainFrame?.takeIf { it.first === session }?.second

    /**
     * Returns true only the first time a given session claims; clear resets the record, so the
     * same session can claim again afterwards.
     */
    fun claimBluetoothMusicBootstrap(session: AirPlaySession): Boolean = synchronized(this) {
        if (bluetoothMusicBootstrappedSession === session) return@synchronized false
        bluetoothMusicBootstrappedSession = session
        true
    }

    @Synchronized fun isOwner(candidate: Any): Boolean = owner === candidate

    @Synchronized fun hasSession(): Boolean = stopAction != null || stopping

    @Synchronized fun hasReusableSession(): Boolean = stopAction != null && !stopping

    fun stop(completion: () -> Unit = {}) {
        val action = synchronized(this) {
            if (stopping) {
                // A stop is already running; this completion runs when it finishes.
                stopWaiters.add(completion)
                return
            }
            stopAction?.also {
                stopping = true
                stopWaiters.add(completion)
            }
        }
        // With no stored stop callback there is nothing to stop, so the completion runs at once on
        // the caller's thread.
        if (action == null) completion()
        else action {
            val waiters: List<() -> Unit>
            // Waiters are copied and cleared under the lock but invoked outside it, so completions
            // run without holding the lock, and a stop call made from one starts a fresh stop.
            synchronized(this) {
                stopping = false
                waiters = stopWaiters.toList()
                stopWaiters.clear()
            }
            waiters.forEach { it() }
        }
    }

    @Synchronized fun updateFullscreenWindowSize(candidate: Any, size: Pair<Int, Int>) {
        if (owner === candidate) {
            fullscreenWindowSize = size
        }
    }

    @Synchronized fun snapshot(): Snapshot? =
        controller?.let { activeController ->
            sink?.let { activeSink ->
                Snapshot(
                    activeController,
                    activeSink,
                    width, height, videoWidth, videoHeight,
                    fastViewAreaSizes, fullscreenWindowSize
                )
            }
        }

    @Synchronized
    fun store(
        controller: CarPlayController,
        sink: AndroidMediaSink,
        width: Int,
        height: Int,
        videoWidth: Int,
        videoHeight: Int,
        owner: Any,
        fastViewAreaSizes: List<Pair<Int, Int>>,
        fullscreenWindowSize: Pair<Int, Int>?,
        releaseMediaControls: () -> Unit = {},
        stop: (() -> Unit) -> Unit
    ) {
        // The old release callback runs only when ownership changes; a store by the same owner
        // replaces it without invoking it.
        if (this.owner !== owner) this.releaseMediaControls?.invoke()
        this.releaseMediaControls = releaseMediaControls
        stopAction = stop
        this.owner = owner
        this.controller = controller
        this.sink = sink
        this.width = width
        this.height = height
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        this.fastViewAreaSizes = fastViewAreaSizes.toList()
        this.fullscreenWindowSize = fullscreenWindowSize
    }

    @Synchronized
    fun clear(expected: CarPlayController? = null, keepOwner: Boolean = false) {
        // With an expected controller, a caller whose controller has already been replaced leaves
        // the newer session untouched.
        if (expected == null || controller === expected) {
            releaseMediaControls?.invoke()
            releaseMediaControls = null
            controller = null
            bluetoothMusicBootstrappedSession = null
            sink = null
            // With keepOwner, the owner and stop callback survive, so hasSession stays true and a
            // later stop can still run.
            if (!keepOwner) {
                stopAction = null
                owner = null
            }
            active = false
            width = 0
            height = 0
            videoWidth = 0
            videoHeight = 0
            fastViewAreaSizes = emptyList()
            fullscreenWindowSize = null
        }
    }
}
