package com.cynedex.carplay.airplay

/**
 * Receives the phone's streams from a session. Stream types: 100 main audio, 101 alternate audio,
 * 110 main screen, 111 cluster screen.
 */
interface MediaSink {
    fun onIapMessage(message: ByteArray) {}

    /** Installs, or with null removes, the call that asks the phone for a key frame. */
    fun onVideoRecoveryHandler(type: Int, requestKeyFrame: (() -> Boolean)?)

    fun setVideoDiagnosticHandler(type: Int, handler: (String) -> Unit)

    fun onVideoCodec(type: Int, codec: VideoCodec)

    fun onVideoConfig(type: Int, codecData: ByteArray)

    fun onVideoDiscontinuity(type: Int, reason: String)

    fun onVideoFrame(type: Int, naluBytes: ByteArray)

    fun onScreenStreamActive(type: Int, active: Boolean)

    fun onAudioStarted(type: Int, format: AudioFormat, firstSample: Int)

    fun onAudioRtp(type: Int, format: AudioFormat, rtp: ByteArray, sample: Int)

    /** null: the phone has not reported ducking. */
    fun onNavigationDucking(ducked: Boolean?)

    /** A null audioType stops every stream of the type. */
    fun onAudioStopped(type: Int, audioType: String?)

    fun onMicrophoneStarted(type: Int, config: MicrophoneConfig)

    fun onMicrophoneStopped(type: Int, config: MicrophoneConfig)
}
