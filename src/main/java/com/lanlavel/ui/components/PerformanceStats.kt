package com.lanlavel.ui.components

/**
 * Performance statistics.
 */
data class PerformanceStats(
    val fps: Float = 0f,
    val frameDecodeTimeMs: Float = 0f,
    val renderTimeMs: Float = 0f,
    val droppedFrames: Int = 0,
    val currentFrame: Int = 0,
    val totalFrames: Int = 0,
    val renderMode: String = "GPU"
)
