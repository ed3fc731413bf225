/*
 * Covers the wait for a connection with a full-screen layer that shows a selected video clip, a
 * drawn animation, or a view from fallbackFactory, and fades itself out once update reports ready.
 * Each update call feeds waitState, resets per-cycle flags when a new wait cycle begins, and then
 * picks video, artwork or fallback from how long the wait has lasted against FALLBACK_MS. The
 * three children are created lazily and removed when no longer needed, and stopVideo and
 * showArtwork call each other so only one child shows at a time. Building the fallback is deferred
 * to a main-looper idle moment. pause, release and window detach cancel the timer, the animations
 * and the idle handler.
 */
package com.cynedex.carplay

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible

class ConnectionIntroView(
    context: Context,
    private val fallbackFactory: () -> View,
    private val log: (String) -> Unit
) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val waitState = ConnectionIntroState()
    private var video: ConnectionVideoView? = null
    private var fallback: View? = null
    private var artwork: HandwrittenCarPlayView? = null
    /**
     * Clip chosen for the current cycle; null means animation is disabled or no clip is chosen,
     * and the drawn artwork is used instead.
     */
    private var selected: ConnectionIntroStore.Clip? = null
    private var videoAllowed = true
    private var videoVisible = false
    private var videoFailed = false
    /**
     * Latches true for the rest of a wait cycle; only the not-ready branch of a cycle change in
     * update clears it.
     */
    private var fallbackShown = false
    /**
     * Stops the idle handler from being queued twice before it runs.
     */
    private var fallbackPreparationQueued = false

    private val connected: Boolean?
        get() = waitState.connected

    private val foreground: Boolean
        get() = waitState.foreground

    private val animationEnabled: Boolean
        get() = waitState.enabled

    /**
     * Checks connected again when it runs, because the connection may become ready after the timer
     * is posted.
     */
    private val revealFallback = Runnable {
        if (connected == false) showFallback()
    }

    /**
     * Returning false removes the handler after one run; the checks are repeated because state can
     * change between queueing and the queue going idle.
     */
    private val prepareFallbackWhenIdle = MessageQueue.IdleHandler {
        fallbackPreparationQueued = false
        if (foreground && connected == false && isAttachedToWindow) ensureFallback()
        false
    }

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
    }

    private fun ensureVideo(): ConnectionVideoView {
        return video ?: ConnectionVideoView(context).also { view ->
            video = view
            addView(view, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ))
            view.isVisible = false
            // The view stays effectively invisible after update makes it visible, until
            // onFirstFrame sets alpha to 1.
            view.alpha = 0.01f
            // The video === view check ignores callbacks from a view that stopVideo has already
            // removed or replaced.
            view.onFirstFrame = {
                if (video === view && animationEnabled && connected == false &&
                    foreground && videoAllowed && !fallbackShown
                ) {
                    videoVisible = true
                    view.alpha = 1f
                    showArtwork(false)
                }
            }
            view.onFailure = {
                if (video === view && animationEnabled && connected == false &&
                    !fallbackShown
                ) {
                    // Blocks replaying the clip in update for the rest of this cycle and switches
                    // to the artwork.
                    videoFailed = true
                    videoVisible = false
                    view.isVisible = false
                    showArtwork(true)
                    log("连接动画：MP4 无法播放，回退默认动效")
                }
            }
        }
    }

    fun update(ready: Boolean, allowVideo: Boolean, resumed: Boolean) {
        val enabled = ConnectionIntroStore.enabled(context)
        val cycleChanged = waitState.update(
            ready = ready,
            enabled = enabled,
            resumed = resumed,
            now = SystemClock.elapsedRealtime()
        )
        videoAllowed = allowVideo
        if (cycleChanged) {
            log(
                if (ready) "连接动画：主屏首帧就绪，结束本轮等待"
                else "连接动画：开始本轮等待"
            )
            // Cancels an unfinished fade so it cannot override the new cycle's alpha.
            animate().cancel()
            handler.removeCallbacks(revealFallback)
            if (ready) {
                // With a clip selected, the last shown frame is kept while the layer fades out.
                if (selected != null) stopVideo(preserveFinal = true)
                else video?.stop()
                artwork?.setRunning(false)
                // The end action checks connected again, since a new wait cycle may have started
                // during the 220 ms fade.
                animate().alpha(0f).setDuration(220).withEndAction {
                    if (connected == true) {
                        isVisible = false
                        stopVideo()
                    }
                }.start()
            } else {
                selected = if (enabled) ConnectionIntroStore.selected(context) else null
                videoFailed = false
                fallbackShown = false
                stopVideo()
                fallback?.animate()?.cancel()
                fallback?.isVisible = false
                showArtwork(enabled && selected == null)
                artwork?.restart()
                isVisible = true
                alpha = 1f
                // Fallback creation starts early in each new cycle so it is ready by the time it
                // must be shown.
                if (enabled) scheduleFallbackPreparation()
            }
        }
        if (ready) {
            artwork?.setRunning(false)
            return
        }
        if (!enabled) {
            // With animation disabled the fallback appears at once, without a fade.
            showFallback(animate = false)
            return
        }
        // Read on every call, so a selection changed mid-wait stops the old video and lets the new
        // clip play.
        val clip = ConnectionIntroStore.selected(context)
        if (clip != selected) {
            selected = clip
            videoFailed = false
            stopVideo()
        }
        // Example: if waited is FALLBACK_MS minus 400, the reveal is posted 400 ms later; once
        // waited reaches FALLBACK_MS, the fallback shows at once.
        val waited = waitState.waitedMs(SystemClock.elapsedRealtime())
        if (waited >= ConnectionIntroStore.FALLBACK_MS) showFallback()
        else if (resumed) {
            // Removing first keeps only one pending reveal; no timer is posted while paused.
            handler.removeCallbacks(revealFallback)
            handler.postDelayed(revealFallback, ConnectionIntroStore.FALLBACK_MS - waited)
        }
        val current = selected
        if (resumed && allowVideo && !fallbackShown && !videoFailed &&
            current != null
        ) {
            ensureVideo().apply {
                isVisible = true
                play(current)
            }
        } else {
            // The last frame is kept only while a clip is still in use, with no failure and no
            // fallback.
            stopVideo(preserveFinal = current != null && !videoFailed &&
                !fallbackShown)
        }
        artwork?.setRunning(
            enabled && resumed && !ready && !fallbackShown && !videoVisible &&
                (selected == null || videoFailed)
        )
    }

    internal fun scheduleFallbackPreparation() {
        // When the artwork is in use, this returns early until artwork.finished is true; the
        // artwork view receives this method as a callback and can call it again.
        if (!foreground || fallback != null || fallbackPreparationQueued) return
        // While the built-in artwork is in use, wait until it has finished.
        if (animationEnabled && (selected == null || videoFailed) &&
            artwork?.finished != true
        ) return
        fallbackPreparationQueued = true
        // Posting first and then adding an idle handler delays the factory call until the current
        // work has run and the main queue is idle.
        handler.post {
            if (foreground && connected == false && isAttachedToWindow) {
                Looper.myQueue().addIdleHandler(prepareFallbackWhenIdle)
            } else fallbackPreparationQueued = false
        }
    }

    private fun ensureFallback(): View {
        fallback?.let { return it }
        val started = SystemClock.uptimeMillis()
        val view = fallbackFactory()
        val costMs = SystemClock.uptimeMillis() - started
        // Creation taking 32 ms or more is logged with its cost.
        if (costMs >= 32) {
            log("连接界面：创建文字按钮页耗时 ${costMs}ms")
        }
        // Added hidden; only showFallback makes it visible.
        view.isVisible = false
        fallback = view
        addView(view, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        return view
    }

    private fun showFallback(animate: Boolean = true) {
        if (fallbackShown) return
        log("连接动画：显示文字按钮页，本轮不再重复播放")
        fallbackShown = true
        stopVideo()
        showArtwork(false)
        val view = ensureFallback()
        view.isVisible = true
        // Fades in from 0 to 1 over 250 ms, or appears fully at once when animate is false.
        view.alpha = if (animate) 0f else 1f
        if (animate) view.animate().alpha(1f).setDuration(250).start()
    }

    private fun stopVideo(preserveFinal: Boolean = false) {
        val current = video
        // A frame is kept only if the video had already shown its first frame and isAvailable is
        // true.
        val keepVisibleFrame = preserveFinal && videoVisible && current?.isAvailable == true
        current?.stop()
        if (keepVisibleFrame) {
            current?.isVisible = true
            current?.alpha = 1f
        } else {
            current?.isVisible = false
            current?.alpha = 0.01f
            videoVisible = false
            // Removing the view means the next ensureVideo builds a new one with fresh callbacks.
            current?.let(::removeView)
            video = null
        }
        // The artwork returns only when the built-in animation is what this cycle should show.
        showArtwork(
            animationEnabled && !keepVisibleFrame && !fallbackShown &&
                connected == false && (selected == null || videoFailed)
        )
    }

    private fun showArtwork(show: Boolean) {
        if (show && foreground && animationEnabled) {
            val view = artwork ?: HandwrittenCarPlayView(
                context, ::scheduleFallbackPreparation, log
            ).also { created ->
                artwork = created
                // Index 0 places the artwork beneath the video and fallback children.
                addView(created, 0, LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                ))
                created.restart()
            }
            view.isVisible = true
            view.setRunning(foreground && connected == false && !fallbackShown)
        } else {
            artwork?.let { view ->
                view.setRunning(false)
                view.isVisible = false
                // The hidden artwork is kept while it may still be needed in this cycle, such as
                // after a video failure, and removed otherwise.
                if (!animationEnabled ||
                    (selected != null && !videoFailed) ||
                    connected == true || fallbackShown
                ) {
                    removeView(view)
                    artwork = null
                }
            }
        }
    }

    fun pause() {
        waitState.pause(SystemClock.elapsedRealtime())
        handler.removeCallbacks(revealFallback)
        artwork?.setRunning(false)
        // Keep the last drawn video frame on screen.
        stopVideo(preserveFinal = true)
    }

    fun release() {
        pause()
        // Runs after pause, which kept the video frame, so the video view is fully removed here.
        stopVideo()
        Looper.myQueue().removeIdleHandler(prepareFallbackWhenIdle)
        fallbackPreparationQueued = false
        animate().cancel()
        fallback?.animate()?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching may now pass the isAttachedToWindow check that an earlier preparation attempt
        // failed.
        if (connected == false) scheduleFallbackPreparation()
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
