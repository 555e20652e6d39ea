/*
 * Wraps a piece of content for the editor, either a RAW video backed by an open NativeDecoder or a
 * still RAW photo backed by decoded frame data. It exposes the sensor metadata both kinds share,
 * so editing code can read size, exposure, white balance and levels without branching on the kind.
 * The companion factories read those values from the source once, when the wrapper is built.
 * Equality for both kinds is narrowed to the source and frame size, and ignores metadata and the
 * decoder instance.
 */
package com.lanlavel.edit

import android.net.Uri
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.RawFrameData
import com.lanlavel.photo.PhotoFile

/**
 * A wrapper for content being edited — can be either a decoded RAW video
 * or a still RAW photo.
 */
sealed class EditableContent {
    abstract val width: Int
    abstract val height: Int
    abstract val iso: Int
    /**
     * Treated as seconds, since formattedExposure turns its reciprocal into a "1/N" shutter
     * string.
     */
    abstract val exposureTime: Double
    /**
     * Per-channel gains; fromDecoder falls back to neutral 1, 1, 1 when the decoder reports none.
     */
    abstract val whiteBalance: FloatArray
    abstract val bayerPattern: String
    abstract val blackLevel: Int
    abstract val whiteLevel: Int

    /**
     * The class is sealed with exactly two subclasses, so exactly one of these two flags is true.
     */
    val isVideo: Boolean get() = this is Video
    val isPhoto: Boolean get() = this is Photo

    abstract val aspectRatio: Float

    data class Video(
        val uri: Uri,
        val decoder: NativeDecoder,
        val frameCount: Int,
        val fps: Double,
        override val width: Int,
        override val height: Int,
        override val iso: Int,
        override val exposureTime: Double,
        override val whiteBalance: FloatArray,
        override val bayerPattern: String,
        override val blackLevel: Int,
        override val whiteLevel: Int,
        val hasAudio: Boolean,
        val durationMs: Long,
        val cameraModel: String
    ) : EditableContent() {
        /**
         * For example, 1920x1080 gives about 1.778; a zero height falls back to 16:9 instead of
         * producing Infinity or NaN.
         */
        override val aspectRatio: Float
            get() = if (height > 0) width.toFloat() / height else 16f / 9f

        val formattedDuration: String
            get() {
                // Integer division truncates, so 125999 ms gives 125 s and "2:05". Minutes are not
                // wrapped into hours, so 3726000 ms gives "62:06".
                val totalSeconds = durationMs / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                return "%d:%02d".format(minutes, seconds)
            }

        // Identity is the source, its timing and its frame size; metadata is ignored.
        override fun equals(other: Any?): Boolean {
            // Two Videos on the same uri with equal timing and size are equal even if they hold
            // different decoders or differ in ISO, white balance or audio.
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Video
            if (uri != other.uri) return false
            if (frameCount != other.frameCount) return false
            if (fps != other.fps) return false
            if (width != other.width) return false
            return height == other.height
        }

        /**
         * Uses exactly the fields equals compares, so equal Videos hash alike; change both
         * together.
         */
        override fun hashCode(): Int {
            var result = uri.hashCode()
            result = 31 * result + frameCount
            result = 31 * result + fps.hashCode()
            result = 31 * result + width
            result = 31 * result + height
            return result
        }
    }

    data class Photo(
        val photoFile: PhotoFile,
        val rawFrameData: RawFrameData,
        override val width: Int,
        override val height: Int,
        override val iso: Int,
        override val exposureTime: Double,
        override val whiteBalance: FloatArray,
        override val bayerPattern: String,
        override val blackLevel: Int,
        override val whiteLevel: Int
    ) : EditableContent() {
        override val aspectRatio: Float
            get() = if (height > 0) width.toFloat() / height else 16f / 9f

        val formattedExposure: String
            get() = when {
                // Zero, negative, NaN or infinite times show as "N/A".
                exposureTime <= 0 || !exposureTime.isFinite() -> "N/A"
                else -> {
                    // For example, 0.004 s gives 250 and "1/250". Exposures longer than 1 s
                    // truncate to 0, so 2 s also shows "N/A".
                    val denom = (1.0 / exposureTime).toInt()
                    if (denom > 0) "1/$denom" else "N/A"
                }
            }

        // Identity is the source file and its frame size; metadata is ignored.
        override fun equals(other: Any?): Boolean {
            // The RawFrameData and its metadata play no part in equality.
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Photo
            if (photoFile != other.photoFile) return false
            if (width != other.width) return false
            return height == other.height
        }

        /**
         * Mirrors the fields compared in equals.
         */
        override fun hashCode(): Int {
            var result = photoFile.hashCode()
            result = 31 * result + width
            result = 31 * result + height
            return result
        }
    }

    companion object {
        fun fromDecoder(uri: Uri, decoder: NativeDecoder): Video? {
            // A closed decoder yields null rather than a Video built from its metadata.
            if (!decoder.isOpen()) return null
            return Video(
                uri = uri,
                decoder = decoder,
                frameCount = decoder.frameCount,
                fps = decoder.fps,
                width = decoder.width,
                height = decoder.height,
                iso = decoder.iso,
                exposureTime = decoder.exposureTime,
                whiteBalance = decoder.asShotNeutral ?: floatArrayOf(1f, 1f, 1f),
                bayerPattern = decoder.sensorArrangement ?: "RGGB",
                blackLevel = decoder.blackLevel,
                whiteLevel = decoder.whiteLevel,
                hasAudio = decoder.hasAudio,
                durationMs = decoder.durationMs,
                cameraModel = decoder.cameraModel ?: ""
            )
        }

        /**
         * Never returns null, and copies the metadata from rawFrameData with no fallbacks.
         */
        fun fromRawFrameData(photoFile: PhotoFile, rawFrameData: RawFrameData): Photo {
            return Photo(
                photoFile = photoFile,
                rawFrameData = rawFrameData,
                width = rawFrameData.width,
                height = rawFrameData.height,
                iso = rawFrameData.iso,
                exposureTime = rawFrameData.exposureTime,
                whiteBalance = rawFrameData.whiteBalance,
                bayerPattern = rawFrameData.bayerPattern,
                blackLevel = rawFrameData.blackLevel,
                whiteLevel = rawFrameData.whiteLevel
            )
        }
    }
}
