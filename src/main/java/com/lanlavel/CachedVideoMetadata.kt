package com.lanlavel

/**
 * What ThumbnailCache reads from a clip once, kept in memory and in a .meta file beside its
 * thumbnail.
 */
data class CachedVideoMetadata(
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val fps: Float,
    val frameCount: Int,
    val isTimelapse: Boolean
)
