package com.lanlavel.export

/**
 * Real-time export progress information.
 * 
 * Captures the metrics shown in the progress UI, including time estimation
 * and detailed phase information.
 */
data class ExportProgress(
    /**
     * Current frame being processed.
     */
    val currentFrame: Int = 0,
    
    /**
     * Total number of frames to export.
     */
    val totalFrames: Int = 0,
    
    /**
     * Export completion percentage (0-100).
     */
    val percentage: Int = 0,
    
    /**
     * Current processing speed in frames per second.
     */
    val currentFps: Float = 0f,
    
    /**
     * Average processing speed since export started.
     */
    val averageFps: Float = 0f,
    
    /**
     * Elapsed time since export started.
     */
    val elapsedTimeMs: Long = 0L,
    
    /**
     * Estimated time remaining for export completion.
     */
    val estimatedRemainingMs: Long = 0L,
    
    /**
     * Encoded output size in bytes.
     */
    val encodedBytes: Long = 0L,
    
    /**
     * Current processing phase.
     */
    val phase: String = "Preparing",
    
    /**
     * Detailed export phase enum.
     */
    val exportPhase: ExportPhase = ExportPhase.PREPARING,
    
    /**
     * Current retry attempt (0 = first attempt).
     */
    val retryAttempt: Int = 0,
    
    /**
     * Maximum number of retries configured.
     */
    val maxRetries: Int = 3
) {
    /**
     * Format elapsed time as MM:SS or HH:MM:SS.
     */
    val formattedElapsedTime: String
        get() = formatDuration(elapsedTimeMs)
    
    /**
     * Format estimated remaining time as MM:SS or HH:MM:SS.
     */
    val formattedRemainingTime: String
        get() = if (estimatedRemainingMs > 0) {
            // A zero or negative estimate counts as unknown and shows as "--:--" instead of a
            // duration.
            formatDuration(estimatedRemainingMs)
        } else {
            "--:--"
        }
    
    /**
     * Format frame progress as "X / Y frames".
     */
    val formattedProgress: String
        get() = "$currentFrame / $totalFrames frames"
    
    /**
     * Format encoded size for display.
     */
    val formattedEncodedSize: String
        get() = formatBytes(encodedBytes)
    
    /**
     * Hours are not wrapped, so 100 hours shows as "100:00:00". Under one hour the hour field is
     * dropped: 125,000 ms gives "02:05" and 3,725,000 ms gives "1:02:05".
     */
    private fun formatDuration(ms: Long): String {
        val totalSeconds = ms / 1000
        val seconds = totalSeconds % 60
        val minutes = (ms / 60000) % 60
        val hours = ms / 3600000
        
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }
    
    /**
     * Units step by 1,000, not 1,024, so 1,500,000 bytes shows "1.5 MB" and 999 stays "999 B".
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1_000_000_000 -> "%.1f GB".format(bytes / 1_000_000_000.0)
            bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
            bytes >= 1_000 -> "%.1f KB".format(bytes / 1_000.0)
            else -> "$bytes B"
        }
    }
}
