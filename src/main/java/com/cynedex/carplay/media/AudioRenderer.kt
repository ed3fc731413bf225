/*
 * Takes RTP packets through submit, strips their headers into a queue and plays them on one worker
 * thread, which start creates on the first packet. The channel from AudioChannelMapper fixes the
 * AudioTrack usage and content type in init. Only the media channel gets a nonzero buffering
 * target and a MediaClockTrim that adjusts playbackRate. The worker waits for enough audio, drops
 * backlog through MediaPacketLagGuard, decodes non-LPCM payloads, writes PCM and copies it to
 * mediaTap, and buffers again when media runs dry. close only sets a flag and interrupts; the
 * worker itself stops and releases the track and decoder.
 */
package com.cynedex.carplay.media

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.media.AudioTrack
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import com.cynedex.carplay.airplay.AudioCodecKind
import com.cynedex.carplay.airplay.AudioFormat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays one of the phone's RTP audio streams on an AudioTrack whose usage follows the channel
 * mapping (and the custom usage settings). LPCM payloads are written as they come; AAC-LC and
 * Opus go through a MediaCodec decoder. Media is held in an adaptive jitter buffer with a clock
 * trim against drift; every stream drops its backlog when it lags too far behind.
 */
class AudioRenderer(
    private val sourceType: Int,
    val format: AudioFormat,
    advancedChannelMapping: Boolean,
    navigationAudioChannel: NavigationAudioChannel,
    mediaAudioChannel: MediaAudioChannel,
    bufferMillis: Int,
    private val xingrui25Tuning: Boolean,
    flymeAutoHudAudioTuning: Boolean,
    private val onDiagnostic: (String) -> Unit,
    customNavigationAudioUsage: Int,
    customMediaAudioUsage: Int,
    phoneAudioChannel: PhoneAudioChannel,
    customPhoneAudioUsage: Int,
    private val mediaTap: MediaTap?,
    private val onRoutedToEarpiece: () -> Unit,
    private val flymeCallSessionId: Int = 0,
) {
    /**
     * sample is the RTP timestamp; arrivedNs is the System.nanoTime at submit, which also times
     * buffering and sets the decoder's presentation time.
     */
    private class Packet(val sample: Int, val payload: ByteArray, val arrivedNs: Long)

    /**
     * The Flyme HUD tuning forces the phone-style mapping even with advanced mapping on; only the
     * channel is kept, and the content type is chosen below.
     */
    private val channel = AudioChannelMapper.map(
        format.audioType,
        sourceType,
        if (advancedChannelMapping && !flymeAutoHudAudioTuning) AudioChannelMappingMode.AUTOMOTIVE_BUS else AudioChannelMappingMode.MOBILE_COMPATIBLE,
        format.mediaContinuation,
    ).channel
    private val usage: Int
    private val contentType: Int

    init {
        when (channel) {
            AudioChannel.MEDIA -> {
                // A negative custom usage means none is set; a custom media usage also takes its
                // content type from MediaAudioChannel.contentTypeForUsage.
                usage = customMediaAudioUsage.takeIf { it >= 0 } ?: mediaAudioChannel.usage
                contentType = customMediaAudioUsage.takeIf { it >= 0 }?.let { MediaAudioChannel.contentTypeForUsage(it) }
                    ?: mediaAudioChannel.contentType
            }
            AudioChannel.NAVIGATION -> {
                usage = customNavigationAudioUsage.takeIf { it >= 0 } ?: navigationAudioChannel.usage
                // Navigation always derives its content type from the final usage, custom or not.
                contentType = NavigationAudioChannel.contentTypeForUsage(usage)
            }
            AudioChannel.PHONE -> {
                usage = customPhoneAudioUsage.takeIf { it >= 0 } ?: phoneAudioChannel.usage
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH
            }
            AudioChannel.ASSISTANT -> {
                // Assistant audio has no setting and is fixed to USAGE_ASSISTANT.
                usage = AudioAttributes.USAGE_ASSISTANT
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH
            }
        }
    }

    /**
     * Bytes per frame of 16-bit PCM: stereo gives 4, mono gives 2.
     */
    private val frameBytes = format.channels * 2
    /**
     * Filled by submit, drained by the worker, and trimmed when lagGuard.recover drops backlog.
     */
    private val queue = LinkedBlockingQueue<Packet>()
    private val jitter = MediaJitterBuffer(bufferMillis)
    private val lagGuard = MediaPacketLagGuard(format.rtpClockRate)
    private val clockTrim = if (channel == AudioChannel.MEDIA) {
        // The trim target is the jitter target in frames: a 200 ms target at 48000 Hz gives 9600.
        MediaClockTrim(format.sampleRate, jitter.targetMillis.toLong() * format.sampleRate / 1000, measuresTarget = true)
    } else {
        null
    }
    /**
     * beginStream replaces it, so ordering starts over with the next packet.
     */
    @Volatile private var order = AudioRtpOrder()
    /**
     * RTP timestamp of the latest accepted packet, handed to lagGuard when counting pending
     * frames.
     */
    @Volatile private var newestSample = 0
    @Volatile private var lastReceivedNs = 0L
    @Volatile private var ducked = false
    @Volatile private var rebufferRequested = false
    @Volatile private var closed = false
    @Volatile private var track: AudioTrack? = null
    /**
     * Read and set only inside synchronized start, so the track and worker are created at most
     * once.
     */
    private var started = false
    private var worker: Thread? = null

    /** A new stream on this renderer: forget the old timestamps and queue, and buffer again. */
    fun beginStream() {
        order = AudioRtpOrder()
        queue.clear()
        // Zero means no packet yet: the next submit records no gap, and receivedRecently answers
        // false.
        lastReceivedNs = 0L
        // The worker sees this on its next pass and waits for the buffering target again.
        rebufferRequested = true
    }

    @Synchronized
    fun start() {
        if (closed || started) return
        started = true
        // A failed openTrack leaves started true, so no later call tries again.
        val output = openTrack() ?: return
        track = output
        worker = Thread({ play(output) }, "carplay-audio-$sourceType").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    fun submit(rtp: ByteArray, sample: Int) {
        // Packets arriving after close, packets AudioRtpOrder rejects and packets with no payload
        // are dropped before any other work.
        if (closed || !order.accept(sample)) return
        val payload = rtpPayload(rtp) ?: return
        val now = System.nanoTime()
        val previous = lastReceivedNs
        // Gaps between arrivals, in milliseconds, feed the jitter buffer's target.
        if (previous != 0L) jitter.observeGap((now - previous) / 1_000_000)
        lastReceivedNs = now
        newestSample = sample
        queue.add(Packet(sample, payload, now))
        // Every packet calls start, which returns at once after the first time.
        start()
    }

    fun setDucked(ducked: Boolean) {
        this.ducked = ducked
        // Before start the track is null; openTrack then applies the current volume itself.
        track?.setVolume(volume())
    }

    fun receivedRecently(nowNs: Long, windowNs: Long): Boolean {
        val last = lastReceivedNs
        // A last packet 150 ms ago with a 200 ms window gives true; no packet yet gives false.
        return last != 0L && nowNs - last <= windowNs
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        // The interrupt wakes the worker from sleep or poll and ends it through
        // InterruptedException; the worker, not close, releases the track.
        worker?.interrupt()
    }

    private fun volume() = if (ducked) DUCKED_VOLUME else 1f

    private fun openTrack(): AudioTrack? = try {
        // Any channel count other than 1 is opened as stereo.
        val mask = if (format.channels == 1) android.media.AudioFormat.CHANNEL_OUT_MONO else android.media.AudioFormat.CHANNEL_OUT_STEREO
        val encoding = android.media.AudioFormat.ENCODING_PCM_16BIT
        val minimum = AudioTrack.getMinBufferSize(format.sampleRate, mask, encoding)
        // The buffer holds at least 100 ms: 48000 Hz stereo gives 4800 × 4 = 19200 bytes, unless
        // the platform minimum is larger.
        val builder = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build())
            .setAudioFormat(
                android.media.AudioFormat.Builder().setEncoding(encoding).setSampleRate(format.sampleRate).setChannelMask(mask).build(),
            )
            .setBufferSizeInBytes(maxOf(minimum, format.sampleRate / 10 * frameBytes))
            .setTransferMode(AudioTrack.MODE_STREAM)
        if (xingrui25Tuning) builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        // A given call session id attaches the phone track to that session.
        if (channel == AudioChannel.PHONE && flymeCallSessionId != 0) builder.setSessionId(flymeCallSessionId)
        builder.build().also { output ->
            output.setVolume(volume())
            if (channel == AudioChannel.PHONE) {
                // The listener runs on the main looper and reacts only to a route onto the
                // built-in earpiece.
                output.addOnRoutingChangedListener(AudioRouting.OnRoutingChangedListener { router ->
                    if (router.routedDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) onRoutedToEarpiece()
                }, Handler(Looper.getMainLooper()))
            }
            onDiagnostic(
                "Audio: 输出 type=$sourceType audioType=${format.audioType} 声道=$channel usage=$usage " +
                    "${format.codec} ${format.sampleRate}Hz×${format.channels}",
            )
        }
    } catch (error: Exception) {
        // Any build failure yields null, and start then plays nothing.
        onDiagnostic("Audio: 无法创建输出 type=$sourceType audioType=${format.audioType}：${error.message}")
        null
    }

    private fun play(output: AudioTrack) {
        val decoder: MediaCodec? = if (format.codec == AudioCodecKind.LPCM) {
            null
        } else {
            // Without a decoder the worker releases the track and returns without playing.
            runCatching { MediaCodecSupport.audioCodec(format.codec, format.sampleRate, format.channels, encoder = false) }
                .onFailure { onDiagnostic("Audio: ${format.codec} 解码器不可用：${it.message}") }
                .getOrNull() ?: return output.release()
        }
        var buffering = true
        var written = 0L
        var lastHead = 0L
        try {
            output.play()
            while (!closed) {
                if (rebufferRequested) {
                    rebufferRequested = false
                    buffering = true
                    clockTrim?.measureAgain()
                }
                val now = System.nanoTime()
                if (buffering) {
                    // Media waits for its jitter target (or until its oldest packet waited that long).
                    val targetMs = if (channel == AudioChannel.MEDIA) jitter.targetMillis.toLong() else 0L
                    // Non-media streams have target 0 and start as soon as one packet is queued.
                    val head = queue.peek()
                    // Queued time in milliseconds from pending frames: 4800 frames at a 48000 Hz
                    // RTP clock is 100 ms.
                    val bufferedMs = lagGuard.pendingFrames(queue, newestSample) { it.sample } * 1000 / format.rtpClockRate
                    // With a 120 ms target, 80 ms queued whose head arrived 50 ms ago keeps
                    // waiting; either value reaching 120 ends the wait.
                    if (head == null || (bufferedMs < targetMs && (now - head.arrivedNs) / 1_000_000 < targetMs)) {
                        Thread.sleep(5)
                        continue
                    }
                    buffering = false
                }
                // Backlog is checked on every pass, before polling, so a long wait can't leave
                // playback far behind.
                val dropped = lagGuard.recover(queue, newestSample, { it.sample }, now)
                if (dropped > 0) onDiagnostic("Audio: type=$sourceType 积压过多，丢弃 $dropped 包")
                // The 20 ms timeout lets the loop recheck closed and rebuffer requests while no
                // packets come.
                val packet = queue.poll(20, TimeUnit.MILLISECONDS)
                // Masked so the head position reads as an unsigned 32-bit frame count.
                val head = output.playbackHeadPosition.toLong() and 0xffffffffL
                if (packet == null) {
                    // An empty poll is an underrun only for media, after something was written and
                    // the head has reached everything written.
                    if (channel == AudioChannel.MEDIA && written - head <= 0 && written > 0) {
                        jitter.rebuffer()
                        buffering = true
                        clockTrim?.measureAgain()
                        onDiagnostic("Audio: 媒体缓冲耗尽，缓冲目标调到 ${jitter.targetMillis}ms")
                    }
                    continue
                }
                val pcm = if (decoder == null) {
                    listOf(packet.payload)
                } else {
                    // A decode failure drops that packet's audio without stopping playback;
                    // presentation time is the arrival time in microseconds.
                    runCatching { MediaCodecSupport.transcode(decoder, packet.payload, packet.arrivedNs / 1_000) }.getOrDefault(emptyList())
                }
                for (chunk in pcm) {
                    output.write(chunk, 0, chunk.size)
                    // written counts frames, so written minus head is audio still inside the
                    // track; 19200 bytes of stereo PCM add 4800.
                    written += chunk.size / frameBytes
                    mediaTap?.onAudioPcm(sourceType, chunk, format.sampleRate, format.channels)
                }
                clockTrim?.let { trim ->
                    val pending = lagGuard.pendingFrames(queue, newestSample) { it.sample }
                    // The trim gets frames the track has not played yet, frames still queued, and
                    // whether the head moved since the last pass.
                    trim.sample(written - head, now, pending, headMoving = head != lastHead)
                    trim.rateDue(now)?.let { output.playbackRate = it }
                }
                lastHead = head
            }
        } catch (_: InterruptedException) {
        } catch (error: RuntimeException) {
            onDiagnostic("Audio: 播放出错 type=$sourceType：${error.message}")
        } finally {
            // stop may throw; release still runs afterwards.
            runCatching { output.stop() }
            output.release()
            decoder?.let { runCatching { it.stop() }; it.release() }
        }
    }

    /** The RTP payload after the header, CSRCs and header extension, without padding. */
    private fun rtpPayload(rtp: ByteArray): ByteArray? {
        if (rtp.size < 12) return null
        val first = rtp[0].toInt()
        // Fixed 12-byte header plus 4 bytes per CSRC, the CSRC count being the low four bits of
        // the first byte.
        var offset = 12 + (first and 0x0f) * 4
        if (first and 0x10 != 0) {
            if (rtp.size < offset + 4) return null
            // Header extension: 4 bytes of profile and length, then that many 32-bit words; a
            // length of 2 skips 12 bytes.
            offset += 4 + (((rtp[offset + 2].toInt() and 0xff) shl 8) or (rtp[offset + 3].toInt() and 0xff)) * 4
        }
        // With the padding bit set, the last byte gives how many bytes to cut from the end.
        val end = rtp.size - if (first and 0x20 != 0) rtp.last().toInt() and 0xff else 0
        // Null when no payload bytes remain, as for a header-only packet.
        return if (offset < end) rtp.copyOfRange(offset, end) else null
    }

    private companion object {
        /** About -10 dB while a prompt plays. */
        const val DUCKED_VOLUME = 0.3f
    }
}
