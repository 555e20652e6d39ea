/*
 * Holds one video's dimensions, timing, camera and sensor values, defaulting to a 10-bit RGGB
 * layout, and derives display values from them.
 */
package com.lanlavel.decoder

data class VideoMetadata(
    val width: Int,
    val height: Int,
    val frameCount: Int,
    val fps: Double,
    val durationMs: Long,
    val cameraModel: String,
    val iso: Int,
    val exposureTime: Double,
    val sensorArrangement: String = "rggb", // e.g., "rggb", "grbg"
    val blackLevel: List<Int> = listOf(64, 64, 64, 64),
    val whiteLevel: Int = 1023,
    val asShotNeutral: FloatArray = floatArrayOf(1f, 1f, 1f),
    val hasAudio: Boolean = false,
    val audioSampleRate: Int = 0,
    val audioChannels: Int = 0,
    val colorMatrix: FloatArray? = null
) {
    /**
     * Falls back to 16:9 when height is zero or negative, so there is no division by zero.
     */
    val aspectRatio: Float
        get() = if (height > 0) width.toFloat() / height.toFloat() else 16f / 9f
        
    val formattedDuration: String
        get() {
            val seconds = durationMs / 1000
            val minutes = seconds / 60
            val secs = seconds % 60
            // Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
            return String.format("%d:%02d", minutes, secs)
        }
        
    val formattedExposure: String
        get() {
            if (exposureTime <= 0.0 || exposureTime > Double.MAX_VALUE) return "N/A"
            // Truncates, so 0.003 s gives "1/333"; exposures over 1 s truncate to 0 and show
            // "N/A".
            val recip = (1.0 / exposureTime).toInt()
            return if (recip > 0) "1/$recip" else "N/A"
        }
}
