/*
 * Registers one hardware H.264 decoder that takes 1920x1080, High profile at level 5.2 and
 * flexible YUV 420 output. It then checks that VideoDecoderCapabilities.report for 1920x1080 at 60
 * lists that decoder under H.264, marked "硬解" with "当前规格：支持". It also checks that HEVC/H.265 is
 * listed with "无解码器", since no decoder for it is registered.
 */
package com.cynedex.carplay.media

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class VideoDecoderCapabilitiesTest {
    @Test
    fun theReportListsEachDecoderWithItsModeAndWhetherItTakesTheTarget() {
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel52
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("c2.vendor.avc.decoder").setIsHardwareAccelerated(true)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(level))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build())
            .build())

        // In the report, each codec family sits on its own line, its decoders are indented two
        // spaces and their details four.
        val report = VideoDecoderCapabilities.report(1920, 1080, 60)

        assertTrue(report, report.contains("H.264\n  硬解 c2.vendor.avc.decoder\n    当前规格：支持 · 宽 "))
        assertTrue(report, report.contains("HEVC/H.265\n  无解码器\n"))
    }
}
