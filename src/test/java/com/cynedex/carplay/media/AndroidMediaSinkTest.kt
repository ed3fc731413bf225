/*
 * Drives AndroidMediaSink through the phone side of a started AirPlaySession and watches what
 * reaches Robolectric's shadow codec, audio track and audio record. Video frames go to a fake
 * H.264 decoder, registered before each test, that records each configure call and each input
 * buffer. Audio RTP lands on shadow AudioTracks, and microphone PCM from a fake source comes back
 * over a loopback UDP socket. MicrophoneLevelMeter is checked on its own. logs, decoded and
 * configured are filled by callbacks on other threads while the test thread polls them with
 * waitFor, hence the copy-on-write lists.
 */
package com.cynedex.carplay.media

import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioTrack
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.cynedex.carplay.airplay.AirPlayDisplayConfig
import com.cynedex.carplay.airplay.AirPlayIdentity
import com.cynedex.carplay.airplay.AirPlaySession
import com.cynedex.carplay.airplay.AirPlaySessionListener
import com.cynedex.carplay.airplay.AudioCodecKind
import com.cynedex.carplay.airplay.AudioFormat
import com.cynedex.carplay.airplay.MicrophoneConfig
import com.cynedex.carplay.airplay.RouteGuidanceInfo
import com.cynedex.carplay.airplay.VideoCodec
import com.cynedex.carplay.mfi.MfiAuthenticator
import com.cynedex.carplay.orchestration.MfiTarget
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.log10
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AndroidMediaSinkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects every onDebugLog message from the listener built in phone().
     */
    private val logs = CopyOnWriteArrayList<String>()
    private val decoded = CopyOnWriteArrayList<ByteArray>()
    private val configured = CopyOnWriteArrayList<Pair<Surface?, MediaFormat>>()

    @Before
    fun registerDecoder() {
        // Both buffer sizes are 1 shl 16 = 65536 bytes. process copies the whole input buffer into
        // decoded and puts one byte out so the codec has an output to release. onConfigured
        // records which surface and format the sink configured.
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    decoded += ByteArray(input.remaining()).also { input.get(it) }
                    output.put(1)
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    configured += surface to format
                }
            }),
        )
    }

    @After
    fun clear() {
        // Codecs and the audio source live in static shadow state, so each test resets them.
        ShadowMediaCodec.clearCodecs()
        ShadowAudioRecord.clearSource()
    }

    /**
     * A main-screen stream of type 110, bound to a surface before the session starts and given an
     * avcC config and one IDR frame, configures the decoder on that surface and feeds it the
     * frame.
     */
    @Test
    fun mainStreamDecodesIntoTheBoundSurface() {
        val window = Surface(SurfaceTexture(0))
        val sink = AndroidMediaSink(app)
        sink.setSurface(110, window)
        val phone = phone(sink)
        phone.screenActive(110, true)
        phone.videoCodec(110, VideoCodec.H264)
        phone.videoConfig(110, AVCC)
        phone.videoFrame(110, idr(0x11))

        waitFor { "first frame rendered" in logs }
        // mainRenderTick is positive once the first frame has rendered.
        assertTrue(sink.mainRenderTick() > 0)
        val (surface, format) = configured.single()
        assertSame(window, surface)
        // The size comes from the stream's SPS, the parameter sets are handed over as Annex B.
        assertEquals(800 to 480, format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT))
        // csd-0 is the SPS behind a 4-byte start code, so the avcC length prefix was replaced.
        assertArrayEquals(START + SPS, format.getByteBuffer("csd-0")!!.let { ByteArray(it.remaining()).also(it::get) })
        // The frame reaches the decoder unchanged, start code included.
        assertArrayEquals(idr(0x11), decoded.single())
        sink.close()
    }

    /**
     * The cluster screen 111 gets its config and frame first, yet its decoder is held back until
     * the main screen 110 has rendered a frame.
     */
    @Test
    fun clusterStreamWaitsForTheMainFirstFrame() {
        val main = Surface(SurfaceTexture(0))
        val cluster = Surface(SurfaceTexture(0))
        val sink = AndroidMediaSink(app)
        sink.setSurface(110, main)
        sink.setSurface(111, cluster)
        val phone = phone(sink)
        for (type in listOf(110, 111)) {
            phone.screenActive(type, true)
            phone.videoCodec(type, VideoCodec.H264)
        }
        phone.videoConfig(111, AVCC)
        phone.videoFrame(111, idr(0x22))
        // While the cluster is held, its binding state contains "decoder=无解码器"; the state string
        // doubles as the failure message.
        assertTrue(sink.screenBindingState(111), "decoder=无解码器" in sink.screenBindingState(111))

        phone.videoConfig(110, AVCC)
        phone.videoFrame(110, idr(0x11))
        waitFor { "first frame rendered" in logs }
        // So far only the main frame has been decoded.
        assertFalse(decoded.any { it.contentEquals(idr(0x22)) })

        // The first-frame report reaches the sink on the main thread and releases the held GOP.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sink.hasRenderedMainFrame())
        // The held cluster frame is decoded only after the main looper has delivered the report.
        waitFor { decoded.any { it.contentEquals(idr(0x22)) } }
        assertTrue(logs.any { it.startsWith("副屏解码放行（主屏已出首帧") })
        // The last configure call went to the cluster surface, after the main one.
        assertSame(cluster, configured.last().first)
        sink.close()
    }

    /**
     * Media LPCM on stream 100 is written unchanged to a track with USAGE_MEDIA. While stream 101,
     * with audioType default, plays, the media track's volume drops to 0.3, and it returns to 1
     * when that stream stops.
     */
    @Test
    fun mediaPlaysOnItsUsageAndANavigationPromptDucksIt() {
        val written = CopyOnWriteArrayList<Pair<AudioTrack, ByteArray>>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ -> written += track to data }
        ShadowAudioTrack.addAudioDataListener(listener)
        val sink = AndroidMediaSink(app)
        val phone = phone(sink)
        val media = AudioFormat(AudioCodecKind.LPCM, 48_000, 2, 96, "media")
        // 3840 bytes are 960 stereo frames of 2-byte samples, which is 20 ms at 48 kHz.
        val pcm = ByteArray(3840) { it.toByte() } // 20 ms
        phone.audioStarted(100, media, 0)
        // Sequence numbers count from 0, and each timestamp advances by 960, one packet's frames;
        // the last argument repeats that timestamp.
        repeat(20) { phone.audioRtp(100, media, rtp(it, it * 960, pcm), it * 960) }

        waitFor { written.size >= 20 }
        val (track, data) = written.first()
        assertEquals(AudioAttributes.USAGE_MEDIA, track.audioAttributes.usage)
        assertArrayEquals(pcm, data)
        // Reads the private left-volume field of the shadowed track through reflection.
        val volume = { ReflectionHelpers.getField<Float>(track, "mLeftVolume") }

        phone.audioStarted(101, AudioFormat(AudioCodecKind.LPCM, 48_000, 1, 96, "default"), 0)
        // Read right after audioStarted returns, so the duck is in place by then.
        assertEquals(0.3f, volume(), 0f)
        phone.audioStopped(101, "default")
        assertEquals(1f, volume(), 0f)
        sink.close()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    /**
     * With a constant sample of 1000 and 150 % gain, every sent sample is 1500. The config asks
     * for 16 kHz mono in 20 ms packets: 320 samples of 2 bytes, or 640 bytes, behind a 12-byte RTP
     * header whose second byte is payload type 101.
     */
    @Test
    fun microphoneSendsGainAppliedPcmToThePhone() {
        ShadowAudioRecord.setSource(constantSource(1000))
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { phoneSocket ->
            phoneSocket.soTimeout = 5_000
            val sink = AndroidMediaSink(app, microphoneGainPercent = 150)
            val phone = phone(sink)
            val config = MicrophoneConfig("speechRecognition", 16_000, 1, 101, 20, phoneSocket.localAddress, phoneSocket.localPort, ByteArray(16))
            phone.microphoneStarted(100, config)

            val packet = DatagramPacket(ByteArray(2048), 2048).also(phoneSocket::receive)
            assertEquals(12 + 640, packet.length)
            assertEquals(101, packet.data[1].toInt())
            val samples = ByteBuffer.wrap(packet.data, 12, 640).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            assertEquals(1500, samples.get(0).toInt())
            // Index 319 is the last of the 320 samples, so the gain covers the whole packet.
            assertEquals(1500, samples.get(319).toInt())
            phone.microphoneStopped(100, config)
            sink.close()
        }
    }

    @Test
    fun levelMeterReportsTheGainAppliedLevel() {
        // A failed read ends the capture with its error; starting again captures anew.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -3
        })
        val levels = CopyOnWriteArrayList<Double>()
        val errors = CopyOnWriteArrayList<String>()
        // The waits below idle the main looper on each poll, so callbacks posted there reach the
        // lists.
        val meter = MicrophoneLevelMeter(-1, 200, {}, { levels += it }, { errors += it })
        meter.start()
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            errors.isNotEmpty()
        }
        assertEquals(listOf("麦克风读取失败（-3）"), errors)
        ShadowAudioRecord.setSource(constantSource(3277))
        meter.start()
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            levels.isNotEmpty()
        }
        meter.stop()
        // The source sample 3277 is reported as 6554, twice its value, so the expected level is
        // 20·log10(6554/32768), about -13.98.
        assertEquals(20 * log10(6554 / 32768.0), levels.first(), 0.01)
    }

    /**
     * Builds and starts a real AirPlaySession on the given sink and returns its phone side for the
     * test to drive. Of the listener calls, only onDebugLog is kept.
     */
    private fun phone(sink: AndroidMediaSink): AirPlaySession.Phone {
        val listener = object : AirPlaySessionListener {
            override fun onSessionActive(session: AirPlaySession) = Unit
            override fun onViewAreaSent(session: AirPlaySession, index: Int) = Unit
            override fun onKeepAlive(session: AirPlaySession, received: Long, gapMillis: Long) = Unit
            override fun onHostUiRequested(session: AirPlaySession) = Unit
            override fun onDebugLog(message: String) {
                logs += message
            }
            override fun onTransportError(message: String) = Unit
            override fun onSessionEnded(session: AirPlaySession) = Unit
            override fun onRouteGuidance(active: Boolean, detail: String) = Unit
            override fun onRouteGuidanceInfo(info: RouteGuidanceInfo) = Unit
        }
        // connect finds its target only while it is listed in present, so the entry is added for
        // the call and removed at once, leaving the static list empty for later tests.
        MfiAuthenticator.present += MfiTarget.USB_CH341 to "mfi"
        val mfi = MfiAuthenticator.connect(MfiTarget.USB_CH341, "mfi")!!
        MfiAuthenticator.present.clear()
        val session = AirPlaySession(
            AirPlayIdentity.load(app), false, listOf(AirPlayDisplayConfig(1920, 720)), emptyList(), null, mfi, sink, listener, { _, _ -> }, {},
        ) {}
        session.start()
        return session.phone
    }

    /**
     * Polls every 10 ms and throws once 5 s pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A microphone that keeps giving one sample value, about as fast as a real one. */
    private fun constantSource(sample: Int) = object : ShadowAudioRecord.AudioRecordSource {
        // Writes each sample as a little-endian 16-bit pair and reports the whole requested size
        // as read. The loop bound stops one byte short, so an odd size never writes past the
        // requested range.
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(5)
            for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
                audioData[i] = sample.toByte()
                audioData[i + 1] = (sample shr 8).toByte()
            }
            return sizeInBytes
        }
    }

    /**
     * A 12-byte RTP header comes first. 0x80 sets version 2 with no padding, extension or CSRCs,
     * and 96 is the payload type with the marker clear. Sequence, timestamp and the SSRC 0x1234
     * follow big-endian, then the payload.
     */
    private fun rtp(sequence: Int, timestamp: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(12 + payload.size).put(0x80.toByte()).put(96).putShort(sequence.toShort())
            .putInt(timestamp).putInt(0x1234).put(payload).array()

    internal companion object {
        // The Annex B start code.
        val START = byteArrayOf(0, 0, 0, 1)

        // Baseline SPS for 800x480 and a PPS, in an avcC record as the phone sends them.
        val SPS = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1F, 0xDA.toByte(), 0x03, 0x20, 0xF6.toByte(), 0x40)
        val PPS = byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte())
        // An avcC record: version 1, three bytes copied from the SPS, 0xFF for 4-byte NAL lengths
        // and 0xE1 for one SPS. Then come a 16-bit length and the SPS, a count of one PPS, its
        // 16-bit length and the PPS.
        val AVCC = byteArrayOf(1, 0x42, 0xC0.toByte(), 0x1F, 0xFF.toByte(), 0xE1.toByte(), 0, SPS.size.toByte()) +
            SPS + byteArrayOf(1, 0, PPS.size.toByte()) + PPS

        // A NAL with header 0x65, an IDR slice, behind a start code; the marker byte tells frames
        // apart so tests can find each one in decoded.
        fun idr(marker: Int) = START + byteArrayOf(0x65, 0x88.toByte(), marker.toByte(), 0x40, 0x10)
    }
}
