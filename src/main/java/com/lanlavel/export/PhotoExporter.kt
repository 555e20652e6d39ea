package com.lanlavel.export

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.lanlavel.DcpDataHolder
import com.lanlavel.decoder.RawFrameData
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.edit.EditParameters
import com.lanlavel.edit.getEffectiveBlackLevel
import com.lanlavel.edit.getEffectiveWhiteLevel
import com.lanlavel.renderer.sensorArrangementToBayerPattern
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles exporting photos from mcraw files.
 *
 * Uses the GpuExporter for GPU processing.
 */
class PhotoExporter(private val context: Context) {

    companion object {
        private const val TAG = "PhotoExporter"
    }

    /**
     * Export a photo from an mcraw file at the given frame.
     * Uses the GPU processing pipeline.
     *
     * @param fd File descriptor for mcraw file
     * @param frameIndex Frame to export
     * @param frameData Metadata for the frame (white level, black level, etc.)
     * @param editParams User edit parameters
     * @param config Photo export configuration
     * @param metadata Optional video metadata written as EXIF
     * @param lutData Optional 3D LUT data (R,G,B float array) for creative color grading
     * @param lutSize LUT dimension (e.g., 33 for 33x33x33)
     * @param lutStrength LUT mix strength (0.0-1.0)
     * @param curveData Optional curve LUT data
     * @param colorMatrix Optional 3x3 color matrix, applied when enabled in the edit parameters
     * @param onProgress Progress callback (0.0-1.0)
     */
    suspend fun exportFromMcraw(
        fd: Int,
        frameIndex: Int,
        frameData: RawFrameData,
        editParams: EditParameters,
        config: PhotoExportConfig,
        metadata: VideoMetadata? = null,
        lutData: FloatArray? = null,
        lutSize: Int = 0,
        lutStrength: Float = 1.0f,
        curveData: FloatArray? = null,
        colorMatrix: FloatArray? = null,
        onProgress: (Float) -> Unit = {}
    ): Result<Uri> = withContext(Dispatchers.IO) {
        try {
            onProgress(0.1f)

            // 1. Create GPU exporter
            val gpuExporter = GpuExporter()

            // 2. Get Bayer pattern
            val bayerPattern = sensorArrangementToBayerPattern(frameData.bayerPattern)

            // 3. Get white balance from frame data
            val whiteBalanceGains = if (frameData.whiteBalance.size >= 3) {
                // Calculate R and B multipliers based on Green
                val wbR = if (frameData.whiteBalance[1] > 0) {
                    (frameData.whiteBalance[1] / frameData.whiteBalance[0]).coerceIn(0.1f, 10f)
                } else 1f

                // Red and blue gains are green divided by their own channel, so green stays at 1.
                // For example, whiteBalance [0.5, 1.0, 0.8] gives gains R = 2.0, G = 1, B = 1.25.
                // Each gain is clamped to 0.1–10.
                val wbG = 1f  // G is fixed at 1.0

                // Only green is checked for being positive. A zero blue or red entry gives
                // Infinity in float division, and coerceIn clamps that to 10.
                val wbB = if (frameData.whiteBalance[1] > 0) {
                    (frameData.whiteBalance[1] / frameData.whiteBalance[2]).coerceIn(0.1f, 10f)
                } else 1f

                floatArrayOf(wbR, wbG, wbB)
            } else {
                // With fewer than three entries, every channel uses a neutral gain of 1.
                floatArrayOf(1f, 1f, 1f)
            }

            val effectiveBlackLevel = editParams.getEffectiveBlackLevel(frameData.blackLevel)
            val effectiveWhiteLevel = editParams.getEffectiveWhiteLevel(frameData.whiteLevel)

            // 4. Initialize GPU exporter
            val initialized = gpuExporter.init(
                fd = fd,
                bayerPattern = bayerPattern,
                blackLevel = effectiveBlackLevel,
                whiteLevel = effectiveWhiteLevel,
                wbR = whiteBalanceGains[0],
                wbG = whiteBalanceGains[1],
                wbB = whiteBalanceGains[2]
            )

            // This returns before the try/finally, so release() is never called on an exporter
            // whose init returned false.
            if (!initialized) {
                return@withContext Result.failure(Exception("Failed to initialize GPU exporter"))
            }

            // The finally block releases the exporter on every path after a successful init. That
            // covers the decode-failure return and any exception from the bitmap or saving steps.
            try {
                // 5. Set color matrix (if provided and enabled)
                if (editParams.useColorMatrix && colorMatrix != null && colorMatrix.size == 9) {
                    gpuExporter.setColorMatrix(colorMatrix)
                }

                // withContext(Dispatchers.IO) means onProgress runs on a background thread.
                // Callers that touch UI must switch threads themselves.
                onProgress(0.2f)

                // 6. Apply edit parameters (including tonemap mode)
                gpuExporter.setColorGrading(editParams)
                gpuExporter.setTonemapMode(editParams.tonemapMode)

                // 7. Apply LUT for creative color grading (if provided)
                if (lutData != null && lutSize > 0) {
                    // A LUT needs both data and a positive size. Strength is set only when a LUT
                    // is uploaded.
                    gpuExporter.uploadLut(lutData, lutSize)
                    gpuExporter.setLutStrength(lutStrength)
                }

                // 8. Apply curve LUT (if provided)
                if (curveData != null) {
                    gpuExporter.uploadCurves(curveData)
                    // The curve mode is set only when curve data is supplied.
                    gpuExporter.setCurveMode(editParams.curveMode)
                }

                // 9. Apply DCP profile for camera-specific color (if enabled and available)
                if (editParams.dcpEnabled && DcpDataHolder.hasDcp()) {
                    // The DCP comes from the shared DcpDataHolder, not from this call's arguments.
                    // If getDcpData returns null despite hasDcp, nothing is uploaded and
                    // setDcpEnabled is never called.
                    DcpDataHolder.getDcpData()?.let { dcp ->
                        // Upload interpolated color matrix
                        DcpDataHolder.getInterpolatedMatrix()?.let { matrix ->
                            gpuExporter.uploadDcpMatrix(matrix)
                        }

                        // Upload HueSatMap if present
                        if (dcp.hasHueSatMap()) {
                            // Both the interpolated map and its dimensions must be non-null, or
                            // the HueSatMap upload is skipped.
                            DcpDataHolder.getInterpolatedHueSatMap()?.let { huesat ->
                                dcp.hueSatMapDims?.let { dims ->
                                    gpuExporter.uploadDcpHueSatMap(dims, huesat, dcp.hueSatMapEncoding)
                                }
                            }
                        }

                        // Upload LookTable if present
                        if (dcp.hasLookTable()) {
                            dcp.lookTableData?.let { lookTable ->
                                dcp.lookTableDims?.let { dims ->
                                    gpuExporter.uploadDcpLookTable(dims, lookTable, dcp.lookTableEncoding)
                                }
                            }
                        }

                        // Upload ToneCurve if present
                        if (dcp.hasToneCurve()) {
                            dcp.generateToneCurveLut()?.let { toneCurve ->
                                gpuExporter.uploadDcpToneCurve(toneCurve)
                            }
                        }

                        // Enable DCP processing
                        gpuExporter.setDcpEnabled(true)
                    }
                }

                onProgress(0.3f)

                // 10. Decode frame with GPU processing
                val rgbaData = gpuExporter.decodeFrame(frameIndex)

                if (rgbaData == null) {
                    Log.e(TAG, "JPEG export: FAILED to decode frame $frameIndex")
                    return@withContext Result.failure(Exception("Failed to decode frame"))
                }

                onProgress(0.5f)

                // 11. Convert RGBA to Bitmap with Y-flip (GLES has Y=0 at bottom, Android Bitmap has Y=0 at top)
                val width = gpuExporter.width
                val height = gpuExporter.height

                // The bitmap size comes from the exporter after decoding, not from the inputs.
                // copyPixelsFromBuffer needs at least width × height × 4 bytes (e.g. 4000 × 3000 →
                // 48,000,000) and throws otherwise; the outer catch turns that into a failure.
                val tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val buffer = ByteBuffer.wrap(rgbaData)
                tempBitmap.copyPixelsFromBuffer(buffer)

                // Flip vertically
                val matrix = Matrix().apply { preScale(1f, -1f) }
                // A flip matrix is not the identity, so createBitmap returns a new bitmap and the
                // source can be recycled on the next line. Rows are reversed so that GL's
                // bottom-up row order becomes the bitmap's top-down order.
                val bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, width, height, matrix, false)
                tempBitmap.recycle()

                onProgress(0.7f)

                // 12. Save to file with metadata
                val uri = saveBitmapToFile(bitmap, config, metadata)

                onProgress(1f)

                // 13. Cleanup
                bitmap.recycle()

                Result.success(uri)
            } finally {
                gpuExporter.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Photo export failed", e)
            Result.failure(e)
        }
    }

