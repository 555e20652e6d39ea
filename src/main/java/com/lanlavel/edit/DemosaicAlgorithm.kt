package com.lanlavel.edit

/**
 * Demosaic algorithm options, each with a display [label].
 */
enum class DemosaicAlgorithm(val label: String) {
    /**
     * Entry order sets each ordinal, so reordering changes ordinal values; [label] is display text
     * only.
     */
    AMAZE("Amaze"),
    BILINEAR("Bilinear")
}
