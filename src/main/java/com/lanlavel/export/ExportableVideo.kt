/*
 * Holds one video's URI, byte size and optional media metadata, and derives display strings for
 * duration, resolution and size, with zero width or height shown as Unknown.
 */
package com.lanlavel.export

import android.net.Uri

data class ExportableVideo(
    val uri: Uri,
    val name: String,
    val size: Long,
    val width: Int = 0,
    val height: Int = 0,
    val frameCount: Int = 0,
    val fps: Double = 0.0,
    val durationMs: Long = 0,
    val thumbnailUri: String? = null
) {
    val formattedDuration: String
        get() {
            // Minutes are not wrapped at 60, so 3,725,000 ms gives 62 minutes and 5 seconds, shown
            // as 62:05.
            val seconds = (durationMs / 1000) % 60
            val minutes = durationMs / 60000
            return String.format("%d:%02d", minutes, seconds)
        }

    val formattedResolution: String
        get() = if (width > 0 && height > 0) "${width}x$height" else "Unknown"

    val formattedSize: String
        get() = when {
            size >= 1_000_000_000 -> "%.1f GB".format(size / 1_000_000_000.0)
            size >= 1_000_000 -> "%.1f MB".format(size / 1_000_000.0)
            else -> "%.1f KB".format(size / 1_000.0)
        }
}
