package com.lanlavel.export

/** Bit depth per channel of an exported photo. */
enum class BitDepth {
    BIT_8
}
