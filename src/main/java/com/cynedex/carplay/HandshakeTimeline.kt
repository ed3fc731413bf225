package com.cynedex.carplay

import android.content.Context
import android.widget.TextView

/** The connection steps of one attempt, read from the session's log lines, with when each was first seen. */
class HandshakeTimeline(private val startedAtMillis: Long = System.currentTimeMillis()) {
    private val reached = HashMap<String, Long>()

    /** Marks the step [line] reports; true when that step had not been seen yet. */
    fun accept(line: String, nowMillis: Long): Boolean {
        val step = STEPS.firstOrNull { (label, markers) -> label !in reached && markers.any(line::contains) } ?: return false
        reached[step.first] = nowMillis - startedAtMillis
        return true
    }

    fun lines(): List<String> = STEPS.map { (label, _) ->
        reached[label]?.let { "✓ $label  +%.1fs".format(it / 1000.0) } ?: "… $label"
    }

    private companion object {
        val STEPS = listOf(
            "iPhone 接入" to listOf("iPhone 已接入 USB", "蓝牙 RFCOMM 已连接"),
            "iAP2 识别" to listOf("iAP2 识别已通过"),
            "无线网络" to listOf("已向 iPhone 发送无线网络"),
            "会话启动" to listOf("CarPlay 会话已启动", "无线 CarPlay 连接已确认"),
            "主屏首帧" to listOf("first frame rendered"),
        )
    }
}

/** Shows the current attempt's [HandshakeTimeline] on the CarPlay screen. */
class HandshakePanel(context: Context) : TextView(context) {
    var timeline: HandshakeTimeline? = null
        set(value) {
            field = value
            notifyChanged()
        }

    fun notifyChanged() {
        text = timeline?.lines()?.joinToString("\n").orEmpty()
    }
}
