package com.cynedex.carplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * The built-in connecting artwork, as a plain placeholder: the word "CarPlay" on black. A run
 * counts as finished after [RUN_MS] of running time; [onFinished] is then called once per run.
 */
class HandwrittenCarPlayView(
    context: Context,
    private val onFinished: () -> Unit,
    private val log: (String) -> Unit,
) : View(context) {
    var finished = false
        private set
    private var running = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val finish = Runnable {
        finished = true
        log("连接动画：默认动效播放完毕")
        onFinished()
    }

    /** Starts a new run; a pause restarts the run's time. */
    fun restart() {
        finished = false
        removeCallbacks(finish)
        if (running) postDelayed(finish, RUN_MS)
    }

    fun setRunning(value: Boolean) {
        if (running == value) return
        running = value
        removeCallbacks(finish)
        if (value && !finished) postDelayed(finish, RUN_MS)
    }

    override fun onDraw(canvas: Canvas) {
        paint.textSize = minOf(width / 5f, height / 4f)
        canvas.drawText("CarPlay", width / 2f, (height + paint.textSize * 0.7f) / 2f, paint)
    }

    private companion object {
        const val RUN_MS = 2_500L
    }
}
