package com.cynedex.carplay.media

import android.media.MediaCodec
import android.media.MediaFormat
import com.cynedex.carplay.airplay.AudioCodecKind
import com.cynedex.carplay.airplay.VideoCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Bitstream helpers between the session's formats and MediaCodec. */
object MediaCodecSupport {
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** NAL units of an Annex B stream (00 00 01 or 00 00 00 01 start codes), without start codes. */
    internal fun nalUnits(annexB: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Pair<Int, Int>>() // start-code offset, payload offset
        var i = 0
        while (i + 2 < annexB.size) {
            if (annexB[i] == 0.toByte() && annexB[i + 1] == 0.toByte() && annexB[i + 2] == 1.toByte()) {
                val codeStart = if (i > 0 && annexB[i - 1] == 0.toByte()) i - 1 else i
                starts += codeStart to i + 3
                i += 3
            } else {
                i++
            }
        }
        return starts.mapIndexed { index, (_, payload) ->
            val end = starts.getOrNull(index + 1)?.first ?: annexB.size
            annexB.copyOfRange(payload, end)
        }.filter { it.isNotEmpty() }
    }

    /** Annex B to 4-byte big-endian length-prefixed NAL units; empty when no NAL unit is found. */
    fun toLengthPrefixed(annexB: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(annexB.size + 16)
        nalUnits(annexB).forEach { nal ->
            out.write(ByteBuffer.allocate(4).putInt(nal.size).array())
            out.write(nal)
        }
        return out.toByteArray()
    }

    /** The first SPS and PPS of an AVCDecoderConfigurationRecord (avcC), without start codes. */
    fun avcParameterSets(codecData: ByteArray): Pair<ByteArray, ByteArray> {
        val buffer = ByteBuffer.wrap(codecData)
        buffer.position(5)
        val sps = List(buffer.get().toInt() and 0x1f) { readSized(buffer) }
        val pps = List(buffer.get().toInt() and 0xff) { readSized(buffer) }
        return sps.first() to pps.first()
    }

    /** The VPS, SPS and PPS of an HEVCDecoderConfigurationRecord (hvcC) as one Annex B buffer. */
    fun hevcCodecSpecificData(codecData: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(codecData)
        buffer.position(22)
        val out = ByteArrayOutputStream()
        repeat(buffer.get().toInt() and 0xff) {
            buffer.get() // array completeness and NAL unit type
            repeat(buffer.short.toInt() and 0xffff) {
                out.write(START_CODE)
                out.write(readSized(buffer))
            }
        }
        return out.toByteArray()
    }

    private fun readSized(buffer: ByteBuffer): ByteArray =
        ByteArray(buffer.short.toInt() and 0xffff).also { buffer.get(it) }

    /** Whether an Annex B access unit holds an IDR (H.264) or IRAP (H.265) picture. */
    internal fun isRandomAccess(codec: VideoCodec, annexB: ByteArray): Boolean = nalUnits(annexB).any { nal ->
        if (codec == VideoCodec.H265) ((nal[0].toInt() ushr 1) and 0x3f) in 16..21 else (nal[0].toInt() and 0x1f) == 5
    }

    internal fun videoMime(codec: VideoCodec): String =
        if (codec == VideoCodec.H265) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC

    /** Codec-specific data of a video configuration, as MediaCodec takes it (Annex B). */
    internal fun videoCsd(codec: VideoCodec, codecData: ByteArray, format: MediaFormat) {
        if (codec == VideoCodec.H265) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(hevcCodecSpecificData(codecData)))
        } else {
            val (sps, pps) = avcParameterSets(codecData)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
            format.setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
        }
    }

    /** A started AAC-LC or Opus decoder (or, with [encoder], encoder) for 16-bit PCM at this rate and layout. */
    internal fun audioCodec(kind: AudioCodecKind, sampleRate: Int, channels: Int, encoder: Boolean, bitrate: Int? = null): MediaCodec {
        val mime = if (kind == AudioCodecKind.OPUS) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC
        val format = MediaFormat.createAudioFormat(mime, sampleRate, channels)
        if (encoder) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate ?: 24_000 * channels)
        } else if (kind == AudioCodecKind.OPUS) {
            val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .put("OpusHead".toByteArray()).put(1).put(channels.toByte()).putShort(0)
                .putInt(sampleRate).putShort(0).put(0)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(head.array()))
            format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 0L))
            format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 80_000_000L))
        } else {
            // AudioSpecificConfig: AAC-LC (object type 2), sampling-frequency index, channel configuration.
            val index = AAC_RATES.indexOf(sampleRate).takeIf { it >= 0 } ?: 4
            format.setInteger(MediaFormat.KEY_IS_ADTS, 0)
            format.setByteBuffer(
                "csd-0",
                ByteBuffer.wrap(byteArrayOf(((2 shl 3) or (index shr 1)).toByte(), (((index and 1) shl 7) or (channels shl 3)).toByte())),
            )
        }
        return (if (encoder) MediaCodec.createEncoderByType(mime) else MediaCodec.createDecoderByType(mime)).apply {
            configure(format, null, null, if (encoder) MediaCodec.CONFIGURE_FLAG_ENCODE else 0)
            start()
        }
    }

    /** Feeds one input through a started audio codec and returns the outputs ready so far (codec config skipped). */
    internal fun transcode(codec: MediaCodec, input: ByteArray, ptsUs: Long): List<ByteArray> {
        val inputIndex = codec.dequeueInputBuffer(10_000L)
        if (inputIndex >= 0) {
            val buffer = codec.getInputBuffer(inputIndex)!!
            buffer.clear()
            val size = minOf(input.size, buffer.remaining())
            buffer.put(input, 0, size)
            codec.queueInputBuffer(inputIndex, 0, size, ptsUs, 0)
        }
        val outputs = mutableListOf<ByteArray>()
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0L)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
            if (index < 0) break
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                val buffer = codec.getOutputBuffer(index)!!
                buffer.position(info.offset)
                outputs += ByteArray(info.size).also { buffer.get(it) }
            }
            codec.releaseOutputBuffer(index, false)
        }
        return outputs
    }

    private val AAC_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
}
