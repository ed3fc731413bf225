/*
 * Reads the picture width and height from a video access unit. It finds the sequence parameter set
 * by its NAL type for the codec, removes the emulation-prevention bytes, and walks the SPS fields
 * bit by bit with an Exp-Golomb reader. One Bits cursor is handed to the H.264 or the H.265
 * walker. Each walker must read every field in stream order, because the position of each field
 * depends on the lengths of the fields before it. Both walkers take the coded size and subtract
 * the cropping window, scaled by chroma subsampling.
 */
package com.cynedex.carplay.media

import com.cynedex.carplay.airplay.VideoCodec

/** Picture size read from the sequence parameter set (H.264 SPS type 7, H.265 SPS type 33). */
internal class VideoParameters private constructor(val width: Int, val height: Int) {
    companion object {
        /** Throws when the access unit holds no SPS that parses. */
        fun parse(codec: VideoCodec, accessUnit: ByteArray): VideoParameters {
            val h265 = codec == VideoCodec.H265
            // H.265 keeps the NAL type in bits 1 to 6 of the first header byte and H.264 keeps it
            // in the low five bits; first returns the earliest matching unit and throws when there
            // is none.
            val sps = MediaCodecSupport.nalUnits(accessUnit).first { nal ->
                if (h265) ((nal[0].toInt() ushr 1) and 0x3f) == 33 else (nal[0].toInt() and 0x1f) == 7
            }
            // Unescaping has to come before bit reading, because a 03 byte left inside the SPS
            // would shift every later field.
            val bits = Bits(unescape(sps))
            return if (h265) hevc(bits) else avc(bits)
        }

        private fun avc(bits: Bits): VideoParameters {
            bits.skip(8) // NAL header
            val profile = bits.u(8)
            bits.skip(16) // constraint flags, level
            bits.ue() // seq_parameter_set_id
            var chromaFormat = 1
            var separatePlanes = false
            // Only these profiles carry chroma format, bit depth and scaling-matrix fields; for
            // the others chroma stays 4:2:0 (value 1) with no separate planes.
            if (profile in setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
                chromaFormat = bits.ue()
                if (chromaFormat == 3) separatePlanes = bits.u(1) == 1
                bits.ue(); bits.ue() // bit depths
                bits.skip(1)
                if (bits.u(1) == 1) {
                    // 4:4:4 (chroma 3) has twelve scaling lists and the other formats have eight;
                    // the first six are 4x4 lists of 16 entries and the rest are 8x8 lists of 64.
                    repeat(if (chromaFormat != 3) 8 else 12) { list ->
                        if (bits.u(1) == 1) skipScalingList(bits, if (list < 6) 16 else 64)
                    }
                }
            }
            bits.ue() // log2_max_frame_num_minus4
            // Picture order count type 0 adds one field, type 1 adds a flag, two signed offsets
            // and a counted list of signed offsets, and type 2 adds nothing.
            when (bits.ue()) {
                0 -> bits.ue()
                1 -> {
                    bits.skip(1); bits.se(); bits.se()
                    repeat(bits.ue()) { bits.se() }
                }
            }
            bits.ue() // max_num_ref_frames
            bits.skip(1)
            val widthMbs = bits.ue() + 1
            val heightMapUnits = bits.ue() + 1
            val frameMbsOnly = bits.u(1)
            if (frameMbsOnly == 0) bits.skip(1)
            bits.skip(1)
            var width = widthMbs * 16
            // When frames are not all frame macroblocks, map units cover field pairs, so 68 units
            // give 2176 rows instead of 1088.
            var height = (2 - frameMbsOnly) * heightMapUnits * 16
            if (bits.u(1) == 1) {
                val chroma = if (separatePlanes) 0 else chromaFormat
                val cropX = if (chroma == 1 || chroma == 2) 2 else 1
                // Example: 4:2:0 progressive with 120 width MBs and 68 map units is 1920x1088; a
                // bottom crop of 4 times cropY 2 removes 8 rows, which gives 1080.
                val cropY = (if (chroma == 1) 2 else 1) * (2 - frameMbsOnly)
                width -= (bits.ue() + bits.ue()) * cropX
                height -= (bits.ue() + bits.ue()) * cropY
            }
            return VideoParameters(width, height)
        }

        private fun hevc(bits: Bits): VideoParameters {
            bits.skip(16) // NAL header
            bits.skip(4)
            // This 3-bit field is the maximum sub-layer count minus one, which is exactly the
            // number of sub-layer flag pairs that follow.
            val subLayers = bits.u(3)
            bits.skip(1)
            bits.skip(88 + 8) // general profile, tier, flags and level
            val profilePresent = BooleanArray(subLayers)
            val levelPresent = BooleanArray(subLayers)
            for (i in 0 until subLayers) {
                profilePresent[i] = bits.u(1) == 1
                levelPresent[i] = bits.u(1) == 1
            }
            // When sub-layer flags are present, reserved pairs pad them to eight slots, so 2
            // sub-layers add 12 bits here.
            if (subLayers > 0) bits.skip(2 * (8 - subLayers))
            for (i in 0 until subLayers) {
                if (profilePresent[i]) bits.skip(88)
                if (levelPresent[i]) bits.skip(8)
            }
            bits.ue() // sps_seq_parameter_set_id
            val chromaFormat = bits.ue()
            if (chromaFormat == 3) bits.skip(1)
            // H.265 codes width and height directly in luma samples, not in macroblocks.
            var width = bits.ue()
            var height = bits.ue()
            if (bits.u(1) == 1) {
                val subWidth = if (chromaFormat == 1 || chromaFormat == 2) 2 else 1
                val subHeight = if (chromaFormat == 1) 2 else 1
                width -= (bits.ue() + bits.ue()) * subWidth
                height -= (bits.ue() + bits.ue()) * subHeight
            }
            return VideoParameters(width, height)
        }

        private fun skipScalingList(bits: Bits, size: Int) {
            var last = 8
            var next = 8
            repeat(size) {
                // Each entry is delta-coded modulo 256 from the last one; once next reaches zero,
                // no further bits are read for this list.
                if (next != 0) next = (last + bits.se() + 256) % 256
                if (next != 0) last = next
            }
        }

        /** Drops the emulation-prevention byte of each 00 00 03 sequence. */
        private fun unescape(nal: ByteArray): ByteArray {
            val out = ArrayList<Byte>(nal.size)
            var zeros = 0
            for (byte in nal) {
                // Resetting the zero count after a drop keeps 00 00 03 00 00 03 right, with both
                // 03 bytes removed.
                if (zeros >= 2 && byte == 3.toByte()) {
                    zeros = 0
                    continue
                }
                zeros = if (byte == 0.toByte()) zeros + 1 else 0
                out += byte
            }
            return out.toByteArray()
        }
    }

    private class Bits(private val data: ByteArray) {
        private var position = 0

        fun u(count: Int): Int {
            var value = 0
            repeat(count) {
                check(position < data.size * 8) { "SPS ended early" }
                // Bits are read most significant first: position 10 reads byte 1 shifted right by
                // 5, its third bit from the top.
                value = (value shl 1) or ((data[position / 8].toInt() ushr (7 - position % 8)) and 1)
                position++
            }
            return value
        }

        fun skip(count: Int) {
            position += count
        }

        fun ue(): Int {
            var zeros = 0
            // Exp-Golomb: n leading zeros, a one, then n more bits; 00111 gives (1 shl 2) - 1 + 3
            // = 6.
            while (u(1) == 0) zeros++
            check(zeros < 32) { "SPS value too long" }
            return (1 shl zeros) - 1 + u(zeros)
        }

        fun se(): Int {
            val code = ue()
            // Odd codes map to positive values and even codes to negative ones: 5 gives 3 and 6
            // gives -3.
            return if (code % 2 == 1) (code + 1) / 2 else -(code / 2)
        }
    }
}
