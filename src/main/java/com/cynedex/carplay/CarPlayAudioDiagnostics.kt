/*
 * Reports Bluetooth profile connection changes and audio playback changes as text lines passed to
 * report, without acting on them. start registers a broadcast receiver and a playback callback and
 * records which registrations succeeded, so close unregisters only those. snapshot reads the audio
 * mode, volumes, SCO state and active playback, and guards each read so that a failure shows as
 * -1, false or "unavailable" rather than throwing. Every Bluetooth event is followed by a
 * snapshot. start should come before close, and close may be called more than once.
 */
package com.cynedex.carplay

import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Handler
import android.os.Looper

/**
 * Passive observers that report Bluetooth profile and audio playback state.
 * The callbacks do not alter audio focus, routing, or app state.
 */
internal class CarPlayAudioDiagnostics(
    private val context: Context,
    private val report: (String) -> Unit
) {
    /**
     * Playback callbacks are delivered through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var receiverRegistered = false
    private var playbackRegistered = false
    /**
     * Counts playback events since construction. close does not reset it.
     */
    private var playbackChangeCount = 0

    private val playbackCallback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(
            configs: MutableList<AudioPlaybackConfiguration>
        ) {
            playbackChangeCount++
            report(
                "Audio diagnostic playback event=$playbackChangeCount " +
                    playbackSummary(configs)
            )
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Actions outside the five registered ones return without reporting.
            val profile = when (intent.action) {
                HFP_HEADSET_STATE -> "HFP headset"
                HFP_CLIENT_STATE -> "HFP client"
                A2DP_SOURCE_STATE -> "A2DP source"
                A2DP_SINK_STATE -> "A2DP sink"
                AVRCP_CONTROLLER_STATE -> "AVRCP controller"
                else -> return
            }
            // A missing extra shows up as -1 in the report.
            val previous = intent.getIntExtra(
                BluetoothProfile.EXTRA_PREVIOUS_STATE,
                -1
            )
            val state = intent.getIntExtra(
                BluetoothProfile.EXTRA_STATE,
                -1
            )
            report("Bluetooth diagnostic $profile state=$previous->$state")
            snapshot("Bluetooth $profile")
        }
    }

    fun start() {
        val filter = IntentFilter().apply {
            addAction(A2DP_SINK_STATE)
            addAction(A2DP_SOURCE_STATE)
            addAction(AVRCP_CONTROLLER_STATE)
            addAction(HFP_CLIENT_STATE)
            addAction(HFP_HEADSET_STATE)
        }
        // If registration throws, the flag stays false and close skips unregistering the receiver.
        receiverRegistered = runCatching {
            context.registerReceiver(bluetoothReceiver, filter)
        }.isSuccess

        // True only when a manager exists and registration did not throw.
        playbackRegistered = runCatching {
            audioManager?.registerAudioPlaybackCallback(playbackCallback, handler)
            audioManager != null
        }.getOrDefault(false)

        // Gives a baseline line right after registration.
        snapshot("observer-start")
    }

    fun snapshot(reason: String) {
        // Without an AudioManager, snapshot reports nothing.
        val manager = audioManager ?: return
        val playback = runCatching {
            playbackSummary(manager.activePlaybackConfigurations)
        }.getOrDefault("unavailable")
        // Each failed read falls back to -1 so the line is still produced.
        val mode = runCatching { manager.mode }.getOrDefault(-1)
        val musicVolume = runCatching {
            manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }.getOrDefault(-1)
        val callVolume = runCatching {
            manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        }.getOrDefault(-1)
        val bluetoothSco = runCatching {
            @Suppress("DEPRECATION")
            manager.isBluetoothScoOn
        }.getOrDefault(false)
        report(
            "Audio diagnostic reason=$reason mode=$mode " +
                "musicVolume=$musicVolume callVolume=$callVolume " +
                "bluetoothSco=$bluetoothSco playback=$playback"
        )
    }

    fun close() {
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(bluetoothReceiver) }
        }
        if (playbackRegistered) {
            runCatching {
                audioManager?.unregisterAudioPlaybackCallback(playbackCallback)
            }
        }
        // Clearing the flags makes a repeated close a no-op.
        receiverRegistered = false
        playbackRegistered = false
    }

    private fun playbackSummary(
        configs: List<AudioPlaybackConfiguration>
    ): String {
        // Sorting makes the same set of usages give the same string in any order. Configs with
        // usages 2 and 1 give "visible=2 usages=1,2".
        val usages = configs.map { it.audioAttributes.usage }.sorted()
        return "visible=${configs.size} usages=${usages.joinToString(",")}"
    }

    /**
     * Connection-state broadcast actions for the Bluetooth profiles watched by the receiver.
     */
    private companion object {
        const val A2DP_SINK_STATE =
            "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED"
        const val A2DP_SOURCE_STATE =
            "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"
        const val AVRCP_CONTROLLER_STATE =
            "android.bluetooth.avrcp-controller.profile.action.CONNECTION_STATE_CHANGED"
        const val HFP_CLIENT_STATE =
            "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED"
        const val HFP_HEADSET_STATE =
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"
    }
}
