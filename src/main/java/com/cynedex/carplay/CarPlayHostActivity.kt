package com.cynedex.carplay

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The CarPlay screen: the connecting view ([ConnectionIntroView] with its text-and-button
 * fallback), the connection stage, the on-screen and file log, and the main-screen corner mask.
 */
class CarPlayHostActivity : Activity() {
    private lateinit var intro: ConnectionIntroView
    private lateinit var stageView: TextView
    private lateinit var logView: TextView
    private lateinit var cornerMask: MainScreenCornerMaskView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildContentView())
        setConnectionStage("正在等待 iPhone 连接")
        appendLog("CarPlay 界面已打开")
    }

    override fun onResume() {
        super.onResume()
        // Settings may have changed while another screen was in front.
        cornerMask.isVisible = AirPlayPersistence.loadMainCornerMaskEnabled(this)
        cornerMask.setRadiusDp(AirPlayPersistence.loadMainCornerRadiusDp(this))
        logView.isVisible = AirPlayPersistence.loadDebugLogsEnabled(this)
        intro.update(ready = false, allowVideo = true, resumed = true)
    }

    override fun onPause() {
        intro.pause()
        super.onPause()
    }

    private fun buildContentView(): View = FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        val host = this@CarPlayHostActivity
        intro = ConnectionIntroView(host, BuildContentViewFallbackRef(host), BuildContentViewLogRef(host))
        addView(intro, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        logView = TextView(host).apply {
            textSize = 12f
            setTextColor(0xCCFFFFFF.toInt())
            setPadding(dp(16), dp(12), dp(16), 0)
        }
        addView(logView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        stageView = TextView(host).apply {
            textSize = 17f
            setTextColor(0xFFA8B6CA.toInt())
            gravity = Gravity.CENTER
        }
        addView(stageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            bottomMargin = dp(36)
        })
        cornerMask = MainScreenCornerMaskView(host)
        addView(cornerMask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** The page shown when the connecting animation has run its time without a connection. */
    fun buildConnectionFallback(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        addView(TextView(context).apply {
            text = "等待 iPhone 连接"
            textSize = 28f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        addView(TextView(context).apply {
            text = "用 USB 连接 iPhone，或确认 iPhone 的蓝牙和 Wi-Fi 已开启"
            textSize = 17f
            setTextColor(0xFFA8B6CA.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(12), dp(24), dp(28))
        })
        addView(TextView(context).apply {
            text = "设置"
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            minWidth = dp(160)
            minHeight = dp(56)
            background = GradientDrawable().apply { setColor(0xFF2A384B.toInt()); cornerRadius = dp(28).toFloat() }
            setOnClickListener { startActivity(Intent(this@CarPlayHostActivity, DiPlayActivity::class.java)) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    fun setConnectionStage(text: String) {
        stageView.text = text
    }

    /**
     * A log line from any thread: the whole message goes to the file log, its screen summary into
     * [HostLogRing] and the on-screen log. TRACE lines have no summary and stay in the file.
     */
    fun appendLog(message: String) {
        appendFileLog(message)
        val summary = ScreenLogPolicy.summary(message) ?: return
        HostLogRing.add("${stamp()}  $summary")
        runOnUiThread { logView.text = HostLogRing.lines().takeLast(SCREEN_LOG_LINES).joinToString("\n") }
    }

    /** Writes to the file log only, and only while local logging is on. */
    fun appendFileLog(message: String) {
        if (!AirPlayPersistence.loadLocalLoggingEnabled(this)) return
        val file = File(getExternalFilesDir("logs") ?: filesDir, FILE_LOG)
        val line = "${stamp()}  $message\n"
        fileLogWriter.execute { runCatching { file.appendText(line) } }
    }

    private fun stamp() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val SCREEN_LOG_LINES = 12
        private const val FILE_LOG = "carplay.log"
        /** One writer for every host instance keeps file lines in order. */
        private val fileLogWriter = Executors.newSingleThreadExecutor()
    }
}
