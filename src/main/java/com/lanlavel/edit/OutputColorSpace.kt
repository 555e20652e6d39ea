/*
 * Lists the output color space choices, each carrying a short label and a description.
 */
package com.lanlavel.edit

/** Output color space enum. */
enum class OutputColorSpace(val label: String, val description: String) {
    SRGB("sRGB", "Standard display color space"),
    BT709("BT.709", "Rec.709 video color space"),
    BT2020("Rec.2020", "Wide gamut HDR color space")
}
