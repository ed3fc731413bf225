package com.cynedex.carplay.media

import android.content.Context
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaRecorder
import com.cynedex.carplay.airplay.AudioCodecKind
import com.cynedex.carplay.airplay.MicrophoneConfig
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * Captures the car microphone and sends it to the phone as RTP over UDP, to the host and port of
 * the phone's microphone stream: one packet per [MicrophoneConfig.frameMillis] of 16-bit PCM with
 * the gain setting applied (Opus-encoded when the stream asks for Opus). A voice-communication
 * capture chosen automatically that stays silent during a call is reopened on the plain
 * microphone.
 */
class MicrophoneUplink(
    private val context: Context,
    private val config: MicrophoneConfig,
    private val gainPercent: Int,
    private val audioSource: Int,
    private val communicationMode: Boolean,
    private val echoCancellation: Boolean,
    private val report: (String) -> Unit,
) {
    @Volatile private var running = false
    private var lease: Closeable? = null
    private var recorder: AudioRecord? = null
    private var effects: CallMicrophoneEffects? = null
    private var socket: DatagramSocket? = null
    private var encoder: MediaCodec? = null
    private var worker: Thread? = null

    /** Opens the microphone and starts sending; false when it could not start. */
    @Synchronized
    fun start(): Boolean {
        try {
            lease = MicrophoneAudioMode.acquire(context, communicationMode, report)
            if (config.codec != AudioCodecKind.LPCM) {
                encoder = MediaCodecSupport.audioCodec(config.codec, config.sampleRate, config.channels, encoder = true, bitrate = config.bitrate)
            }
            socket = DatagramSocket()
            recorder = openRecorder(audioSource)
        } catch (error: Exception) {
            report("Microphone: 无法开始上行：${error.message}")
            release()
            return false
        }
        running = true
        worker = Thread(::capture, "carplay-microphone").apply { start() }
        return true
    }

    @Synchronized
    fun close() {
        running = false
        val capturing = worker
        worker = null
        if (capturing == null) release() else capturing.interrupt()
    }

    private fun openRecorder(source: Int): AudioRecord {
        val opened = openMicrophoneRecorder(config.frameBytes * 4, source, config.sampleRate, config.channels)
        try {
            if (echoCancellation) effects = CallMicrophoneEffects.attach(opened, report)
            opened.startRecording()
            check(opened.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "麦克风未能开始录音" }
        } catch (error: Exception) {
            effects?.close()
            effects = null
            opened.release()
            throw error
        }
        report(
            "Microphone: 上行 来源=${opened.audioSource} ${config.sampleRate}Hz×${config.channels} ${config.codec} " +
                "→ ${config.host.hostAddress}:${config.port} 增益=${MicrophoneGain.sanitize(gainPercent)}%",
        )
        return opened
    }

    private fun capture() {
        val frame = ByteArray(config.frameBytes)
        val ssrc = Random.nextInt()
        var sequence = Random.nextInt()
        var timestamp = Random.nextInt()
        var guard = CallMicrophoneSilenceGuard(audioSource, recorder?.audioSource ?: -1, config.audioType)
        try {
            while (running) {
                val input = recorder ?: break
                var filled = 0
                while (filled < frame.size && running) {
                    val read = input.read(frame, filled, frame.size - filled)
                    check(read >= 0) { "麦克风读取失败（$read）" }
                    filled += read
                }
                if (!running) break
                val peak = MicrophoneGain.applyPcm16InPlace(frame, filled, gainPercent)
                if (guard.observe(filled, hasSignal = peak > 0, muted = false)) {
                    report("Microphone: 通话采集持续无声，改用普通麦克风")
                    effects?.close()
                    effects = null
                    runCatching { input.stop() }
                    input.release()
                    recorder = null
                    recorder = openRecorder(MediaRecorder.AudioSource.MIC)
                    guard = CallMicrophoneSilenceGuard(audioSource, MediaRecorder.AudioSource.MIC, config.audioType)
                }
                val payloads = encoder?.let { MediaCodecSupport.transcode(it, frame, timestamp.toLong() and 0xffffffffL) }
                    ?: listOf(frame)
                for (payload in payloads) {
                    val packet = ByteBuffer.allocate(12 + payload.size)
                        .put(0x80.toByte())
                        .put((config.payloadType and 0x7f).toByte())
                        .putShort(sequence++.toShort())
                        .putInt(timestamp)
                        .putInt(ssrc)
                        .put(payload)
                        .array()
                    socket?.send(DatagramPacket(packet, packet.size, config.host, config.port))
                }
                timestamp += config.rtpSamplesPerPacket
            }
        } catch (_: InterruptedException) {
        } catch (error: Exception) {
            if (running) report("Microphone: 上行中断：${error.message}")
        } finally {
            release()
        }
    }

    @Synchronized
    private fun release() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        effects?.close()
        effects = null
        encoder?.let { runCatching { it.stop() }; it.release() }
        encoder = null
        socket?.close()
        socket = null
        lease?.close()
        lease = null
    }
}
