package com.lanlavel.ui.components

/**
 * Three histogram display modes; ordinals follow declaration order, starting with RGB.
 */
enum class HistogramMode {
    RGB, LUMA, PARADE
}
