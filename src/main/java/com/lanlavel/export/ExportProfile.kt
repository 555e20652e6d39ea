/*
 * Defines export presets, each bundling a color space, transfer function, bit depth, HDR mode,
 * default codec and quality, and maps a combination of color space, transfer function and HDR mode
 * back to a preset. Lookups walk BUILT_IN in list order and skip the entry whose id is "custom",
 * while getProfileForSettings falls back to CUSTOM when nothing matches. Bit depth plays no part
 * in matching. colorMetadata is recomputed through ColorMetadata.fromProfile on every read rather
 * than stored.
 */
package com.lanlavel.export

import com.lanlavel.edit.HdrMode
import com.lanlavel.edit.OutputColorSpace
import com.lanlavel.edit.TransferFunction

/**
 * Predefined export profiles with codec defaults.
 * These profiles provide convenient presets for common export scenarios.
 */
data class ExportProfile(
    val id: String,
    val name: String,
    val outputColorSpace: OutputColorSpace,
    val transferFunction: TransferFunction,
    val is10Bit: Boolean,
    val hdrMode: HdrMode,
    val defaultCodec: ExportCodec,
    val defaultQuality: QualityPreset,
    val isBuiltIn: Boolean = true,
) {
    /**
     * Convert this profile to ColorMetadata.
     */
    val colorMetadata: ColorMetadata
        get() = ColorMetadata.fromProfile(this)
    
    /**
     * The presets are created once in the companion and shared, so the same instances are returned
     * by every lookup.
     */
    companion object {
        // Built-in profiles
        val SRGB_8BIT = ExportProfile(
            id = "srgb_8bit",
            name = "8-bit sRGB",
            outputColorSpace = OutputColorSpace.SRGB,
            transferFunction = TransferFunction.SRGB,
            is10Bit = false,
            hdrMode = HdrMode.SDR,
            defaultCodec = ExportCodec.H264,
            defaultQuality = QualityPreset.HIGH
        )
        
        // Matching ignores bit depth, and this preset shares color space, transfer function and
        // HDR mode with SRGB_8BIT, which comes first in BUILT_IN, so a settings lookup resolves to
        // SRGB_8BIT and never to this preset.
        val SRGB_10BIT = ExportProfile(
            id = "srgb_10bit",
            name = "10-bit sRGB",
            outputColorSpace = OutputColorSpace.SRGB,
            transferFunction = TransferFunction.SRGB,
            is10Bit = true,
            hdrMode = HdrMode.SDR,
            defaultCodec = ExportCodec.HEVC_10BIT,
            defaultQuality = QualityPreset.HIGH
        )
        
        val BT709_8BIT = ExportProfile(
            id = "bt709_8bit",
            name = "8-bit BT.709",
            outputColorSpace = OutputColorSpace.BT709,
            transferFunction = TransferFunction.BT709,
            is10Bit = false,
            hdrMode = HdrMode.SDR,
            defaultCodec = ExportCodec.H264,
            defaultQuality = QualityPreset.HIGH
        )
        
        // As with the sRGB pair, BT709_8BIT precedes this preset in BUILT_IN with the same matched
        // fields, so lookups by settings return the 8-bit preset.
        val BT709_10BIT = ExportProfile(
            id = "bt709_10bit",
            name = "10-bit BT.709",
            outputColorSpace = OutputColorSpace.BT709,
            transferFunction = TransferFunction.BT709,
            is10Bit = true,
            hdrMode = HdrMode.SDR,
            defaultCodec = ExportCodec.HEVC_10BIT,
            defaultQuality = QualityPreset.HIGH
        )
        
        // PQ_10BIT and HLG_10BIT both use BT2020, so they are told apart only by transfer function
        // and HDR mode.
        val PQ_10BIT = ExportProfile(
            id = "pq_10bit",
            name = "10-bit PQ",
            outputColorSpace = OutputColorSpace.BT2020,
            transferFunction = TransferFunction.PQ,
            is10Bit = true,
            hdrMode = HdrMode.HDR_PQ,
            defaultCodec = ExportCodec.HEVC_10BIT,
            defaultQuality = QualityPreset.HIGH
        )
        
        val HLG_10BIT = ExportProfile(
            id = "hlg_10bit",
            name = "10-bit HLG",
            outputColorSpace = OutputColorSpace.BT2020,
            transferFunction = TransferFunction.HLG,
            is10Bit = true,
            hdrMode = HdrMode.HDR_HLG,
            defaultCodec = ExportCodec.HEVC_10BIT,
            defaultQuality = QualityPreset.HIGH
        )
        
        /**
         * Custom profile for manual settings.
         * This is used when the color space, transfer function and HDR mode
         * don't match any predefined profile.
         */
        val CUSTOM = ExportProfile(
            id = "custom",
            name = "Custom",
            outputColorSpace = OutputColorSpace.SRGB,
            transferFunction = TransferFunction.SRGB,
            is10Bit = false,
            hdrMode = HdrMode.SDR,
            defaultCodec = ExportCodec.H264,
            defaultQuality = QualityPreset.STANDARD
        )
        
        // List order decides lookup results because find returns the first match; CUSTOM stays in
        // the list for display but is excluded from matching by its id.
        val BUILT_IN = listOf(
            SRGB_8BIT,
            SRGB_10BIT,
            BT709_8BIT,
            BT709_10BIT,
            PQ_10BIT,
            HLG_10BIT,
            CUSTOM
        )
        
        /**
         * Find the matching built-in profile for the given settings.
         * Returns null if no exact match is found (i.e., Custom profile should be used).
         */
        fun findMatchingProfile(
            outputColorSpace: OutputColorSpace,
            transferFunction: TransferFunction,
            hdrMode: HdrMode
        ): ExportProfile? {
            // Example: (BT709, BT709, SDR) matches BT709_8BIT, while (BT2020, PQ, SDR) matches no
            // preset and yields null. The id check keeps CUSTOM out, so null always means no
            // preset fits.
            return BUILT_IN.find { profile ->
                profile.id != "custom" &&
                profile.outputColorSpace == outputColorSpace &&
                profile.transferFunction == transferFunction &&
                profile.hdrMode == hdrMode
            }
        }
        
        /**
         * Get the appropriate profile for the given settings.
         * Returns the matching built-in profile or Custom if no match is found.
         */
        fun getProfileForSettings(
            outputColorSpace: OutputColorSpace,
            transferFunction: TransferFunction,
            hdrMode: HdrMode
        ): ExportProfile {
            // Never returns null. On a miss, the result is CUSTOM with its fixed sRGB, 8-bit, SDR
            // fields rather than the requested values, so callers that need those values must keep
            // them.
            return findMatchingProfile(outputColorSpace, transferFunction, hdrMode) ?: CUSTOM
        }
    }
}
