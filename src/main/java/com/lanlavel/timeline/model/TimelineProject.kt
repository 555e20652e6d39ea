package com.lanlavel.timeline.model

import com.lanlavel.timeline.db.TimelineProjectEntity
import kotlin.math.roundToInt

/**
 * Persisted via toProjectEntity, which stores colorProfile by its ordinal and leaves out both clip
 * lists. Reordering ProjectColorProfile constants changes what saved rows mean.
 */
data class TimelineProject(
    val id: String,
    val name: String,
    val createdAt: Long,
    val lastModifiedAt: Long,
    val outputWidth: Int,
    val outputHeight: Int,
    val outputFps: Double,
    val thumbnailPath: String? = null,
    val galleryTreeUri: String? = null,
    val colorProfile: ProjectColorProfile = ProjectColorProfile.SRGB_SDR,
    val videoClips: List<VideoClip> = emptyList(),
    val audioClips: List<AudioClip> = emptyList(),
) {
    /** Total timeline duration: furthest of any clip end */
    val totalDurationUs: Long
        get() = maxOf(
            videoClips.maxOfOrNull { it.timelineEndUs } ?: 0L,
            audioClips.maxOfOrNull { it.timelineEndUs } ?: 0L,
        )

    /** Total number of frames in the timeline */
    val totalFrames: Int
        get() = (totalDurationUs * outputFps / 1_000_000.0).roundToInt()

    /** Find the video clip active at a given timeline position */
    fun videoClipAtPosition(positionUs: Long): VideoClip? =
        videoClips.firstOrNull { it.enabled && positionUs >= it.timelinePositionUs && positionUs < it.timelineEndUs }

    /** Find all audio clips active at a given timeline position */
    fun audioClipsAtPosition(positionUs: Long): List<AudioClip> =
        audioClips.filter { it.enabled && !it.muted && positionUs >= it.timelinePositionUs && positionUs < it.timelineEndUs }

    /** Convert a timeline position to source frame index for a given video clip */
    fun timelinePositionToSourceFrame(positionUs: Long, clip: VideoClip): Int {
        // Negative when positionUs is before the clip starts. The clamp below maps that case to
        // sourceInFrame.
        val offsetUs = positionUs - clip.timelinePositionUs
        // Truncates toward zero. For example, 500_000 µs at speed 2.0 and 30 fps gives 30 source
        // frames.
        val offsetSourceFrames = (offsetUs * clip.speed * clip.sourceFps / 1_000_000.0).toInt()
        // Keeps the result within the clip's trimmed range. coerceIn throws if effectiveOutFrame
        // is below sourceInFrame.
        return (clip.sourceInFrame + offsetSourceFrames).coerceIn(clip.sourceInFrame, clip.effectiveOutFrame)
    }

    /** Video clips grouped by track index */
    val videoTracks: Map<Int, List<VideoClip>>
        get() = videoClips.groupBy { it.trackIndex }

    /** Audio clips grouped by track index */
    val audioTracks: Map<Int, List<AudioClip>>
        get() = audioClips.groupBy { it.trackIndex }

    /** Convert to the database entity for persistence */
    fun toProjectEntity(): TimelineProjectEntity = TimelineProjectEntity(
        id, name, createdAt, lastModifiedAt,
        outputWidth, outputHeight, outputFps,
        thumbnailPath, galleryTreeUri,
        colorProfile.ordinal,
    )
}