    /**
     * Export a photo directly from a DNG buffer without requiring an mcraw file descriptor.
     *
     * @param rawData Raw Bayer data bytes
     * @param width Width of the raw data
     * @param height Height of the raw data
     * @param frameData Metadata for the frame (white level, black level, etc.)
     * @param editParams User edit parameters
     * @param config Photo export configuration
     * @param metadata Optional video metadata written as EXIF
     * @param lutData Optional 3D LUT data (R,G,B float array)
     * @param lutSize LUT dimension
     * @param lutStrength LUT mix strength (0.0-1.0)
     * @param curveData Optional curve LUT data
     * @param colorMatrix Optional 3x3 color matrix, applied when enabled in the edit parameters
     * @param onProgress Progress callback (0.0-1.0)
     */
    suspend fun exportFromDng(
        rawData: ByteArray,
        width: Int,
        height: Int,
        frameData: RawFrameData,
        editParams: EditParameters,
        config: PhotoExportConfig,
        metadata: VideoMetadata? = null,
        lutData: FloatArray? = null,
        lutSize: Int = 0,
        lutStrength: Float = 1.0f,
        curveData: FloatArray? = null,
        colorMatrix: FloatArray? = null,
        onProgress: (Float) -> Unit = {}
    ): Result<Uri> = withContext(Dispatchers.IO) {
        // This uses the same pipeline as exportFromMcraw. Only the init call differs, taking a
        // byte buffer and explicit dimensions instead of a file descriptor.
        try {
            onProgress(0.1f)

            // 1. Create GPU exporter
            val gpuExporter = GpuExporter()

            // 2. Get Bayer pattern
            val bayerPattern = sensorArrangementToBayerPattern(frameData.bayerPattern)

            // 3. Get white balance from frame data
            val whiteBalanceGains = if (frameData.whiteBalance.size >= 3) {
                val wbR = if (frameData.whiteBalance[1] > 0) {
                    (frameData.whiteBalance[1] / frameData.whiteBalance[0]).coerceIn(0.1f, 10f)
                } else 1f

                val wbG = 1f

                val wbB = if (frameData.whiteBalance[1] > 0) {
                    (frameData.whiteBalance[1] / frameData.whiteBalance[2]).coerceIn(0.1f, 10f)
                } else 1f

                floatArrayOf(wbR, wbG, wbB)
            } else {
                floatArrayOf(1f, 1f, 1f)
            }

            val effectiveBlackLevel = editParams.getEffectiveBlackLevel(frameData.blackLevel)
            val effectiveWhiteLevel = editParams.getEffectiveWhiteLevel(frameData.whiteLevel)

            // 4. Initialize GPU exporter with raw data directly (no fd)
            val initialized = gpuExporter.initWithRawData(
                rawData = rawData,
                width = width,
                height = height,
                bayerPattern = bayerPattern,
                blackLevel = effectiveBlackLevel,
                whiteLevel = effectiveWhiteLevel,
                wbR = whiteBalanceGains[0],
                wbG = whiteBalanceGains[1],
                wbB = whiteBalanceGains[2]
            )

            // As in the mcraw path, an init failure returns before the try/finally, so release()
            // is not called.
            if (!initialized) {
                Log.e(TAG, "DNG export: Failed to initialize GPU exporter with raw data")
                return@withContext Result.failure(Exception("Failed to initialize GPU exporter for DNG"))
            }

            try {
                // 5. Set color matrix
                if (editParams.useColorMatrix && colorMatrix != null && colorMatrix.size == 9) {
                    gpuExporter.setColorMatrix(colorMatrix)
                }

                onProgress(0.2f)

                // 6. Apply edit parameters
                gpuExporter.setColorGrading(editParams)
                gpuExporter.setTonemapMode(editParams.tonemapMode)

                // 7. Apply LUT (if provided)
                if (lutData != null && lutSize > 0) {
                    gpuExporter.uploadLut(lutData, lutSize)
                    gpuExporter.setLutStrength(lutStrength)
                }

                // 8. Apply curve LUT (if provided)
                if (curveData != null) {
                    gpuExporter.uploadCurves(curveData)
                    gpuExporter.setCurveMode(editParams.curveMode)
                }

                // 9. Apply DCP profile (if enabled and available)
                if (editParams.dcpEnabled && DcpDataHolder.hasDcp()) {
                    DcpDataHolder.getDcpData()?.let { dcp ->
                        DcpDataHolder.getInterpolatedMatrix()?.let { matrix ->
                            gpuExporter.uploadDcpMatrix(matrix)
                        }

                        if (dcp.hasHueSatMap()) {
                            DcpDataHolder.getInterpolatedHueSatMap()?.let { huesat ->
                                dcp.hueSatMapDims?.let { dims ->
                                    gpuExporter.uploadDcpHueSatMap(dims, huesat, dcp.hueSatMapEncoding)
                                }
                            }
                        }

                        if (dcp.hasLookTable()) {
                            dcp.lookTableData?.let { lookTable ->
                                dcp.lookTableDims?.let { dims ->
                                    gpuExporter.uploadDcpLookTable(dims, lookTable, dcp.lookTableEncoding)
                                }
                            }
                        }

                        if (dcp.hasToneCurve()) {
                            dcp.generateToneCurveLut()?.let { toneCurve ->
                                gpuExporter.uploadDcpToneCurve(toneCurve)
                            }
                        }

                        gpuExporter.setDcpEnabled(true)
                    }
                }

                onProgress(0.3f)

                // 10. Decode frame (always frame 0 for DNG)
                val rgbaData = gpuExporter.decodeFrame(0)

                if (rgbaData == null) {
                    Log.e(TAG, "DNG export: FAILED to decode frame")
                    return@withContext Result.failure(Exception("Failed to decode DNG frame"))
                }

                onProgress(0.5f)

                // 11. Convert RGBA to Bitmap with Y-flip
                val outWidth = gpuExporter.width
                val outHeight = gpuExporter.height

                val tempBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
                val buffer = ByteBuffer.wrap(rgbaData)
                tempBitmap.copyPixelsFromBuffer(buffer)

                val matrix = Matrix().apply { preScale(1f, -1f) }
                val bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, outWidth, outHeight, matrix, false)
                tempBitmap.recycle()

                onProgress(0.7f)

                // 12. Save to file
                val uri = saveBitmapToFile(bitmap, config, metadata)

                onProgress(1f)

                // 13. Cleanup
                bitmap.recycle()

                Result.success(uri)
            } finally {
                gpuExporter.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "DNG photo export failed", e)
            Result.failure(e)
        }
    }

    /**
     * Export from an already-decoded bitmap.
     */
    suspend fun exportBitmap(
        bitmap: Bitmap,
        config: PhotoExportConfig,
        metadata: VideoMetadata? = null,
        onProgress: (Float) -> Unit = {}
    ): Result<Uri> = withContext(Dispatchers.IO) {
        try {
            // The caller keeps ownership of the bitmap; it is not recycled here.
            onProgress(0.5f)

            val uri = saveBitmapToFile(bitmap, config, metadata)

            onProgress(1f)
            Result.success(uri)
        } catch (e: Exception) {
            Log.e(TAG, "Bitmap export failed", e)
            Result.failure(e)
        }
    }

    internal fun saveBitmapToFile(
        bitmap: Bitmap,
        config: PhotoExportConfig,
        metadata: VideoMetadata? = null
    ): Uri {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale. The resolution is
        // one second, so two exports of the same source within a second get the same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        // Use source video filename if available
        val baseName = config.sourceFileName?.let { sourceName ->
            // Drop the extension and replace VIDEO with PHOTO
            sourceName.substringBeforeLast(".").replace(Regex("VIDEO", RegexOption.IGNORE_CASE), "PHOTO")
        } ?: "PHOTO_LANLAVEL"

        // With a dot, substringBeforeLast drops the extension; without one, the whole name is
        // kept. "VIDEO" in any case becomes uppercase "PHOTO". For example, "clip_video_01.mcraw"
        // gives "clip_PHOTO_01_yyyyMMdd_HHmmss.jpg".
        val filename = "${baseName}_$timestamp.${config.format.extension}"

        // Android 10 and later go through MediaStore. Older versions write to the public Pictures
        // directory by path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMediaStore(bitmap, config, filename, metadata)
        } else {
            saveToExternalStorage(bitmap, config, filename, metadata)
        }
    }

    private fun saveToMediaStore(
        bitmap: Bitmap,
        config: PhotoExportConfig,
        filename: String,
        metadata: VideoMetadata? = null
    ): Uri {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, config.format.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lanlavel")
            // IS_PENDING = 1 keeps the entry hidden from other apps until it is cleared after the
            // pixels and EXIF are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val resolver = context.contentResolver
        // A null insert becomes an exception, which the calling export method turns into a failed
        // Result.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: throw Exception("Failed to create MediaStore entry")

        resolver.openOutputStream(uri)?.use { stream ->
            when (config.format) {
                // Only JPEG uses config.quality. PNG is lossless, so the quality argument of 100
                // has no effect there.
                PhotoFormat.JPEG -> bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, config.quality, stream)
                PhotoFormat.PNG -> bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
                // TIFF output is written as PNG data.
                PhotoFormat.TIFF -> {
                    // Fallback to PNG for TIFF
                    Log.w(TAG, "TIFF not fully supported, using PNG instead")
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
                }
            }
        } ?: throw Exception("Failed to open output stream")

        // Write EXIF metadata for JPEG (Android 10+)
        if (config.format == PhotoFormat.JPEG && metadata != null) {
            try {
                // EXIF is added after compression by reopening the entry read-write, because
                // saveAttributes rewrites the file in place.
                resolver.openFileDescriptor(uri, "rw")?.use { pfd ->
                    val exif = ExifInterface(pfd.fileDescriptor)
                    writeExifMetadata(exif, metadata, bitmap.width, bitmap.height)
                    exif.saveAttributes()
                }
            } catch (e: Exception) {
                // The image is already written at this point, so an EXIF failure is logged and the
                // export still succeeds.
                Log.w(TAG, "Failed to write EXIF metadata: ${e.message}")
                // Non-fatal - continue even if EXIF write fails
            }
        }

        // Clearing first means the update changes only IS_PENDING and not the name, MIME type or
        // path set at insert.
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, contentValues, null, null)

        return uri
    }

    private fun saveToExternalStorage(
        bitmap: Bitmap,
        config: PhotoExportConfig,
        filename: String,
        metadata: VideoMetadata? = null
    ): Uri {
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val lanlavelDir = File(picturesDir, "Lanlavel")
        if (!lanlavelDir.exists()) {
            lanlavelDir.mkdirs()
        }

        val file = File(lanlavelDir, filename)
        // FileOutputStream replaces any existing file with the same name.
        FileOutputStream(file).use { stream ->
            when (config.format) {
                PhotoFormat.JPEG -> bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, config.quality, stream)
                PhotoFormat.PNG -> bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
                PhotoFormat.TIFF -> {
                    // Fallback to PNG for TIFF
                    Log.w(TAG, "TIFF not fully supported, using PNG instead")
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
                }
            }
        }

        // Write EXIF metadata for JPEG
        if (config.format == PhotoFormat.JPEG && metadata != null) {
            try {
                val exif = ExifInterface(file.absolutePath)
                writeExifMetadata(exif, metadata, bitmap.width, bitmap.height)
                exif.saveAttributes()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to write EXIF metadata: ${e.message}")
                // Non-fatal - continue even if EXIF write fails
            }
        }

        return android.net.Uri.fromFile(file)
    }

    /**
     * Write EXIF metadata from video to image.
     */
    private fun writeExifMetadata(
        exif: ExifInterface,
        metadata: VideoMetadata,
        width: Int,
        height: Int
    ) {
        // Image dimensions
        exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width.toString())
        // The dimensions come from the final bitmap, so they match the encoded pixels.
        exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height.toString())

        // Make (company) and Model
        if (metadata.cameraModel.isNotEmpty()) {
            val cameraModel = metadata.cameraModel
            // The match is case-insensitive. Any model containing "motioncam" gets a fixed Make
            // and Model.
            if (cameraModel.lowercase().contains("motioncam")) {
                // Any model mentioning motioncam -> Make="MotionCam", Model="MotionCam Pro"
                exif.setAttribute(ExifInterface.TAG_MAKE, "MotionCam")
                exif.setAttribute(ExifInterface.TAG_MODEL, "MotionCam Pro")
            } else {
                // Use the camera model as-is, split into make/model if possible
                val parts = cameraModel.split(" ", limit = 2)
                if (parts.isNotEmpty()) {
                    exif.setAttribute(ExifInterface.TAG_MAKE, parts[0])
                    exif.setAttribute(ExifInterface.TAG_MODEL, if (parts.size > 1) parts[1] else cameraModel)
                }
            }
        }

        // ISO
        if (metadata.iso > 0) {
            exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, metadata.iso.toString())
            // In EXIF, SensitivityType 3 marks the PhotographicSensitivity value as ISO speed.
            exif.setAttribute(ExifInterface.TAG_SENSITIVITY_TYPE, "3")
        }

        // Exposure time: values above 1000 are treated as nanoseconds, smaller ones as seconds
        // Guard against infinity and invalid values
        if (metadata.exposureTime > 0 && metadata.exposureTime.isFinite()) {
            // Values above 1000 are taken as nanoseconds, e.g. 10,000,000 → 0.01 s. Values of 1000
            // or less are used as seconds unchanged.
            val exposureSeconds = if (metadata.exposureTime > 1000) {
                // Value is in nanoseconds - convert to seconds
                metadata.exposureTime / 1_000_000_000.0
            } else {
                // Value is already in seconds
                metadata.exposureTime
            }
            if (exposureSeconds > 0.0 && exposureSeconds < 1.0) {
                // The denominator is rounded to the nearest whole number. So 0.3 s gives 3.33 → 3,
                // and 16,666,667 ns gives 59.99 → 60. The value is written as decimal seconds.
                val denominator = Math.round(1.0 / exposureSeconds)
                if (denominator > 0) {
                    exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, (1.0 / denominator).toString())
                }
            } else if (exposureSeconds >= 1.0) {
                // One second or longer is written as the decimal seconds value, e.g. "2.0".
                exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposureSeconds.toString())
            }
        }

        // Software
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, "Lanlavel")

        // Color space (sRGB)
        exif.setAttribute(ExifInterface.TAG_COLOR_SPACE, "1")

        // Date/time (use current timestamp for export)
        val dateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
        // All three date tags get the export time, not the capture time.
        val dateString = dateFormat.format(Date())
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateString)
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateString)
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateString)

        // Orientation (normal)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
    }
}
