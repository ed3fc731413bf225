/*
 * Builds a full-screen preview of the cluster lyrics view in code, with a back button, a
 * live-music switch and a status line laid over it. Turning the switch on sets useLive and
 * registers mediaListener with CarPlayMediaSessionBridge. Each snapshot is applied on the UI
 * thread. onStart registers again while useLive is on, onStop always unregisters, and the
 * listening flag keeps each add matched by one remove.
 */
package com.cynedex.carplay

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.cynedex.carplay.media.CarPlayMediaSessionBridge
import com.cynedex.carplay.media.CarPlayMediaSnapshot

/**
 * 仪表全屏歌词画面预览。
 *
 * 默认使用模拟歌词；开启「当前 CarPlay 音乐」后订阅
 * [CarPlayMediaSessionBridge]，用当前媒体会话数据填充同一个歌词视图。
 */
class ClusterFullScreenLyricsPreviewActivity : ComponentActivity() {
    private lateinit var lyricsView: ClusterFullScreenLyricsView
    private lateinit var status: TextView

    /**
     * Follows the switch and is not cleared by onStop, so onStart can tell whether to register
     * again.
     */
    private var useLive = false
    /**
     * True while mediaListener is registered; the guards in subscribe and unsubscribe rely on it
     * to avoid a second add or an unmatched remove.
     */
    private var listening = false

    /**
     * Held in one field so that the same lambda instance is passed to both addSnapshotListener and
     * removeSnapshotListener.
     */
    private val mediaListener: (CarPlayMediaSnapshot) -> Unit = { snapshot ->
        runOnUiThread {
            // Re-checks useLive because a snapshot queued just before the switch was turned off
            // can still run here, and skips views of a closing activity.
            if (useLive && !isFinishing && !isDestroyed) {
                // A missing or blank title turns the snapshot into null, e.g. a title of "  "
                // gives null and the status reports simulated lyrics.
                val display = snapshot.takeIf { it.nowPlaying?.title?.isNotBlank() == true }
                lyricsView.setPreviewSnapshot(display)
                status.text = if (display == null) "未收到曲目，正在播放模拟歌词" else "当前 CarPlay 音乐"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        val density = resources.displayMetrics.density

        val root = FrameLayout(this)
        lyricsView = ClusterFullScreenLyricsView(this, true)
        root.addView(lyricsView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // 返回设置
        root.addView(TextView(this).apply {
            text = "‹  返回设置"
            textSize = 17f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            // The ARGB literal does not fit in Int, so it is written as Long and converted; alpha
            // 0x88 makes the grey about half opaque.
            background = pill(0x88_42_4B_5AL.toInt(), 15f * density)
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams((130f * density).toInt(), (44f * density).toInt(), Gravity.TOP or Gravity.START).apply {
            leftMargin = (24f * density).toInt()
            topMargin = (18f * density).toInt()
        })

        // 当前 CarPlay 音乐开关
        root.addView(Switch(this).apply {
            text = "当前 CarPlay 音乐"
            textSize = 15f
            setTextColor(Color.WHITE)
            setPadding((16f * density).toInt(), 0, (16f * density).toInt(), 0)
            background = pill(0x88_42_4B_5AL.toInt(), 15f * density)
            setOnCheckedChangeListener { _, checked ->
                useLive = checked
                if (checked) {
                    status.text = "正在读取 CarPlay 音乐…"
                    subscribe()
                } else {
                    unsubscribe()
                    // Passing null returns the view to its simulated lyrics.
                    lyricsView.setPreviewSnapshot(null)
                    status.text = "模拟歌词 · 无需副屏"
                }
            }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (44f * density).toInt(), Gravity.TOP or Gravity.END).apply {
            rightMargin = (24f * density).toInt()
            topMargin = (18f * density).toInt()
        })

        // Created after the switch, but the switch listener only reads status on a user toggle,
        // which happens after onCreate returns.
        status = TextView(this).apply {
            text = "模拟歌词 · 无需副屏"
            textSize = 13f
            setTextColor(0xFFD7BBA0.toInt())
            gravity = Gravity.CENTER
        }.also { view ->
            root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (35f * density).toInt(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = (18f * density).toInt()
            })
        }

        setContentView(root)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onStart() { super.onStart(); if (useLive) subscribe() }
    /**
     * Unregisters before super.onStop so no snapshots arrive while stopped; useLive is kept for
     * the next onStart.
     */
    override fun onStop() { unsubscribe(); super.onStop() }

    private fun subscribe() {
        if (listening) return
        listening = true
        CarPlayMediaSessionBridge.addSnapshotListener(mediaListener)
    }

    private fun unsubscribe() {
        if (!listening) return
        listening = false
        CarPlayMediaSessionBridge.removeSnapshotListener(mediaListener)
    }

    private fun pill(color: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = radius }
}
