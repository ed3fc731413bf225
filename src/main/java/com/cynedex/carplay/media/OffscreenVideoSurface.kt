/*
 * Displays video frames that a producer writes into an offscreen Surface on whichever output
 * Surface is currently chosen, using a private EGL context on a dedicated worker thread. create
 * builds the thread, a 1x1 pbuffer, an external OES texture and its SurfaceTexture. consumeFrame
 * latches each new frame on the worker, and drawFrame then blits it onto the output window.
 * Callers choose the output through setOutputSurfaceAndAwait, which publishes a request token that
 * worker tasks compare by identity so superseded work is dropped. All EGL and GL objects are
 * touched only on the worker thread, and the EGL display is shared across instances through a
 * reference count.
 */
package com.cynedex.carplay.media

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.round

/**
 * Only create builds instances, and it does so on the worker thread, so every EGL object passed in
 * belongs to the context current on that thread. contentFlag becomes true on the first latched
 * frame; until then drawFrame presents nothing.
 */
internal class OffscreenVideoSurface private constructor(
    private val worker: HandlerThread,
    private val handler: Handler,
    val surface: Surface,
    private val texture: SurfaceTexture,
    private val textureId: Int,
    private val display: EGLDisplay,
    private val config: EGLConfig,
    private val context: EGLContext,
    private val eglSurface: EGLSurface,
    private val contentFlag: AtomicBoolean,
) : Closeable {
    /**
     * Set once by close; queued worker tasks check it and do nothing after release has begun.
     */
    private val closed = AtomicBoolean(false)
    /**
     * A read-only view shares QUAD's content but has its own position, so instances on different
     * worker threads can reset it without disturbing each other.
     */
    private val quad = QUAD.asReadOnlyBuffer()

    /**
     * Compared with === rather than equals, so two calls with the same surface and area still give
     * distinct tokens, and the later one supersedes the earlier.
     */
    private data class OutputRequest(
        val surface: Surface?,
        val area: VideoViewArea?,
    )

    /**
     * Written by caller threads and read on the worker; the worker snapshots it once per task so a
     * single draw uses one consistent surface and area.
     */
    @Volatile private var requestedOutput = OutputRequest(null, null)
    /**
     * Runs on the worker thread right after a successful swap, receiving the surface that was
     * presented.
     */
    @Volatile var onPresented: ((Surface) -> Unit)? = null

    /**
     * The Surface that window was built for; the two are reset together by destroyWindow and are
     * only used on the worker.
     */
    private var windowTarget: Surface? = null
    private var window = EGL14.EGL_NO_SURFACE
    /**
     * Zero means not yet built; the program is created on first draw and deleted in close only if
     * nonzero.
     */
    private var blitProgram = 0
    private var blitPositionHandle = 0
    private var blitTexMatrixHandle = 0
    private var blitSourceRectHandle = 0

    /**
     * Returns false if already closed, if posting fails, or if the worker does not finish within
     * timeoutMs. A request that a newer call has replaced still counts down, so the caller sees
     * true. A null target leaves no window and presents nothing.
     */
    fun setOutputSurfaceAndAwait(target: Surface?, timeoutMs: Long, area: VideoViewArea?): Boolean {
        if (closed.get()) return false
        val request = OutputRequest(target, area)
        requestedOutput = request
        val completed = CountDownLatch(1)
        val posted = handler.post {
            try {
                // A newer call has replaced this request, so its surface and area win and this
                // task does nothing.
                if (closed.get() || requestedOutput !== request) return@post
                // Switching targets tears down the old EGL window; drawFrame then builds one for
                // the new surface.
                if (windowTarget !== target) destroyWindow()
                target?.let { drawFrame() }
            } finally {
                completed.countDown()
            }
        }
        return posted && completed.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Rebuilds the EGL window for the surface that is already requested, for example after its
     * buffers changed, and redraws the last latched frame. Calls for any other surface are
     * ignored, and the task skips if a new request arrived before it ran.
     */
    fun refreshWindow(target: Surface) {
        val request = requestedOutput
        if (request.surface !== target) return
        handler.post {
            if (!closed.get() && requestedOutput === request &&
                target.isValid
            ) {
                destroyWindow()
                drawFrame()
            }
        }
    }

    /**
     * Runs on the worker as the SurfaceTexture frame listener. Errors are logged so one bad frame
     * does not end the thread.
     */
    private fun consumeFrame() {
        if (closed.get()) return
        try {
            // updateTexImage needs the context current; the pbuffer serves as its surface whether
            // or not a window exists.
            check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
            texture.updateTexImage()
            // Marks that the texture holds a real frame, which unblocks drawFrame.
            contentFlag.set(true)
            drawFrame()
        } catch (error: RuntimeException) {
            Log.w(TAG, "video texture consumption failed", error)
        }
    }

    /**
     * Only the first call releases anything. Release runs on the worker because the context is
     * current there and owns the texture and program. Callers on other threads wait at most one
     * second; a late release still finishes on its own.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val completed = CountDownLatch(1)
        val release: () -> Unit = {
            try {
                // Runs first, while the context is current, so the window surface is gone before
                // the context is torn down.
                destroyWindow()
                // Removing the listener stops further consumeFrame tasks from being queued against
                // released objects.
                texture.setOnFrameAvailableListener(null)
                surface.release()
                texture.release()
                // GL deletes must happen before the context is unbound and destroyed.
                GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                if (blitProgram != 0) {
                    GLES20.glDeleteProgram(blitProgram)
                }
                EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT,
                )
                EGL14.eglDestroySurface(display, eglSurface)
                EGL14.eglDestroyContext(display, context)
                // Drops this instance's share of the display; the last release terminates it.
                releaseDisplay(display)
                EGL14.eglReleaseThread()
            } finally {
                completed.countDown()
                // Placed in finally so the thread ends even if some release step throws.
                worker.quitSafely()
            }
        }
        // create's late-close path runs on the worker itself; posting and waiting there would only
        // time out, because the task could not run until this one returned.
        if (Thread.currentThread() === worker) {
            release()
        } else {
            handler.post(release)
            try {
                if (!completed.await(1, TimeUnit.SECONDS)) {
                    Log.w(TAG, "offscreen surface release timed out")
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * The pbuffer is made current first so the window is no longer bound to the context when
     * destroyed, and the context stays current for later GL calls. Clearing windowTarget makes the
     * next drawFrame build a fresh window.
     */
    private fun destroyWindow() {
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        if (window != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, window)
        }
        window = EGL14.EGL_NO_SURFACE
        windowTarget = null
    }

    /**
     * Presents the last latched frame on the requested surface. Any return inside try still passes
     * through finally, which puts the pbuffer back as current. On failure the window is destroyed
     * so the next call rebuilds it.
     */
    private fun drawFrame() {
        val request = requestedOutput
        val target = request.surface ?: return
        // Without a frame yet, on an invalid surface, or after close, there is nothing to present.
        if (!contentFlag.get() || !target.isValid || closed.get()) return
        try {
            if (windowTarget !== target || window == EGL14.EGL_NO_SURFACE) {
                destroyWindow()
                window = EGL14.eglCreateWindowSurface(
                    display,
                    config,
                    target,
                    intArrayOf(EGL14.EGL_NONE),
                    0,
                ).also {
                    check(it != EGL14.EGL_NO_SURFACE) { "Video EGL window unavailable" }
                }
                windowTarget = target
            }
            check(EGL14.eglMakeCurrent(display, window, window, context))
            // An interval of zero keeps swap from waiting for vsync, so the worker is free to
            // latch the next frame.
            EGL14.eglSwapInterval(display, 0)

            val bufferWidth = IntArray(1)
            check(EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, bufferWidth, 0))
            val bufferHeight = IntArray(1)
            check(EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, bufferHeight, 0))
            val width = bufferWidth[0]
            val height = bufferHeight[0]

            // Built here because it needs a current context, and in practice that happens on the
            // first draw once a window is current.
            ensureBlitProgram()
            // A zero-sized buffer cannot take a viewport; skipping leaves the window in place for
            // a later draw.
            if (width <= 0 || height <= 0) return

            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // With no area the frame fills the buffer; otherwise fitBuffer gives the size to draw,
            // which is centered.
            val placement = request.area?.fitBuffer(width, height)
            if (placement == null) {
                GLES20.glViewport(0, 0, width, height)
            } else {
                // Rounded and clamped between one pixel and the buffer size. Example: a 1920x1080
                // buffer with placement 1440x1080 gives viewport x (1920-1440)/2 = 240, y 0, size
                // 1440x1080; the margins stay black from the clear.
                val drawWidth = round(placement.width).toInt().coerceIn(1, width)
                val drawHeight = round(placement.height).toInt().coerceIn(1, height)
                GLES20.glViewport(
                    (width - drawWidth) / 2,
                    (height - drawHeight) / 2,
                    drawWidth,
                    drawHeight,
                )
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glUseProgram(blitProgram)
            val matrix = FloatArray(16)
            texture.getTransformMatrix(matrix)
            GLES20.glUniformMatrix4fv(blitTexMatrixHandle, 1, false, matrix, 0)
            // Source crop in texture space as (x, y, width, height). With no area it is (0, 0, 1,
            // 1), the whole frame; a widthFraction of 0.5 samples only the left half.
            GLES20.glUniform4f(
                blitSourceRectHandle,
                0f,
                request.area?.textureBottom?.toFloat() ?: 0f,
                request.area?.widthFraction?.toFloat() ?: 1f,
                request.area?.heightFraction?.toFloat() ?: 1f,
            )
            GLES20.glEnableVertexAttribArray(blitPositionHandle)
            quad.position(0)
            GLES20.glVertexAttribPointer(blitPositionHandle, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(blitPositionHandle)
            // A new request arrived while drawing, so this frame is not swapped onto a window that
            // may no longer be wanted.
            if (requestedOutput !== request) return
            check(EGL14.eglSwapBuffers(display, window)) { "Video EGL swap failed" }
            onPresented?.invoke(target)
            val currentWidth = IntArray(1)
            val currentHeight = IntArray(1)
            // The window buffer was resized while presenting; draw again at the new size.
            if (EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, currentWidth, 0) &&
                EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, currentHeight, 0) &&
                (currentWidth[0] != width || currentHeight[0] != height)
            ) {
                // Posted rather than drawn inline, and only if the request is still current when
                // the task runs.
                handler.post {
                    if (requestedOutput === request) drawFrame()
                }
            }
        } catch (error: RuntimeException) {
            Log.w(TAG, "video window presentation failed", error)
            // A fresh window will be created for the same target on the next draw.
            destroyWindow()
        } finally {
            // Leaves the pbuffer current between tasks, so the window is never left bound to the
            // context.
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        }
    }

    /**
     * Builds the blit program once. On failure it throws before setting blitProgram, so drawFrame
     * logs the error and the next draw tries again.
     */
    private fun ensureBlitProgram() {
        if (blitProgram != 0) return
        val vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES20.GL_TRUE) {
            error("offscreen blit program link failed: ${GLES20.glGetProgramInfoLog(program)}")
        }
        // The shaders stay attached to the linked program, so their handles can be deleted right
        // away.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        blitProgram = program
        blitPositionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        blitTexMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")
        blitSourceRectHandle = GLES20.glGetUniformLocation(program, "uSourceRect")
    }

    /**
     * Throws IllegalStateException with the driver's info log when compilation fails.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] != GLES20.GL_TRUE) {
            error("offscreen blit shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
        }
        return shader
    }

    companion object {
        private const val TAG = "carplay-offscreen-video"
        /**
         * Guards sharedDisplay and displayUsers, which every instance's worker thread reads and
         * writes.
         */
        private val displayLock = Any()
        private var sharedDisplay: EGLDisplay =
            EGL14.EGL_NO_DISPLAY
        private var displayUsers = 0

        /**
         * The first user initializes the default display and later users reuse it. The count keeps
         * one instance's teardown from terminating a display that others still use.
         */
        private fun acquireDisplay(): EGLDisplay = synchronized(displayLock) {
            if (displayUsers == 0) {
                val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                check(display != EGL14.EGL_NO_DISPLAY)
                check(EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 0))
                sharedDisplay = display
            }
            displayUsers += 1
            sharedDisplay
        }

        /**
         * Terminates the display only when the count reaches zero.
         */
        private fun releaseDisplay(display: EGLDisplay) {
            synchronized(displayLock) {
                displayUsers -= 1
                if (displayUsers == 0) {
                    EGL14.eglTerminate(display)
                    sharedDisplay = EGL14.EGL_NO_DISPLAY
                }
            }
        }

        /**
         * Builds everything on a new worker thread and waits up to two seconds. Returns null on
         * failure or timeout; a failed setup releases whatever it created and stops the thread.
         * width and height set the buffer size the producer gets by default.
         */
        fun create(width: Int, height: Int): OffscreenVideoSurface? {
            val worker = HandlerThread("carplay-offscreen-video").apply { start() }
            val handler = Handler(worker.looper)
            val completed = CountDownLatch(1)
            // Set once, by whichever side decides first: the worker handing a built instance over,
            // or the caller giving up. The other side then knows who closes the instance.
            val decided = AtomicBoolean(false)
            // Written by the worker; the latch, or a lost compareAndSet on decided, makes the
            // write visible to the caller.
            var surface: OffscreenVideoSurface? = null
            handler.post {
                var resourceSurface: Surface? = null
                var texture: SurfaceTexture? = null
                var textureId = 0
                var display = EGL14.EGL_NO_DISPLAY
                var config: EGLConfig? = null
                var context = EGL14.EGL_NO_CONTEXT
                var eglSurface = EGL14.EGL_NO_SURFACE
                val contentFlag = AtomicBoolean(false)
                try {
                    display = acquireDisplay()
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val configCount = IntArray(1)
                    // The config asks for both pbuffer and window support, so the one context can
                    // switch between the 1x1 pbuffer and any output window.
                    check(
                        EGL14.eglChooseConfig(
                            display,
                            intArrayOf(
                                EGL14.EGL_RENDERABLE_TYPE,
                                EGL14.EGL_OPENGL_ES2_BIT,
                                EGL14.EGL_SURFACE_TYPE,
                                EGL14.EGL_PBUFFER_BIT or EGL14.EGL_WINDOW_BIT,
                                EGL14.EGL_RED_SIZE,
                                8,
                                EGL14.EGL_GREEN_SIZE,
                                8,
                                EGL14.EGL_BLUE_SIZE,
                                8,
                                EGL14.EGL_NONE,
                            ),
                            0,
                            configs,
                            0,
                            1,
                            configCount,
                            0,
                        ),
                    )
                    check(configCount[0] > 0)
                    config = checkNotNull(configs[0])
                    context = EGL14.eglCreateContext(
                        display,
                        config,
                        EGL14.EGL_NO_CONTEXT,
                        intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
                        0,
                    )
                    check(context != EGL14.EGL_NO_CONTEXT)
                    // A 1x1 pbuffer exists only to give the context a current surface while no
                    // output window exists.
                    eglSurface = EGL14.eglCreatePbufferSurface(
                        display,
                        config,
                        intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
                        0,
                    )
                    check(eglSurface != EGL14.EGL_NO_SURFACE)
                    check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))

                    val textures = IntArray(1)
                    GLES20.glGenTextures(1, textures, 0)
                    textureId = textures[0]
                    check(textureId != 0)
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR,
                    )
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR,
                    )
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE,
                    )
                    GLES20.glTexParameteri(
                        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE,
                    )
                    // The SurfaceTexture is created on the worker and its frames feed textureId;
                    // resourceSurface is what the producer writes into.
                    texture = SurfaceTexture(textureId).apply {
                        setDefaultBufferSize(width, height)
                    }
                    resourceSurface = Surface(texture)
                    surface = OffscreenVideoSurface(
                        worker,
                        handler,
                        resourceSurface,
                        texture,
                        textureId,
                        display,
                        checkNotNull(config),
                        context,
                        eglSurface,
                        contentFlag,
                    )
                    val created = checkNotNull(surface)
                    // Passing handler makes the listener run on the worker, where the context is
                    // current.
                    texture.setOnFrameAvailableListener({ created.consumeFrame() }, handler)
                    // If the caller already gave up and got null, an instance built this late is
                    // closed here to free its thread and EGL objects.
                    if (!decided.compareAndSet(false, true)) created.close()
                } catch (error: Exception) {
                    // Releases in reverse order of creation, checking which steps got that far.
                    Log.w(TAG, "offscreen video surface unavailable", error)
                    resourceSurface?.release()
                    texture?.release()
                    if (textureId != 0) {
                        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                    }
                    EGL14.eglMakeCurrent(
                        display, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
                    )
                    if (eglSurface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(display, eglSurface)
                    }
                    if (context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(display, context)
                    }
                    if (display != EGL14.EGL_NO_DISPLAY) releaseDisplay(display)
                    worker.quitSafely()
                } finally {
                    completed.countDown()
                }
            }
            // On the normal path the worker has already won decided, so the caller just returns
            // surface.
            if (!completed.await(2, TimeUnit.SECONDS)) {
                Log.w(TAG, "offscreen video surface creation timed out")
                // If the block handed the instance over right after the timeout, nobody else will
                // close it.
                if (!decided.compareAndSet(false, true)) surface?.close()
                return null
            }
            return surface
        }

        /**
         * 32 bytes hold four vertices of two floats each, a triangle strip over all of clip space.
         * The buffer is direct and in native order because glVertexAttribPointer reads it as a
         * Buffer.
         */
        private val QUAD: FloatBuffer = ByteBuffer
            .allocateDirect(32)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(
                    floatArrayOf(
                        -1f, -1f,
                        1f, -1f,
                        -1f, 1f,
                        1f, 1f,
                    ),
                )
                position(0)
            }

        /**
         * Maps clip positions to texture coordinates: (-1, -1) gives (0, 0) and (1, 1) gives (1,
         * 1).
         */
        private const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = vec4(aPosition, 0.0, 1.0);
                vTexCoord = (aPosition + 1.0) * 0.5;
            }
        """

        /**
         * uTexture is never set, so it keeps its default unit 0, which matches the GL_TEXTURE0
         * binding in drawFrame. The crop is applied before the SurfaceTexture matrix. Example:
         * uSourceRect (0, 0.25, 1, 0.5) maps vTexCoord y from 0..1 to 0.25..0.75.
         */
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            uniform samplerExternalOES uTexture;
            uniform mat4 uTexMatrix;
            uniform vec4 uSourceRect;
            varying vec2 vTexCoord;
            void main() {
                vec2 source = uSourceRect.xy + vTexCoord * uSourceRect.zw;
                gl_FragColor = texture2D(uTexture, (uTexMatrix * vec4(source, 0.0, 1.0)).xy);
            }
        """
    }
}
