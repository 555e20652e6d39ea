/*
 * Fixed playback rates from quarter to double speed, each paired with a display label.
 */
package com.lanlavel.viewmodel

enum class PlaybackSpeed(val value: Float, val label: String) {
    QUARTER(0.25f, "0.25x"),
    HALF(0.5f, "0.5x"),
    THREE_QUARTERS(0.75f, "0.75x"),
    NORMAL(1.0f, "1x"),
    ONE_QUARTER_FAST(1.25f, "1.25x"),
    ONE_HALF_FAST(1.5f, "1.5x"),
    DOUBLE(2.0f, "2x");
    
    companion object {
        // Picks the speed closest to the given value
        fun fromValue(value: Float): PlaybackSpeed {
            // A tie keeps the earlier entry: 0.875 is 0.125 from both 0.75 and 1.0 and yields
            // THREE_QUARTERS, while 1.1 yields NORMAL.
            return entries.minByOrNull { kotlin.math.abs(it.value - value) } ?: NORMAL
        }
    }
}
