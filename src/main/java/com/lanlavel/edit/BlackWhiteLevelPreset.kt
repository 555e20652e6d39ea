/*
 * Maps fixed sensor white/black level pairs, each labelled as white/black, plus two modes with no
 * fixed values.
 */
package com.lanlavel.edit

enum class BlackWhiteLevelPreset(val label: String, val description: String) {
    DYNAMIC("Dynamic", "Auto-detect from metadata"),
    STATIC("Static", "Manual custom values"),
    BIT_10("1023/64", "10-bit standard"),
    BIT_12("4095/256", "12-bit standard"),
    BIT_14("16383/1024", "14-bit standard"),
    BIT_16("65535/4096", "16-bit standard"),
    BIT_12_8BLACK("4095/64", "12-bit with 8-bit black"),
    BIT_14_8BLACK("16383/64", "14-bit with 8-bit black"),
    BIT_14_ZERO("16383/0", "14-bit with zero black");

    /**
     * The when is exhaustive, so a new constant will not compile until it is listed here.
     */
    val whiteLevel: Int?
        get() = when (this) {
            DYNAMIC, STATIC -> null
            BIT_10 -> 1023
            BIT_12, BIT_12_8BLACK -> 4095
            BIT_14, BIT_14_8BLACK -> 16383
            BIT_14_ZERO -> 16383
            BIT_16 -> 65535
        }

    /**
     * BIT_14_ZERO returns a real level of 0, so callers must check for null, not zero, to spot
     * DYNAMIC and STATIC.
     */
    val blackLevel: Int?
        get() = when (this) {
            DYNAMIC, STATIC -> null
            BIT_10, BIT_12_8BLACK, BIT_14_8BLACK -> 64
            BIT_12 -> 256
            BIT_14 -> 1024
            BIT_14_ZERO -> 0
            BIT_16 -> 4096
        }
}
