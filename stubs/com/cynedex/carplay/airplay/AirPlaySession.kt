package com.cynedex.carplay.airplay

import com.cynedex.carplay.iap2.message.Iap2MediaRemoteCommand
import com.cynedex.carplay.iap2.wire.Iap2Frame
import com.cynedex.carplay.mfi.MfiAuthenticator
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN for the CarPlay session with the iPhone: the AirPlay screen and audio streams and the
 * iAP2 control session beneath them, with the phone at the far end. The app creates, starts and
 * closes it as it would the real one; a run plays the phone through [phone]. It computes nothing
 * for the app and answers nothing by itself: every stream, message and event comes from the run,
 * and what the head unit sends is only kept for the run to read back.
 */
class AirPlaySession(
    val identity: AirPlayIdentity,
    val wireless: Boolean,
    /** The screens the head unit advertises, main first. */
    val displays: List<AirPlayDisplayConfig>,
    /** The audio formats the head unit advertises (as CarPlayAudioFormats builds them). */
    val audioFormats: List<Map<String, Any?>>,
    /** The head unit's tile on the phone's CarPlay home screen (PNG), if any. */
    val oemIcon: ByteArray?,
    /** The MFi coprocessor (a stand-in too) that proves the head unit to the phone. */
    val mfi: MfiAuthenticator,
    private val sink: MediaSink,
    private val listener: AirPlaySessionListener,
    /** A file the phone sent over iAP2 file transfer (now-playing artwork): its transfer id and bytes. */
    private val onFileTransfer: (Int, ByteArray) -> Unit,
    /** The phone's offer of UIs for the head unit's screens (a "urls" list, as AirPlayClusterUi reads it). */
    private val onUiSuggestion: (Map<String, Any?>) -> Unit,
    private val onIap2: (Iap2Frame) -> Unit,
) {
    @Volatile private var started = false
    @Volatile private var closed = false
    @Volatile private var viewAreaIndex = 0
    private val touches = CopyOnWriteArrayList<List<AirPlayContact>>()
    private val mediaCommands = CopyOnWriteArrayList<Iap2MediaRemoteCommand>()
    private val viewAreas = CopyOnWriteArrayList<Int>()
    private val iap2Sent = CopyOnWriteArrayList<Iap2Frame>()
    private val keyFrameRequests = CopyOnWriteArrayList<Int>()
    private val nightModes = CopyOnWriteArrayList<Boolean>()
    private val commands = CopyOnWriteArrayList<Map<String, Any>>()

    /** The phone's side of this session. */
    val phone = Phone()

    private val live: Boolean get() = started && !closed

    fun start() {
        started = true
        latest = this
    }

    fun close() {
        closed = true
    }

    fun sentViewAreaIndex(): Int = viewAreaIndex

    fun sendViewArea(index: Int): Boolean {
        if (!live) return false
        viewAreas += index
        viewAreaIndex = index
        listener.onViewAreaSent(this, index)
        return true
    }

    fun sendTouch(contacts: List<AirPlayContact>): Boolean = live && touches.add(contacts.toList())

    fun sendMediaRemoteCommand(command: Iap2MediaRemoteCommand): Boolean = live && mediaCommands.add(command)

    /** An iAP2 control message to the phone (location NMEA, vehicle status, requests...). */
    fun sendIap2(frame: Iap2Frame): Boolean = live && iap2Sent.add(frame)

    /** A command to the phone (showUI / stopUI of a screen's UI). */
    fun sendCommand(command: Map<String, Any>): Boolean = live && commands.add(command)

    /** The head unit's day (false) or night (true) appearance, for the phone's CarPlay screens. */
    fun sendNightMode(night: Boolean): Boolean = live && nightModes.add(night)

    /** What a run does as the iPhone, and what it reads back from the head unit. */
    inner class Phone {
        val session: AirPlaySession get() = this@AirPlaySession

        private fun running(): MediaSink {
            check(live) { "The session is not running" }
            return sink
        }

        fun activate() {
            running()
            listener.onSessionActive(session)
        }

        /** The phone ends the session; the head unit's sends fail from then on. */
        fun end() {
            running()
            closed = true
            listener.onSessionEnded(session)
        }

        fun failTransport(message: String) {
            closed = true
            listener.onTransportError(message)
        }

        fun keepAlive(received: Long, gapMillis: Long) {
            running()
            listener.onKeepAlive(session, received, gapMillis)
        }

        fun requestHostUi() {
            running()
            listener.onHostUiRequested(session)
        }

        /** Starts or stops a screen stream; while it runs the sink can ask for key frames. */
        fun screenActive(type: Int, active: Boolean) {
            val sink = running()
            if (active) {
                sink.setVideoDiagnosticHandler(type, listener::onDebugLog)
                sink.onVideoRecoveryHandler(type) { live && keyFrameRequests.add(type) }
            } else {
                sink.onVideoRecoveryHandler(type, null)
            }
            sink.onScreenStreamActive(type, active)
        }
        fun videoCodec(type: Int, codec: VideoCodec) = running().onVideoCodec(type, codec)
        fun videoConfig(type: Int, codecData: ByteArray) = running().onVideoConfig(type, codecData)
        fun videoFrame(type: Int, naluBytes: ByteArray) = running().onVideoFrame(type, naluBytes)
        fun videoDiscontinuity(type: Int, reason: String) = running().onVideoDiscontinuity(type, reason)

        fun audioStarted(type: Int, format: AudioFormat, firstSample: Int) = running().onAudioStarted(type, format, firstSample)
        fun audioRtp(type: Int, format: AudioFormat, rtp: ByteArray, sample: Int) = running().onAudioRtp(type, format, rtp, sample)
        fun audioStopped(type: Int, audioType: String?) = running().onAudioStopped(type, audioType)
        fun navigationDucking(ducked: Boolean?) = running().onNavigationDucking(ducked)
        fun microphoneStarted(type: Int, config: MicrophoneConfig) = running().onMicrophoneStarted(type, config)
        fun microphoneStopped(type: Int, config: MicrophoneConfig) = running().onMicrophoneStopped(type, config)

        /** An iAP2 control message from the phone (now playing, call state, route guidance...). */
        fun iap2(frame: Iap2Frame) {
            running()
            onIap2(frame)
        }

        fun fileTransfer(id: Int, data: ByteArray) {
            running()
            onFileTransfer(id, data)
        }

        fun suggestUi(params: Map<String, Any?>) {
            running()
            onUiSuggestion(params)
        }

        fun touches(): List<List<AirPlayContact>> = touches.toList()
        fun mediaCommands(): List<Iap2MediaRemoteCommand> = mediaCommands.toList()
        fun viewAreas(): List<Int> = viewAreas.toList()
        fun iap2Received(): List<Iap2Frame> = iap2Sent.toList()
        fun keyFrameRequests(): List<Int> = keyFrameRequests.toList()
        fun nightModes(): List<Boolean> = nightModes.toList()
        fun commands(): List<Map<String, Any>> = commands.toList()
    }

    companion object {
        /** The session the app started last, for a run to find its phone. */
        @Volatile
        var latest: AirPlaySession? = null
            private set
    }
}
