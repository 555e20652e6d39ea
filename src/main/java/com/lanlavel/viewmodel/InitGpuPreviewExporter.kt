/*
 * Sets up a GPU exporter for preview decoding from a file descriptor and raw-sensor metadata. The
 * Bayer pattern, levels and red/blue gains are derived and passed to init along with the shader
 * cache path. Only a successful init stores previewExporter and a direct RGBA buffer. Failures are
 * logged and leave both fields as they were.
 */
package com.lanlavel.viewmodel

import android.util.Log
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.export.GpuExporter
import com.lanlavel.renderer.ShaderCacheManager
import com.lanlavel.renderer.sensorArrangementToBayerPattern
import java.nio.ByteBuffer

private const val TAG = "PlayerViewModel"

internal suspend fun PlayerViewModel.initGpuPreviewExporter(metadata: VideoMetadata, fd: Int) {
    try {
        val exporter = GpuExporter()

        val pattern = sensorArrangementToBayerPattern(metadata.sensorArrangement)
        // Only the first black level is used, or 64 when the list is empty.
        val blackLevel = metadata.blackLevel.firstOrNull() ?: 64
        val whiteLevel = metadata.whiteLevel

        // Compute white balance from asShotNeutral
        val wbR = if (metadata.asShotNeutral.size >= 3 && metadata.asShotNeutral[1] > 0f) {
            (metadata.asShotNeutral[1] / metadata.asShotNeutral[0]).coerceIn(0.1f, 10f)
        } else 1f
        // Each gain divides the green neutral by the red or blue one, then clamps the result to
        // 0.1..10. Example: neutral (0.5, 1, 0.8) gives wbR 2 and wbB 1.25. Green is passed as 1.
        val wbB = if (metadata.asShotNeutral.size >= 3 && metadata.asShotNeutral[1] > 0f) {
            (metadata.asShotNeutral[1] / metadata.asShotNeutral[2]).coerceIn(0.1f, 10f)
        } else 1f

        // Get shader cache directory
        val cacheDir = com.lanlavel.renderer.ShaderCacheManager.getCachePath()

        if (exporter.init(fd, pattern, blackLevel, whiteLevel, wbR, 1.0f, wbB, cacheDir)) {
            previewExporter = exporter
            // Pre-allocate direct ByteBuffer (4 bytes per pixel)
            val bufferSize = metadata.width * metadata.height * 4
            // Example: a 1920x1080 frame needs 8,294,400 bytes.
            previewBuffer = java.nio.ByteBuffer.allocateDirect(bufferSize)
            Log.i(TAG, "GPU preview exporter initialized on dedicated thread")
        } else {
            Log.w(TAG, "Failed to init GPU preview exporter, will use CPU fallback")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error initializing GPU preview exporter", e)
    }
}
