package com.lanlavel.data

import android.net.Uri

/**
 * One clip of a gallery folder. The numeric fields stay 0 until ThumbnailCache has read the
 * file's metadata (createGalleryVideo / enrichWithMetadata).
 */
data class GalleryVideo(
    val uri: Uri,
    val name: String,
    val size: Long,
    val dateModified: Long,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
    val fps: Double = 0.0,
    val frameCount: Int = 0,
    val thumbnailPath: String? = null,
    val isFavorite: Boolean = false,
    val lastOpenedAt: Long? = null,
    val isTimelapse: Boolean = false
) {
    val uriString: String get() = uri.toString()
    val displayName: String get() = name
    val lastModified: Long get() = dateModified

    /** "1920x1080", or empty while the size is unknown. */
    val resolutionLabel: String get() = if (width > 0 && height > 0) "${width}x$height" else ""

    /** "02:05", or "1:02:05" from one hour on. */
    val formattedDuration: String
        get() {
            val totalSeconds = durationMs / 1000
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds / 60) % 60
            val seconds = totalSeconds % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
        }

    /** Units step by 1,000: 1,500,000 bytes is "1.5 MB". */
    val formattedSize: String
        get() = when {
            size >= 1_000_000_000 -> "%.1f GB".format(size / 1_000_000_000.0)
            size >= 1_000_000 -> "%.1f MB".format(size / 1_000_000.0)
            size >= 1_000 -> "%.1f KB".format(size / 1_000.0)
            else -> "$size B"
        }

    companion object {
        fun fromBasicInfo(uri: Uri, displayName: String, sizeBytes: Long, lastModified: Long) =
            GalleryVideo(uri = uri, name = displayName, size = sizeBytes, dateModified = lastModified)
    }
}
