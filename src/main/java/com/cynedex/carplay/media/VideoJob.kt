package com.cynedex.carplay.media

import android.view.Surface
import com.cynedex.carplay.airplay.VideoCodec

/**
 * Work items for the video worker.
 */
sealed interface VideoJob {
    /**
     * ByteArray fields make equals and hashCode compare array identity, not contents.
     */
    data class Config(val codec: VideoCodec, val codecData: ByteArray) : VideoJob
    data class Frame(val nalus: ByteArray, val receivedUs: Long) : VideoJob
    data class Discontinuity(val reason: String) : VideoJob
    /**
     * Moves output to [surface] while [stillNeeded] reports that the move is still wanted.
     */
    data class RecoverWindow(
        val surface: Surface,
        val stillNeeded: () -> Boolean,
    ) : VideoJob
}
