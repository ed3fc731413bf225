/*
 * Plays a muted clip in a loop between its start and end times on a transparent TextureView,
 * scaled to fit or fill the view. play records the clip and opens a MediaPlayer once a surface
 * texture exists. Preparation leads to a seek to the start, seek completion starts playback and a
 * 25 ms poll, and reaching the end or the deadline seeks back again. stop releases the player and
 * surface and resets every flag. Exceptions and player errors go through fail, which stops and
 * then calls onFailure.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import kotlin.math.max
import kotlin.math.min

class ConnectionVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    var onFirstFrame: (() -> Unit)? = null
    var onFailure: (() -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private var clip: ConnectionIntroStore.Clip? = null
    private var player: MediaPlayer? = null
    private var output: Surface? = null
    private var enabled = false
    private var prepared = false
    private var seeking = false
    private var frameReported = false
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Value of elapsedRealtime at which the current pass must restart, so a loop restarts even if
     * currentPosition never reaches endMs.
     */
    private var loopDeadline = 0L

    // Polls playback and jumps back to the clip start once its end or the loop deadline is reached.
    private val checkEnd = object : Runnable {
        override fun run() {
            val current = player ?: return
            val selected = clip ?: return
            // Polling pauses while a seek is pending; seek completion reposts it through
            // startLoop.
            if (!enabled || !prepared || seeking) return
            try {
                if (current.currentPosition >= selected.endMs || SystemClock.elapsedRealtime() >= loopDeadline) {
                    current.pause()
                    seekStart(current)
                } else {
                    handler.postDelayed(this, 25L)
                }
            } catch (_: Exception) {
                fail()
            }
        }
    }

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    fun play(value: ConnectionIntroStore.Clip) {
        // Repeating the same clip while enabled is a no-op, so playback is not restarted.
        if (clip == value && enabled) return
        stop()
        clip = value
        enabled = true
        // Without a texture yet, onSurfaceTextureAvailable opens the player later.
        if (isAvailable) open()
    }

    fun stop() {
        enabled = false
        handler.removeCallbacks(checkEnd)
        prepared = false
        seeking = false
        frameReported = false
        val current = player
        // Clearing player before release makes late callbacks from the old instance fail their
        // identity checks against player.
        player = null
        runCatching { current?.setSurface(null) }
        runCatching { current?.release() }
        output?.release()
        output = null
    }

    private fun open() {
        val selected = clip ?: return
        val texture = surfaceTexture ?: return
        // Both play and onSurfaceTextureAvailable call open, so an existing player blocks a second
        // one.
        if (!enabled || player != null) return
        try {
            val nextOutput = Surface(texture)
            output = nextOutput
            val current = MediaPlayer()
            player = current
            current.setVolume(0f, 0f)
            current.setSurface(nextOutput)
            current.setOnVideoSizeChangedListener { mediaPlayer, width, height ->
                if (player !== mediaPlayer) return@setOnVideoSizeChangedListener
                videoWidth = width
                videoHeight = height
                updateTransform()
            }
            current.setOnPreparedListener { mediaPlayer ->
                if (player !== mediaPlayer || !enabled) return@setOnPreparedListener
                prepared = true
                // A clip starting at 0 ms needs no seek and starts at once.
                if (selected.startMs == 0) startLoop(mediaPlayer) else seekStart(mediaPlayer)
            }
            current.setOnSeekCompleteListener { mediaPlayer ->
                if (player !== mediaPlayer || !enabled || !seeking) return@setOnSeekCompleteListener
                seeking = false
                startLoop(mediaPlayer)
            }
            current.setOnCompletionListener { mediaPlayer ->
                if (player === mediaPlayer && enabled) seekStart(mediaPlayer)
            }
            current.setOnErrorListener { mediaPlayer, _, _ ->
                if (player === mediaPlayer) fail()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            current.setDataSource(selected.file.absolutePath)
            current.prepareAsync()
        } catch (_: Exception) {
            fail()
        }
    }

    private fun seekStart(current: MediaPlayer) {
        val selected = clip ?: return
        seeking = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                current.seekTo(selected.startMs.toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                current.seekTo(selected.startMs)
            }
        } catch (_: Exception) {
            fail()
        }
    }

    private fun startLoop(current: MediaPlayer) {
        val selected = clip ?: return
        try {
            current.start()
            // For startMs 1000 and endMs 4000, the deadline is 3000 ms after start().
            loopDeadline = SystemClock.elapsedRealtime() + (selected.endMs - selected.startMs)
            handler.removeCallbacks(checkEnd)
            handler.post(checkEnd)
        } catch (_: Exception) {
            fail()
        }
    }

    private fun fail() {
        stop()
        onFailure?.invoke()
    }

    private fun updateTransform() {
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val scaleX = width.toFloat() / videoWidth
        val scaleY = height.toFloat() / videoHeight
        // For a 1000x500 view and 1920x1080 video, scaleX is about 0.521 and scaleY about 0.463.
        // Fit picks 0.463 (889x500, letterboxed) and fill picks 0.521 (1000x563, cropped).
        val scale = if (clip?.fill == true) max(scaleX, scaleY) else min(scaleX, scaleY)
        setTransform(Matrix().apply {
            // TextureView stretches the video to the view's size, so dividing by the view size
            // restores the aspect ratio, scaled about the centre.
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        open()
        updateTransform()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTransform()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Keep the enabled state so playback resumes when a new surface becomes available.
        val shouldReopen = enabled
        stop()
        enabled = shouldReopen
        // Returning true lets the view release the old SurfaceTexture.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (!enabled || !prepared) return
        val current = player ?: return
        if (frameReported) return
        frameReported = true
        handler.post {
            // The callback runs later, so it fires only if the same player and surface are still
            // active.
            if (enabled && prepared && player === current && surfaceTexture === surface) {
                onFirstFrame?.invoke()
            }
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }
}
