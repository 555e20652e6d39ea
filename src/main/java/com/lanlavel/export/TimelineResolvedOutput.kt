package com.lanlavel.export

/**
 * Result of TimelineExportResolutionResolver.
 *
 * Holds the requested output size, the resolved frame size fitted to the
 * target aspect within the requested size, and whether all enabled clips
 * shared the same aspect.
 */
data class TimelineResolvedOutput(
    val requestedWidth: Int,
    val requestedHeight: Int,
    val resolvedWidth: Int,
    val resolvedHeight: Int,
    val targetAspect: Float,
    val uniformAspect: Boolean
)
