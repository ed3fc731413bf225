/*
 * Gives the microphone communication audio mode while it captures, and lets normal mode return
 * afterward. Every enabled acquire shares one AudioModeLeaseManager. It is made on first use, kept
 * in leases, reads and writes AudioManager.mode, and targets MODE_IN_COMMUNICATION. Once that
 * manager exists, restoreNormal goes through its reset; before then it uses forceNormal, which
 * leaves the mode alone while a lease is held. The mutating calls synchronize on the object.
 */
package com.cynedex.carplay.media

import android.content.Context
import android.media.AudioManager
import java.io.Closeable

/** 麦克风采集期间由通话音频模式接管，停止后交还普通音频模式。 */
object MicrophoneAudioMode {
    /**
     * Stays null until the first enabled acquire, and only that call's report callback is handed
     * to the manager; report arguments of later enabled calls are not passed on.
     */
    private var leases: AudioModeLeaseManager? = null

    /**
     * 后台常驻麦克风的音频模式策略：
     * - enabled=true（默认）：通过租约持有通话音频模式（MODE_IN_COMMUNICATION），音量键调通话音量。
     * - enabled=false：保持普通音频模式不接管，音量键继续调媒体/导航音量，返回的 Closeable 不做任何事。
     */
    @Synchronized
    fun acquire(
        context: Context,
        enabled: Boolean = true,
        report: (String) -> Unit = {},
    ): Closeable {
        if (!enabled) {
            report("Audio: 麦克风上行保持普通音频模式（音量键继续调媒体/导航音量）当前模式=${modeLabel(mode(context))}")
            // 不接管音频模式：返回零操作的 Closeable
            return Closeable { }
        }
        val leaseManager = leases ?: run {
            val manager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioModeLeaseManager(
                { manager.mode },
                { value -> manager.mode = value },
                AudioManager.MODE_IN_COMMUNICATION,
                report,
            ).also { leases = it }
        }
        return leaseManager.acquire()
    }

    /**
     * Falls back to MODE_NORMAL when the AudioManager lookup or read throws, so building a log
     * label cannot fail here.
     */
    fun mode(context: Context): Int =
        runCatching {
            (context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        }.getOrDefault(AudioManager.MODE_NORMAL)

    fun modeLabel(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "普通模式（音量键调媒体音量）"
        AudioManager.MODE_RINGTONE -> "响铃模式"
        AudioManager.MODE_IN_CALL -> "通话中（音量键调通话音量）"
        AudioManager.MODE_IN_COMMUNICATION -> "通话模式（音量键调通话音量）"
        else -> "未知模式($mode)"
    }

    @Synchronized
    fun restoreNormal(context: Context): Boolean {
        // Once a manager exists, the result is its reset() and forceNormal is never consulted.
        leases?.let { return it.reset() }
        return forceNormal(context)
    }

    /**
     * 当前处于通话类音频模式时把它拉回普通模式；有租约被持有或取不到 AudioManager 时不做改动。
     * 返回是否实际改动了音频模式。
     */
    @Synchronized
    fun forceNormal(
        context: Context,
        report: (String) -> Unit = {},
    ): Boolean {
        val audioManager = runCatching {
            context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }.getOrNull() ?: return false
        // 有租约被持有时不改音频模式
        if (leases?.inUse == true) return false
        val mode = audioManager.mode
        if (!isCallLikeAudioMode(mode)) return false
        audioManager.mode = AudioManager.MODE_NORMAL
        report("Audio: 音频模式已从 ${modeLabel(mode)} 恢复到 ${modeLabel(AudioManager.MODE_NORMAL)}（音量键回到媒体/导航音量）")
        return true
    }
}
