package com.lanlavel.export

import android.media.MediaFormat
import com.lanlavel.edit.OutputColorSpace
import com.lanlavel.edit.TransferFunction

/**
 * Colour description of an exported video, as the MediaFormat KEY_COLOR_STANDARD,
 * KEY_COLOR_TRANSFER and KEY_COLOR_RANGE values the encoder writes into the stream. sRGB is
 * signalled as BT.709 primaries with the SDR video transfer, as video has no sRGB code point.
 */
data class ColorMetadata(
    val colorStandard: Int,
    val colorTransfer: Int,
    val colorRange: Int = MediaFormat.COLOR_RANGE_LIMITED
) {
    companion object {
        fun fromSettings(colorSpace: OutputColorSpace, transferFunction: TransferFunction): ColorMetadata =
            ColorMetadata(
                colorStandard = when (colorSpace) {
                    OutputColorSpace.SRGB, OutputColorSpace.BT709 -> MediaFormat.COLOR_STANDARD_BT709
                    OutputColorSpace.BT2020 -> MediaFormat.COLOR_STANDARD_BT2020
                },
                colorTransfer = when (transferFunction) {
                    TransferFunction.SRGB, TransferFunction.BT709 -> MediaFormat.COLOR_TRANSFER_SDR_VIDEO
                    TransferFunction.PQ -> MediaFormat.COLOR_TRANSFER_ST2084
                    TransferFunction.HLG -> MediaFormat.COLOR_TRANSFER_HLG
                }
            )

        fun fromProfile(profile: ExportProfile): ColorMetadata =
            fromSettings(profile.outputColorSpace, profile.transferFunction)
    }
}
