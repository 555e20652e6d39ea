package com.lanlavel.export

import android.net.Uri
import com.lanlavel.edit.EditParameters
import com.lanlavel.edit.HdrMode
import com.lanlavel.edit.TransferFunction
import kotlin.ranges.coerceAtLeast

/**
 * Configuration for an export operation.
 */
data class ExportConfig(
    /** URI of the source video */
    val sourceUri: Uri,
    
    /** Original filename of the source video */
    val sourceFileName: String,
    
    /** URI to write the output file to */
    val outputUri: Uri?,
    
    /** Export codec */
    val codec: ExportCodec,
    
    /** Quality preset */
    val quality: QualityPreset,
    
    /** Output resolution */
    val resolution: ExportResolution,
    
    /** Whether to include audio */
    val includeAudio: Boolean,
    
    /** Total frame count of the source video */
    val frameCount: Int,
    
    /** Frame rate of the source video */
    val fps: Double,

    /** Output frame rate (null = same as source) */
    val outputFps: Double? = null,
    
    /** Duration in microseconds */
    val durationUs: Long,
    
    /** Edit parameters to apply during export */
    val editParameters: EditParameters = EditParameters.DEFAULT,
    
    /** Custom video bitrate in Mbps (null = use quality preset default) */
    val customBitrateMbps: Double? = null,
    
    /** Custom APV bitrate in Mbps */
    val customApvBitrateMbps: Double? = null,
    
    /** LUT size (0 if no LUT) */
    val lutSize: Int = 0,
    
    /** LUT strength */
    val lutStrength: Float = 1f,
    
    /** Whether to output 10-bit (true) or 8-bit (false) */
    val is10Bit: Boolean = false,
    
    /** Source video color metadata */
    val colorMetadata: ColorMetadata? = null,
    
    /** Transfer function */
    val transferFunction: TransferFunction = TransferFunction.SRGB,
    
    /** HDR mode */
    val hdrMode: HdrMode = HdrMode.SDR,
    
    /** Whether this is a timeline export (clips concatenated) vs single video */
    val isTimelineExport: Boolean = false,
    
    /** Timeline project name (for timeline exports) */
    val timelineProjectName: String = ""
) {
    /**
     * Check if this config uses hardware encoding.
     */
    fun usesHardwareEncoder(): Boolean = when (codec) {
        // This split also decides whether customBitrateMbps is honoured in the size estimate.
        ExportCodec.H264, ExportCodec.HEVC_8BIT, ExportCodec.HEVC_10BIT -> true
        ExportCodec.PRORES, ExportCodec.APV -> false  // Software encoders
    }
    
    /**
     * Generate the output filename.
     */
    fun generateOutputFileName(): String {
        // An empty project name falls back to the source file name. Any character other than a
        // letter, digit, underscore, hyphen, dot or space becomes an underscore.
        val baseName = if (isTimelineExport && timelineProjectName.isNotEmpty()) {
            // Use timeline project name
            timelineProjectName.replace(Regex("[^a-zA-Z0-9_\\-. ]"), "_")
        } else {
            // If there is no dot, the whole file name is kept.
            sourceFileName.substringBeforeLast(".")
        }
        val codecSuffix = when (codec) {
            ExportCodec.H264 -> "h264"
            ExportCodec.HEVC_8BIT -> "hevc"
            ExportCodec.HEVC_10BIT -> "hevc10"
            ExportCodec.PRORES -> "prores_${quality.proresDisplayName.lowercase().replace(" ", "")}"
            ExportCodec.APV -> "apv_${quality.apvDisplayName.lowercase().replace("-", "")}"
        }
        // Original resolution adds no suffix.
        val resolutionSuffix = when (resolution) {
            is ExportResolution.Original -> ""
            is ExportResolution.Preset -> "_${resolution.displayName.lowercase().replace(" ", "")}"
            is ExportResolution.Custom -> "_${resolution.width}x${resolution.height}"
        }
        // The output fps is truncated, so 29.97 becomes "_29fps". An output rate equal to the
        // source rate adds no suffix.
        val fpsSuffix = if (outputFps != null && outputFps != fps) {
            "_${outputFps.toInt()}fps"
        } else {
            ""
        }
        return "${baseName}_$codecSuffix$resolutionSuffix$fpsSuffix.${codec.fileExtension}"
    }
    
    /**
     * Estimate output file size in bytes.
     */
    fun estimateOutputSize(): Long {
        val effectiveFrameCount = if (isTimelineExport) {
            frameCount  // For timeline, frameCount is already the total trimmed frame count
        } else {
            // A negative trim point means unset, so the clip runs from frame 0 to the last frame.
            // Both ends are inclusive, so trimIn 10 and trimOut 19 give 10 frames.
            val trimIn = if (editParameters.trimInPoint >= 0) editParameters.trimInPoint else 0
            val trimOut = if (editParameters.trimOutPoint >= 0) editParameters.trimOutPoint else frameCount - 1
            trimOut - trimIn + 1
        }
        // Frame count is an Int but fps is a Double, so this is floating division. If fps is 0 the
        // sizes become infinite or NaN, and toLong then gives Long.MAX_VALUE or 0.
        val durationSec = effectiveFrameCount / fps
        
        // Audio bitrate (if included)
        val audioBitrateBps = if (includeAudio) 256_000 else 0  // 256 kbps
        val audioSize = audioBitrateBps * durationSec
        
        // Get effective video bitrate - use APV-specific bitrate for APV codec
        val videoBitrateBps = when (codec) {
            // APV uses the custom APV bitrate when set, otherwise the quality preset's bitrate.
            ExportCodec.APV -> customApvBitrateMbps?.let { it * 1_000_000.0 } ?: (quality.apvBitrateMbps * 1_000_000.0)
            else -> {
                // Check for custom bitrate override
                if (customBitrateMbps != null && usesHardwareEncoder()) {
                    customBitrateMbps * 1_000_000
                } else {
                    // Estimate based on resolution, quality, and codec
                    val pixels = resolution.width.toLong() * resolution.height
                    val bitsPerPixelPerSecond = when (codec) {
                        ExportCodec.H264 -> when (quality) {
                            QualityPreset.DRAFT -> 0.05
                            QualityPreset.STANDARD -> 0.10
                            QualityPreset.HIGH -> 0.15
                            QualityPreset.MAXIMUM -> 0.25
                        }
                        ExportCodec.HEVC_8BIT, ExportCodec.HEVC_10BIT -> when (quality) {
                            QualityPreset.DRAFT -> 0.03
                            QualityPreset.STANDARD -> 0.06
                            QualityPreset.HIGH -> 0.10
                            QualityPreset.MAXIMUM -> 0.15
                        }
                        ExportCodec.PRORES -> when (quality) {
                            QualityPreset.DRAFT -> 0.5
                            QualityPreset.STANDARD -> 0.8
                            QualityPreset.HIGH -> 1.2
                            QualityPreset.MAXIMUM -> 1.8
                        }
                        else -> 0.0
                    }
                    // For example, 1920×1080 HEVC at STANDARD and 30 fps gives 2,073,600 × 0.06 ×
                    // 30 = 3,732,480 bps, about 3.7 Mbps.
                    pixels * bitsPerPixelPerSecond * fps
                }
            }
        }
        val videoSize = videoBitrateBps * durationSec
        
        // Bits are divided by 8 for bytes, and any fractional byte is dropped.
        return ((videoSize + audioSize) / 8).toLong()  // Convert bits to bytes
    }
    
    /**
     * Estimate export time in seconds.
     * This is a rough estimate based on codec and resolution.
     */
    fun estimateExportTime(): Long {
        val effectiveFrameCount = if (isTimelineExport) {
            frameCount  // For timeline, frameCount is already the total trimmed frame count
        } else {
            val trimIn = if (editParameters.trimInPoint >= 0) editParameters.trimInPoint else 0
            val trimOut = if (editParameters.trimOutPoint >= 0) editParameters.trimOutPoint else frameCount - 1
            trimOut - trimIn + 1
        }
        
        // Rough frames-per-second estimates for export
        val baseFps = when (codec) {
            ExportCodec.H264 -> 120.0  // Hardware encoder
            ExportCodec.HEVC_8BIT -> 100.0
            ExportCodec.HEVC_10BIT -> 80.0
            ExportCodec.PRORES -> 30.0  // Software encoder (slow)
            // This probes for a hardware APV encoder on every call.
            ExportCodec.APV -> if (MediaCodecExporter.findHardwareApvEncoder() != null) 100.0 else 40.0
        }
        
        // Adjust for resolution (higher resolution than 1080p = slower)
        val resolutionFactor = (resolution.width * resolution.height).toDouble() / 2_073_600
        val adjustedFps = baseFps / resolutionFactor.coerceAtLeast(1.0)
        
        // The result is truncated toward zero, so a very short export can estimate 0 seconds.
        return (effectiveFrameCount / adjustedFps).toLong()
    }
}
