/*
 * Reference-counts users of one audio mode. The first acquire saves the current mode and switches
 * to leaseMode; closing the last open lease restores the saved mode unless the mode already
 * matches it. reset drops the count without closing any lease, and a lease closed while the count
 * is zero does nothing.
 */
package com.cynedex.carplay.media

import android.media.AudioManager
import java.io.Closeable

/** 通话类音频模式：音量键调通话音量。 */
internal fun isCallLikeAudioMode(mode: Int): Boolean =
    mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION

/**
 * 多个使用者共享同一个音频模式：第一个租约把模式切到 [leaseMode]，最后一个租约关闭时交还切换前的模式。
 */
internal class AudioModeLeaseManager(
    private val readMode: () -> Int,
    private val writeMode: (Int) -> Unit,
    private val leaseMode: Int,
    private val report: (String) -> Unit,
) {
    /**
     * Count of open leases, guarded by this object's lock, which the returned Closeables take as
     * well.
     */
    private var holders = 0
    private var previousMode = AudioManager.MODE_NORMAL

    val inUse: Boolean
        @Synchronized get() = holders > 0

    @Synchronized
    fun acquire(): Closeable {
        // Only the step from 0 to 1 saves the mode, so a lease taken while others are open never
        // overwrites it.
        if (holders++ == 0) {
            previousMode = readMode()
            if (previousMode != leaseMode) {
                writeMode(leaseMode)
                report("Audio: 音频模式 ${MicrophoneAudioMode.modeLabel(previousMode)} → ${MicrophoneAudioMode.modeLabel(leaseMode)}")
            }
        }
        // The per-lease flag makes a second close of the same Closeable do nothing.
        var open = true
        return Closeable {
            synchronized(this) {
                if (!open || holders == 0) return@Closeable
                open = false
                if (--holders == 0) restore(previousMode)
            }
        }
    }

    /** 丢弃全部租约并回到普通模式；返回是否实际改动了音频模式。 */
    @Synchronized
    fun reset(): Boolean {
        holders = 0
        // Only MODE_IN_CALL and MODE_IN_COMMUNICATION are undone; from MODE_RINGTONE, for example,
        // nothing is written and reset returns false.
        return isCallLikeAudioMode(readMode()) && restore(AudioManager.MODE_NORMAL)
    }

    /**
     * Compares with the live mode, so nothing is written or reported when it already equals mode.
     */
    private fun restore(mode: Int): Boolean {
        val current = readMode()
        if (current == mode) return false
        writeMode(mode)
        report("Audio: 音频模式 ${MicrophoneAudioMode.modeLabel(current)} → ${MicrophoneAudioMode.modeLabel(mode)}")
        return true
    }
}
