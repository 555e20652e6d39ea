package com.lanlavel.renderer

/**
 * Waveform size and its row stride in bytes.
 */
data class WaveformData(
    val stride: Int,
    val width: Int,
    val height: Int
)
