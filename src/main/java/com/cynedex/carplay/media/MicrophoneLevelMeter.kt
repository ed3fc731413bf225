/*
 * Runs one capture thread per start. The thread opens the recorder, applies MicrophoneGain to each
 * non-blocking read, turns the block's RMS into decibels and posts it to the main thread. Each
 * start swaps in a fresh AtomicBoolean that the thread and every posted callback check, so no
 * onSourceReady, onLevel or onError arrives after stop. The recorder is stopped and released
 * whenever the thread exits.
 */
package com.cynedex.carplay.media

import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

/** 在后台线程持续读取车机麦克风，回报实际音频来源和增益后的电平（dB）。 */
class MicrophoneLevelMeter(
    private val audioSource: Int,
    private val gainPercent: Int,
    private val onSourceReady: (Int) -> Unit,
    private val onLevel: (Double) -> Unit,
    private val onError: (String) -> Unit
) {
    // Each start gets its own flag, so a capture thread that stop() ended stays ended even when
    // start() runs again before it has seen the flag.
    @Volatile private var running = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun start() {
        // A second start while a capture is live is ignored; after stop or an error, a new thread
        // starts.
        if (running.get()) return
        val flag = AtomicBoolean(true).also { running = it }
        Thread({ capture(flag) }, "MicrophoneLevelMeter").start()
    }

    fun stop() {
        running.set(false)
    }

    private fun capture(running: AtomicBoolean) {
        var recorder: AudioRecord? = null
        try {
            recorder = openMicrophoneRecorder(3200, audioSource)
            // If stop came while the recorder was opening, recording never starts and finally
            // releases it.
            if (!running.get()) return
            recorder.startRecording()
            check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "麦克风未能开始录音" }
            val source = recorder.audioSource
            main.post { if (running.get()) onSourceReady(source) }
            val data = ByteArray(1600)
            while (running.get()) {
                val read = recorder.read(data, 0, data.size, AudioRecord.READ_NON_BLOCKING)
                // No data yet: wait 20 ms instead of spinning on the non-blocking read.
                if (read == 0) {
                    Thread.sleep(20)
                    continue
                }
                check(read > 0) { "麦克风读取失败（$read）" }
                MicrophoneGain.applyPcm16InPlace(data, read, gainPercent)
                var index = 0
                var total = 0.0
                var samples = 0
                while (index + 1 < read) {
                    val value = ((data[index + 1].toInt() shl 8) or (data[index].toInt() and 0xff))
                        .toShort().toDouble()
                    total += value * value
                    samples++
                    index += 2
                }
                val rms = if (samples == 0) 0.0 else sqrt(total / samples)
                // RMS is taken against full scale 32768, so 3276.8 gives -20 dB; silence, or
                // anything quieter than -60 dB, reports -60.
                val db = if (rms == 0.0) -60.0 else (20.0 * log10(rms / 32768.0)).coerceIn(-60.0, 0.0)
                main.post { if (running.get()) onLevel(db) }
            }
        } catch (error: Exception) {
            // The failed capture is over, so its flag is cleared and a later start() runs again.
            main.post { if (running.getAndSet(false)) onError(error.message ?: "无法读取麦克风") }
        } finally {
            recorder?.apply {
                // Separate runCatching blocks let release still run if stop throws.
                runCatching { if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop() }
                runCatching { release() }
            }
        }
    }
}
