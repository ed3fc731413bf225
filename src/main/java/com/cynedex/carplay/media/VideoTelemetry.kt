/*
 * Holds an immutable snapshot of video stream, decoder and rendering statistics.
 */
package com.cynedex.carplay.media

/**
 * Every field has a default, so VideoTelemetry() yields placeholder text and zero rates and
 * counters.
 */
data class VideoTelemetry(
    val codec: String = "等待视频流",
    val decoder: String = "未启动",
    val decoderMode: String = "—",
    val width: Int = 0,
    val height: Int = 0,
    val targetFps: Int = 0,
    val receivedFps: Double = 0.0,
    val inputFps: Double = 0.0,
    val decodedFps: Double = 0.0,
    val renderedFps: Double = 0.0,
    val receiveKbps: Double = 0.0,
    val inputKbps: Double = 0.0,
    val queueDepth: Int = 0,
    val inputPending: Boolean = false,
    val enqueueWaitMs: Double = 0.0,
    val inputRetries: Long = 0,
    val syncSkips: Long = 0,
    val maxOutputAgeMs: Long = 0L
)
