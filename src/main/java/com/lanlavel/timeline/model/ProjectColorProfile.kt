/*
 * Each entry pairs a display label and short description with an output color space, HDR mode and
 * transfer function.
 */
package com.lanlavel.timeline.model

import com.lanlavel.edit.HdrMode
import com.lanlavel.edit.OutputColorSpace
import com.lanlavel.edit.TransferFunction

/**
 * Color profile for a project.
 */
enum class ProjectColorProfile(
    val label: String,
    val description: String,
    val colorSpace: OutputColorSpace,
    val hdrMode: HdrMode,
    val transferFunction: TransferFunction
) {
    /**
     * Both SDR entries share HdrMode.SDR and differ in color space and transfer function.
     */
    SRGB_SDR("sRGB SDR", "Standard display", OutputColorSpace.SRGB, HdrMode.SDR, TransferFunction.SRGB),
    BT709_SDR("BT.709 SDR", "Broadcast video", OutputColorSpace.BT709, HdrMode.SDR, TransferFunction.BT709),
    /**
     * Both HDR entries share the BT2020 color space and differ in HDR mode and transfer function,
     * PQ versus HLG.
     */
    REC2020_PQ("Rec.2020 PQ HDR", "HDR mastering", OutputColorSpace.BT2020, HdrMode.HDR_PQ, TransferFunction.PQ),
    REC2020_HLG("Rec.2020 HLG HDR", "HDR broadcast", OutputColorSpace.BT2020, HdrMode.HDR_HLG, TransferFunction.HLG),
}
