/*
 * Lists the video decoders the platform's MediaCodecList reports for a MIME type and checks each
 * against a target width, height and frame rate using its VideoCapabilities. Each public method
 * builds a fresh decoder list, then applies the shared size/rate check and the hardware/software
 * classification. These are used to pick one decoder, pick a main/cluster pair, rank candidates,
 * or build a readable report. Nothing is cached, so every call queries the platform again.
 */
package com.cynedex.carplay.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import java.util.Locale

/** 读取系统 MediaCodec 能力，向调用方暴露 CarPlay 视频需要的硬/软解兼容状态。 */
object VideoDecoderCapabilities {

    /** 当前型号上某种视频编码的一个解码器，以及它对一组投屏规格的兼容结果。 */
    data class DecoderOption(
        val name: String,
        val mode: String,
        val maxWidth: Int,
        val maxHeight: Int,
        val supportsSize: Boolean,
        val supportsRate: Boolean,
    )

    /** 同一视频编码下全部解码器的清单，以及各自对目标规格的兼容结果。 */
    fun inventory(
        mime: String,
        width: Int,
        height: Int,
        fps: Int,
    ): List<DecoderOption> = decoders(mime).map { info ->
        val capabilities = runCatching {
            // If the capability lookup throws, capabilities is null and the max sizes fall back to
            // 0; supports() catches its own failures and yields false for both flags.
            info.getCapabilitiesForType(mime).videoCapabilities
        }.getOrNull()
        /**
         * supportsSize passes a null fps, so it checks size alone. A decoder can therefore show
         * supportsSize true and supportsRate false.
         */
        DecoderOption(
            name = info.name,
            mode = modeLabel(info),
            maxWidth = runCatching { capabilities?.supportedWidths?.upper }.getOrNull() ?: 0,
            maxHeight = runCatching { capabilities?.supportedHeights?.upper }.getOrNull() ?: 0,
            supportsSize = supports(info, mime, width, height, null),
            supportsRate = supports(info, mime, width, height, fps),
        )
    }

    /** 按名称（忽略大小写）查找解码器。 */
    fun byName(mime: String, name: String): MediaCodecInfo? =
        decoders(mime).firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * Returns the first match in MediaCodecList order, or null when no hardware decoder accepts
     * both the size and the rate.
     */
    fun hardwareDecoder(mime: String, width: Int, height: Int, fps: Int): MediaCodecInfo? =
        decoders(mime).firstOrNull { isHardware(it) && supports(it, mime, width, height, fps) }

    /**
     * Before Android Q, "software" means "not hardware by name", so this returns any decoder whose
     * name matches one of the listed software prefixes.
     */
    fun softwareDecoder(mime: String, width: Int, height: Int, fps: Int): MediaCodecInfo? =
        decoders(mime).firstOrNull { isSoftware(it) && supports(it, mime, width, height, fps) }

    /**
     * 为主屏和仪表屏各找一个解码器。两路使用同一解码器时，
     * 只有它声明可同时创建至少两个实例才会被选中。
     */
    fun concurrentDecoders(
        mime: String,
        mainWidth: Int,
        mainHeight: Int,
        mainFps: Int,
        clusterWidth: Int,
        clusterHeight: Int,
        clusterFps: Int,
        allowSoftware: Boolean,
    ): Pair<MediaCodecInfo, MediaCodecInfo>? {
        // With allowSoftware false, only hardware decoders remain. Before Q, every decoder is
        // either hardware or software, so allowSoftware true keeps them all.
        val candidates = decoders(mime).filter { isHardware(it) || (allowSoftware && isSoftware(it)) }
        val main = candidates.filter { supports(it, mime, mainWidth, mainHeight, mainFps) }
        val cluster = candidates.filter { supports(it, mime, clusterWidth, clusterHeight, clusterFps) }
        // Main candidates are tried in list order, and the first valid cluster pairing is
        // returned. A later main candidate is only considered if the earlier one pairs with no
        // cluster candidate.
        for (mainCandidate in main) {
            for (clusterCandidate in cluster) {
                val sameCodec = mainCandidate.name == clusterCandidate.name
                // Different decoder names pair without an instance check. If the same name is used
                // for both, it needs maxSupportedInstances of 2 or more. For example, a single
                // decoder reporting 1 instance gives null.
                val supportsTwoInstances = !sameCodec || runCatching {
                    mainCandidate.getCapabilitiesForType(mime).maxSupportedInstances >= 2
                }.getOrDefault(false)
                if (supportsTwoInstances) return mainCandidate to clusterCandidate
            }
        }
        return null
    }

