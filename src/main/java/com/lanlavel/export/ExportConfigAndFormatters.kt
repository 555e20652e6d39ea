package com.lanlavel.export

/**
 * Configuration for video export operation
 * Immutable - use copy() for modifications
 */
data class ExportConfig(
    // Input/Output
    val inputProjectId: Long,
    val inputVideoPath: String,           // Path to source video file
    val outputPath: String,               // Full output file path (including filename)
    val customFilename: String? = null,   // Optional custom filename (without extension)

    // Canvas properties
    val canvasSize: VideoCanvasSize = VideoCanvasSize.YOUTUBE_1080P,
    val backgroundColor: String? = null,
    val backgroundImagePath: String? = null,
    val canvasScaleMode: CanvasScaleMode = CanvasScaleMode.FIT,

    // Background Audio (BGM)
    val bgmAudioPath: String? = null,         // Path to background music file
    val bgmVolume: Float = 1.0f,         // BGM volume (0.0-1.0), only applies if bgmAudioPath is set

    // Crop
    val cropOffsetX: Float = 0f,
    val cropOffsetY: Float = 0f,
    val cropZoom: Float = 1.0f,

    // Overlay
    val overlayType: String? = null,      // "Bear", "Shark", etc.

    // Video Adjustments
    val brightness: Float = 0f,          // -100 to +100
    val contrast: Float = 0f,            // -100 to +100
    val saturation: Float = 0f,          // -100 to +100

    // Survival Stats
    val showSurvivalStats: Boolean = false,
    val survivalStatsConfig: SurvivalStatsConfig? = null,
    val survivalStatsMinecraftVersion: String? = null,
    val survivalStatsGameMode: String? = null,
    val survivalStatsLevel: Int? = null,
    val survivalStatsHealth: Int? = null,
    val survivalStatsArmor: Int? = null,

    // Subtitles/Overlays
    val subtitleOverlays: List<TextOverlay> = emptyList(),

    // Trim Settings (null = no trim)
    val trimStartMs: Long? = null,
    val trimEndMs: Long? = null,

    // Export Settings
    val enablePreprocessing: Boolean = true,

    // Hardware acceleration preference
    val useHardwareAcceleration: Boolean = true,

    // Background threading preference
    val useBackgroundExecution: Boolean? = null,

    // Hardware encode quality preset
    val encodeQuality: EncodeQuality = EncodeQuality.BALANCED,

    // Software encode parameters
    val codec: VideoCodec = VideoCodec.H264,
    val crf: Int = 23,
    val encoderPreset: EncoderPreset = EncoderPreset.VERY_FAST,

    // Advanced Audio Settings (optional)
    val audioSettings: AudioSettings? = null,
)

/**
 * Negative sizes fall through to the byte branch, so -5 gives "-5 B".
 */
internal fun Long.formatFileSize(): String {
    return when {
        // Units are powers of 1000, not 1024: 1_500_000 gives "1.5 MB". String.format uses the
        // default locale, so the decimal separator may be a comma.
        this >= 1_000_000_000 -> String.format("%.1f GB", this / 1e9)
        this >= 1_000_000 -> String.format("%.1f MB", this / 1e6)
        this >= 1_000 -> String.format("%.1f KB", this / 1e3)
        else -> "$this B"
    }
}

/**
 * The receiver is a count of seconds, not milliseconds: 3725 gives "1:02:05".
 */
internal fun Long.formatDuration(): String {
    val hours = this / 3600
    val minutes = (this % 3600) / 60
    val seconds = this % 60

    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        // Without hours the minutes are not padded: 125 gives "2:05".
        String.format("%d:%02d", minutes, seconds)
    }
}
