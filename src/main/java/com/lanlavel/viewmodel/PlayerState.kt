/*
 * Holds an immutable snapshot of the player UI state and derives display values from it. These
 * values are progress and time, the Bayer pattern, black and white levels, and white-balance gains
 * from the video metadata. The level getters fall back to fixed defaults when metadata is missing,
 * and the effective-level methods let edit parameters override the metadata values.
 */
package com.lanlavel.viewmodel

import android.graphics.Bitmap
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.edit.BlackWhiteLevelPreset
import com.lanlavel.edit.EditParameters
import com.lanlavel.renderer.sensorArrangementToBayerPattern

/**
 * 播放器 UI 状态。
 */
data class PlayerState(
    val isLoading: Boolean = false,
    val isPlaying: Boolean = false,
    val isWaitingForFirstFrame: Boolean = false,
    val hasPlayedOnce: Boolean = false,
    val currentFrame: Int = 0,
    val currentBitmap: Bitmap? = null,
    val metadata: VideoMetadata? = null,
    val error: String? = null,
    val showControls: Boolean = true,
    val isFileOpen: Boolean = false,
    val renderMode: RenderMode = RenderMode.GPU,
    val gpuReady: Boolean = false,
    val cacheHitRate: Float = 0f,
    val playbackSpeed: PlaybackSpeed = PlaybackSpeed.NORMAL,
    val isLooping: Boolean = false,
    val brightness: Float = -1f,
    val volume: Float = 1f
) {
    // 单帧视频没有可用的进度区间，返回 0
    val progress: Float get() = if (metadata != null && metadata.frameCount > 1)
        /**
         * For 100 frames, frame 99 gives 1.0 and frame 49 gives about 0.495.
         */
        currentFrame.toFloat() / (metadata.frameCount - 1) else 0f

    /**
     * Frame 45 at 30 fps gives 1500 ms; toLong truncates, and a missing or non-positive fps gives
     * 0.
     */
    val currentTimeMs: Long get() = if (metadata != null && metadata.fps > 0)
        (currentFrame * 1000.0 / metadata.fps).toLong() else 0L

    val formattedCurrentTime: String get() {
        // 125000 ms becomes 125 s, formatted "2:05"; minutes never roll into hours, so 3725 s
        // shows "62:05".
        val totalSeconds = currentTimeMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    // 获取当前有效的 Bayer 模式
    fun getBayerPattern(): Int {
        // Without metadata this returns 0; otherwise the sensor arrangement is mapped by
        // sensorArrangementToBayerPattern.
        return if (metadata != null) {
            sensorArrangementToBayerPattern(metadata.sensorArrangement)
        } else {
            0
        }
    }

    // 获取当前有效的黑电平
    fun getBlackLevel(): Int {
        // Only the first entry of the black-level list is used; a null or empty list falls back to
        // 64.
        return metadata?.blackLevel?.firstOrNull() ?: 64
    }

    // 获取当前有效的白电平
    fun getWhiteLevel(): Int {
        // Falls back to 1023 when metadata is absent.
        return metadata?.whiteLevel ?: 1023
    }

    /**
     * 根据编辑参数获取有效的黑电平
     */
    fun getEffectiveBlackLevel(editParams: EditParameters?): Int {
        if (editParams == null) return getBlackLevel()
        
        // DYNAMIC uses the metadata level; STATIC uses the custom value; any other preset uses its
        // own fixed level. Both of the latter fall back to the metadata level when null.
        return when (editParams.blackWhiteLevelPreset) {
            BlackWhiteLevelPreset.DYNAMIC -> getBlackLevel()
            BlackWhiteLevelPreset.STATIC -> 
                editParams.customBlackLevel ?: getBlackLevel()
            else -> 
                editParams.blackWhiteLevelPreset.blackLevel ?: getBlackLevel()
        }
    }

    /**
     * 根据编辑参数获取有效的白电平
     */
    fun getEffectiveWhiteLevel(editParams: EditParameters?): Int {
        if (editParams == null) return getWhiteLevel()
        
        // Mirrors getEffectiveBlackLevel, using the white-level fields.
        return when (editParams.blackWhiteLevelPreset) {
            BlackWhiteLevelPreset.DYNAMIC -> getWhiteLevel()
            BlackWhiteLevelPreset.STATIC -> 
                editParams.customWhiteLevel ?: getWhiteLevel()
            else -> 
                editParams.blackWhiteLevelPreset.whiteLevel ?: getWhiteLevel()
        }
    }

    val wbR: Float get() {
        if (metadata?.asShotNeutral != null && metadata.asShotNeutral.size >= 3) {
            val green = metadata.asShotNeutral[1]
            val r = metadata.asShotNeutral[0]
            // The green neutral is the reference, so R green is green/red: a neutral of [0.5, 1,
            // 0.8] gives 2.0. A zero red entry gives infinity, which is clamped to 10.
            return if (green > 0f) (green / r).coerceIn(0.1f, 10f) else 1f
        }
        return 1f
    }

    /**
     * Green is the reference channel for the R and B gains, so its gain stays 1.
     */
    val wbG: Float get() = 1f

    val wbB: Float get() {
        // A null neutral, or fewer than three entries, leaves the blue gain at 1.
        if (metadata?.asShotNeutral != null && metadata.asShotNeutral.size >= 3) {
            val green = metadata.asShotNeutral[1]
            val b = metadata.asShotNeutral[2]
            // With the same neutral, B green is 1 / 0.8 = 1.25.
            return if (green > 0f) (green / b).coerceIn(0.1f, 10f) else 1f
        }
        return 1f
    }
}
