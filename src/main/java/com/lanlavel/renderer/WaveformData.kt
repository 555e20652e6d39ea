package com.lanlavel.renderer

/**
 * Waveform texture and its size.
 */
data class WaveformData(
    val textureId: Int,
    val width: Int,
    val height: Int
)
