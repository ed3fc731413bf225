/*
 * Tracks whether call audio is active and holds the resources that belong to it.
 * onTelephonyStarted acquires a MicrophoneAudioMode lease and notifies listeners.
 * onRoutedToEarpiece may move the call to the speaker and store an undo closure.
 * onTelephonyStopped or restore runs that closure, closes the lease and returns the mode to
 * normal. The synchronized methods share the lease and closure, while markAnswered and the getters
 * touch only the volatile flags, without the lock.
 */
package com.cynedex.carplay.media

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArraySet

/** Owns the telephone audio-route lease and emergency restoration. */
object CallAudioController {
    /**
     * A user answer survives for 60 s: answered at t and telephony at t+61000 gives 61000 > 60000,
     * so the answer is dropped.
     */
    private const val ANSWER_MEMORY_MILLIS = 60_000L

    /**
     * Volatile because the getters and markAnswered read and write these flags outside the
     * object's monitor.
     */
    @Volatile private var active = false
    @Volatile private var answering = false
    @Volatile private var answeredAtMillis = 0L

    /**
     * Non-null only between a start and the next stop or restore, which close it exactly once.
     */
    private var lease: Closeable? = null
    /**
     * Undo action for a speaker switch; while it is non-null, onRoutedToEarpiece will not switch
     * again.
     */
    private var speakerRestore: (() -> Unit)? = null
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    val callActive: Boolean get() = active
    val answered: Boolean get() = answering

    fun addListener(listener: (Boolean) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (Boolean) -> Unit) { listeners.remove(listener) }

    /** Records a user answer; it is forgotten if telephony starts more than ANSWER_MEMORY_MILLIS later. */
    fun markAnswered() {
        answering = true
        answeredAtMillis = System.currentTimeMillis()
    }

    @Synchronized
    fun onTelephonyStarted(context: Context, report: (String) -> Unit) {
        // A repeated start is ignored, so a second lease is never acquired over the first.
        if (active) return
        active = true
        // If nothing was answered, answeredAtMillis is 0, so the difference is huge and the flags
        // are simply cleared again.
        if (System.currentTimeMillis() - answeredAtMillis > ANSWER_MEMORY_MILLIS) {
            answering = false
            answeredAtMillis = 0L
        }
        lease = MicrophoneAudioMode.acquire(
            context,
            true,
            report
        )
        notify(true, report)
    }

    @Synchronized
    fun onTelephonyStopped(context: Context, report: (String) -> Unit) {
        // A stop without a matching start does nothing and sends no notification.
        if (!active) return
        active = false
        answering = false
        // Routing is undone before the lease is released, and runCatching keeps a failing undo
        // from blocking the release.
        runCatching { speakerRestore?.invoke() }
        speakerRestore = null
        lease?.close()
        lease = null
        // Fallback: force the normal audio mode after releasing the lease.
        MicrophoneAudioMode.forceNormal(context, report)
        notify(false, report)
    }

    /**
     * Emergency restoration: undoes any speaker routing, releases the lease and returns the
     * audio mode to normal. Returns whether the normal mode was restored.
     */
    @Synchronized
    fun restore(context: Context, report: (String) -> Unit): Boolean {
        // Unlike stop, this runs even when no call is active and never notifies listeners.
        val ownedTelephony = active
        active = false
        answering = false
        runCatching { speakerRestore?.invoke() }
        speakerRestore = null
        lease?.close()
        lease = null
        // forceNormal is tried only when restoreNormal returns false.
        val restored = MicrophoneAudioMode.restoreNormal(context) ||
            MicrophoneAudioMode.forceNormal(context, report)
        // Stays silent when there was no call and neither restore path reported success.
        if (ownedTelephony || restored) {
            report("Audio: 通话结束兜底恢复，音频模式=${MicrophoneAudioMode.modeLabel(MicrophoneAudioMode.mode(context))}")
        }
        return restored
    }

    /** Best-effort: switch an active call that was routed to the earpiece over to the speaker. */
    @Synchronized
    fun onRoutedToEarpiece(context: Context, report: (String) -> Unit) {
        // Only one switch is made per call, and calls outside an active call are ignored.
        if (!active || speakerRestore != null) return
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return
        val switched = runCatching {
            // API 31 and later select the built-in speaker as the communication device. Older
            // versions turn on the speakerphone flag and remember its previous value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val speaker = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // When there is no speaker or the device is not accepted, no undo is stored, so a
                // later routing event can try again.
                if (speaker == null || !audioManager.setCommunicationDevice(speaker)) {
                    false
                } else {
                    speakerRestore = { audioManager.clearCommunicationDevice() }
                    true
                }
            } else {
                @Suppress("DEPRECATION")
                val previous = audioManager.isSpeakerphoneOn
                @Suppress("DEPRECATION")
                audioManager.setSpeakerphoneOn(true)
                speakerRestore = {
                    @Suppress("DEPRECATION")
                    audioManager.setSpeakerphoneOn(previous)
                }
                true
            }
        }.getOrDefault(false)
        report("Audio: 电话被路由到听筒，切换扬声器=$switched")
    }

    /**
     * Called while the monitor is held, so listeners run under the lock. A failing listener is
     * reported, and the others still run.
     */
    private fun notify(callActive: Boolean, report: (String) -> Unit) {
        val message = if (callActive) {
            "Audio: 电话音频开始（切到通话音频模式，通话期间音量键调通话音量）"
        } else {
            "Audio: 电话音频结束（恢复普通音频模式，媒体/导航音量键交回车机）"
        }
        report(message)
        listeners.forEach { runCatching { it(callActive) }.onFailure { error ->
            report("Audio: 电话状态通知失败 ${error.message}")
        } }
    }
}
