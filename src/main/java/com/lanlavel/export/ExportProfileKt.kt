@file:JvmName("ExportProfileKt")

package com.lanlavel.export

import com.lanlavel.edit.HdrMode

/**
 * Switch to the HEVC variant that matches the requested bit depth.
 */
fun ExportCodec.adjustForBitDepth(is10Bit: Boolean): ExportCodec {
    // H264 has no 10-bit variant here, so a 10-bit request moves it to HEVC_10BIT. Other codecs
    // pass through unchanged.
    return if (is10Bit) {
        when (this) {
            ExportCodec.H264, ExportCodec.HEVC_8BIT -> ExportCodec.HEVC_10BIT
            else -> this
        }
    } else {
        when (this) {
            ExportCodec.HEVC_10BIT -> ExportCodec.HEVC_8BIT
            else -> this
        }
    }
}

/**
 * Determine if this HDR mode requires 10-bit output.
 */
fun HdrMode.requiresBitDepth(): Boolean {
    return this != HdrMode.SDR
}
