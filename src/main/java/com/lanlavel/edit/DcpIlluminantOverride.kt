/*
 * Three illuminant choices, each paired with its display label.
 */
package com.lanlavel.edit

enum class DcpIlluminantOverride(val label: String) {
    AUTO("Auto (Interpolate)"),
    ILLUMINANT_1("Illuminant 1"),
    ILLUMINANT_2("Illuminant 2")
}
