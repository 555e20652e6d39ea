/*
 * Turns one GPU-decoded RGBA frame into a Bitmap. The bytes are copied in, flipped vertically,
 * then scaled down to maxHeight if needed, and each replaced bitmap is recycled. Returns null when
 * the frame is missing or anything throws.
 */
package com.lanlavel.viewmodel

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.export.GpuExporter
import java.nio.ByteBuffer

private const val TAG = "PlayerViewModel"

internal suspend fun PlayerViewModel.decodeFrameGpuBitmap(
    exporter: GpuExporter,
    frameIndex: Int,
    metadata: VideoMetadata,
    maxHeight: Int?
): Bitmap? {
    return try {
        // A null frame from the exporter returns null without logging.
        val rgbaBytes = exporter.decodeFrame(frameIndex) ?: return null

        // rgbaBytes are RGBA ordered (R,G,B,A per pixel) but GPU output is Y-flipped
        // Create bitmap in ARGB_8888 for Android
        val bitmap = Bitmap.createBitmap(metadata.width, metadata.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgbaBytes))

        val matrix = Matrix()
        // A negative Y scale reverses row order, undoing the Y-flipped GPU output.
        matrix.preScale(1f, -1f)
        val flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, metadata.width, metadata.height, matrix, false)
        bitmap.recycle()

        val scaledBitmap = if (maxHeight != null && metadata.height > maxHeight) {
            // Example: height 3000 with maxHeight 1080 gives scale 0.36, so a width of 4000
            // becomes 1440.
            val scale = maxHeight.toFloat() / metadata.height
            val scaledWidth = (metadata.width * scale).toInt()
            val s = android.graphics.Bitmap.createScaledBitmap(flippedBitmap, scaledWidth, maxHeight, true)
            flippedBitmap.recycle()
            s
        } else {
            flippedBitmap
        }

        scaledBitmap
    } catch (e: Exception) {
        Log.e(TAG, "GPU decode failed for frame $frameIndex", e)
        null
    }
}