    /**
     * Always covers H.264 and HEVC, whatever MIME the other methods are called with.
     */
    fun report(width: Int, height: Int, fps: Int): String {
        val mimes = listOf("H.264" to MediaFormat.MIMETYPE_VIDEO_AVC, "HEVC/H.265" to MediaFormat.MIMETYPE_VIDEO_HEVC)
        val sb = StringBuilder()
        sb.append("检测目标：${width}×${height} @ ${fps}fps\n")
        for ((label, mime) in mimes) {
            sb.append("\n$label\n")
            val list = decoders(mime)
            if (list.isEmpty()) {
                sb.append("  无解码器\n")
                continue
            }
            for (info in list) {
                val caps = runCatching { info.getCapabilitiesForType(mime).videoCapabilities }.getOrNull()
                val supported = supports(info, mime, width, height, fps)
                sb.append("  ${modeLabel(info)} ${info.name}\n")
                sb.append("    当前规格：").append(if (supported) "支持" else "未报告支持")
                if (caps != null) {
                    sb.append(" · 宽 ").append(caps.supportedWidths)
                    sb.append(" · 高 ").append(caps.supportedHeights)
                    sb.append(" · 帧率 ").append(caps.supportedFrameRates)
                    sb.append(" · 对齐 ").append(caps.widthAlignment).append("×").append(caps.heightAlignment)
                    // 只在尺寸受支持时才查询可达帧率，查询失败时不显示。
                    val achievable = runCatching {
                        // getAchievableFrameRatesFor may return null, and then the estimate is
                        // skipped. The size guard avoids calling it for sizes the decoder rejects.
                        if (caps.isSizeSupported(width, height)) caps.getAchievableFrameRatesFor(width, height) else null
                    }.getOrNull()
                    if (achievable != null) sb.append(" · 厂商实测估计 ").append(achievable).append(" fps")
                }
                sb.append('\n')
            }
        }
        // This note follows the same SDK split that isHardware uses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            sb.append("\nAndroid 9 及更早版本的硬/软分类依据解码器名称推断。")
        } else {
            sb.append("\n“未标明”表示系统未把该解码器归入硬件加速或纯软件类别。")
        }
        sb.append("\n标称规格和厂商实测估计都不保证实时流畅度，请以连接后的实际帧率为准。")
        sb.append("\n此处仅显示 CarPlay 使用的 H.264 和 HEVC/H.265。")
        return sb.toString()
    }

    /**
     * 返回支持目标尺寸的解码器，按偏好（硬解或软解）和是否支持目标帧率排序。
     */
    fun candidates(mime: String, width: Int, height: Int, fps: Int, preferSoftware: Boolean): List<MediaCodecInfo> =
        decoders(mime)
            .filter { supports(it, mime, width, height, null) }
            .sortedBy { info ->
                val hardware = isHardware(info)
                // sortedBy is stable, so decoders with equal rank keep MediaCodecList order. With
                // preferSoftware false, a hardware decoder that fails the rate ranks 2, behind an
                // unlabeled one that passes it (rank 1).
                val software = isSoftware(info)
                val rateOk = supports(info, mime, width, height, fps)
                if (preferSoftware) {
                    when {
                        software && rateOk -> 0
                        hardware && rateOk -> 1
                        rateOk -> 2
                        software -> 3
                        hardware -> 4
                        else -> 5
                    }
                } else {
                    when {
                        hardware && rateOk -> 0
                        rateOk -> 1
                        hardware -> 2
                        software -> 3
                        else -> 4
                    }
                }
            }

    /**
     * Size is checked first; the rate is checked only when fps is non-null. Missing video
     * capabilities or any exception counts as unsupported.
     */
    private fun supports(info: MediaCodecInfo, mime: String, width: Int, height: Int, fps: Int?): Boolean = try {
        val caps = info.getCapabilitiesForType(mime).videoCapabilities
        if (caps == null) false
        else caps.isSizeSupported(width, height) &&
            (fps == null || caps.areSizeAndRateSupported(width, height, fps.toDouble()))
    } catch (_: Exception) {
        false
    }

    /**
     * Encoders are dropped, and the MIME is matched ignoring case.
     */
    private fun decoders(mime: String) = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) } }

    /**
     * Before Q, isSoftware is the negation of isHardware, so "未标明" can only appear on Q and later.
     */
    fun modeLabel(info: MediaCodecInfo): String = when {
        isHardware(info) -> "硬解"
        isSoftware(info) -> "软解"
        else -> "未标明"
    }

    /**
     * Before Q, any name outside the four prefixes counts as hardware. For example, a name
     * starting with "OMX.google." lowercases to "omx.google." and is treated as not hardware.
     */
    fun isHardware(info: MediaCodecInfo): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        info.isHardwareAccelerated
    } else {
        // Android 9 及更早版本只能按解码器名称推断。
        val name = info.name.lowercase(Locale.ROOT)
        !name.startsWith("omx.google.") && !name.startsWith("omx.ffmpeg.") &&
            !name.startsWith("c2.android.") && !name.startsWith("c2.google.")
    }

    /**
     * On Q and later, the two platform flags are independent, so a decoder can be neither hardware
     * nor software-only.
     */
    private fun isSoftware(info: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isSoftwareOnly else !isHardware(info)
}
