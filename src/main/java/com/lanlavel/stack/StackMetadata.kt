package com.lanlavel.stack

/**
 * Metadata about the stacked result
 */
data class StackMetadata(
    val width: Int,
    val height: Int,
    val frameCount: Int,
    val wasAligned: Boolean,
    val wasCropped: Boolean = false,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val cropLeft: Int = 0,
    val cropTop: Int = 0
)
