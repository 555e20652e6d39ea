/*
 * Holds one trimmed, speed-adjusted clip of source media placed on a timeline track, together with
 * its raw sensor values, edit settings and incoming transition. The derived properties chain in
 * order: the resolved out frame gives the inclusive trimmed frame count, which with fps and speed
 * gives the timeline duration, which with the position gives the end time. toEntity and fromEntity
 * convert to and from the database row, storing edit parameters as JSON and the transition as its
 * enum ordinal.
 */
package com.lanlavel.timeline.model

import com.lanlavel.edit.EditParameters
import com.lanlavel.timeline.db.TimelineClipEntity
import com.lanlavel.timeline.db.TransitionType
import java.util.UUID

/**
 * Each instance is immutable, so edits produce copies; a new id is generated only when none is
 * passed.
 */
data class VideoClip(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,

    // Source media
    val sourceUri: String,
    val sourceFileName: String,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val sourceFps: Double,
    val sourceFrameCount: Int,
    val sourceDurationUs: Long,
    val sourceHasAudio: Boolean,
    val sourceBayerPattern: Int = 0,
    val sourceBlackLevel: Int = 64,
    val sourceWhiteLevel: Int = 1023,
    val sourceWbR: Float = 1.0f,
    val sourceWbG: Float = 1.0f,
    val sourceWbB: Float = 1.0f,

    // Timeline placement
    val timelinePositionUs: Long = 0L,
    val trackIndex: Int = 0,

    // Trim (source-frame indices; a negative out frame means the last frame)
    val sourceInFrame: Int = 0,
    val sourceOutFrame: Int = -1,

    // Speed
    val speed: Float = 1.0f,

    // Edit parameters
    val editParameters: EditParameters = EditParameters.DEFAULT,

    // Transition into this clip
    val transitionInType: TransitionType = TransitionType.NONE,
    val transitionInDurationUs: Long = 0L,

    // Opacity
    val opacity: Float = 1.0f,

    // Whether this clip is enabled
    val enabled: Boolean = true,

    // Sort order
    val sortOrder: Int = 0
) {
    /**
     * A negative out frame resolves to the last source frame, so 100 frames with an out frame of
     * -1 gives 99.
     */
    val effectiveOutFrame: Int
        get() = if (sourceOutFrame < 0) sourceFrameCount - 1 else sourceOutFrame

    /**
     * Both ends are inclusive, so frames 10 to 99 give 90 frames.
     */
    val trimmedFrameCount: Int
        get() = effectiveOutFrame - sourceInFrame + 1

    /** Duration on the timeline in microseconds, accounting for speed */
    val timelineDurationUs: Long
        get() = (trimmedFrameCount / sourceFps / speed * 1_000_000L).toLong()

    /**
     * A clip at 2,000,000 µs lasting 1,000,000 µs ends at 3,000,000 µs.
     */
    val timelineEndUs: Long
        get() = timelinePositionUs + timelineDurationUs

    /**
     * The transition is saved as its enum ordinal, so reordering TransitionType entries changes
     * what stored rows mean; a negative out frame is saved unchanged and resolved again on load.
     */
    fun toEntity(): TimelineClipEntity = TimelineClipEntity(
        id = id,
        projectId = projectId,
        sourceUri = sourceUri,
        sourceFileName = sourceFileName,
        sourceWidth = sourceWidth,
        sourceHeight = sourceHeight,
        sourceFps = sourceFps,
        sourceFrameCount = sourceFrameCount,
        sourceDurationUs = sourceDurationUs,
        sourceHasAudio = sourceHasAudio,
        sourceBayerPattern = sourceBayerPattern,
        sourceBlackLevel = sourceBlackLevel,
        sourceWhiteLevel = sourceWhiteLevel,
        sourceWbR = sourceWbR,
        sourceWbG = sourceWbG,
        sourceWbB = sourceWbB,
        timelinePositionUs = timelinePositionUs,
        trackIndex = trackIndex,
        sourceInFrame = sourceInFrame,
        sourceOutFrame = sourceOutFrame,
        speed = speed,
        editParametersJson = editParameters.toJson(),
        transitionInType = transitionInType.ordinal,
        transitionInDurationUs = transitionInDurationUs,
        opacity = opacity,
        enabled = enabled,
        sortOrder = sortOrder
    )

    /**
     * Builds clips from stored rows, the inverse of toEntity.
     */
    companion object {
        // A stored ordinal outside the current TransitionType entries loads as NONE instead of
        // throwing.
        fun fromEntity(entity: TimelineClipEntity): VideoClip = VideoClip(
            id = entity.id,
            projectId = entity.projectId,
            sourceUri = entity.sourceUri,
            sourceFileName = entity.sourceFileName,
            sourceWidth = entity.sourceWidth,
            sourceHeight = entity.sourceHeight,
            sourceFps = entity.sourceFps,
            sourceFrameCount = entity.sourceFrameCount,
            sourceDurationUs = entity.sourceDurationUs,
            sourceHasAudio = entity.sourceHasAudio,
            sourceBayerPattern = entity.sourceBayerPattern,
            sourceBlackLevel = entity.sourceBlackLevel,
            sourceWhiteLevel = entity.sourceWhiteLevel,
            sourceWbR = entity.sourceWbR,
            sourceWbG = entity.sourceWbG,
            sourceWbB = entity.sourceWbB,
            timelinePositionUs = entity.timelinePositionUs,
            trackIndex = entity.trackIndex,
            sourceInFrame = entity.sourceInFrame,
            sourceOutFrame = entity.sourceOutFrame,
            speed = entity.speed,
            editParameters = try {
                // Parses the JSON saved by toEntity.
                EditParameters.fromJson(entity.editParametersJson)
            } catch (e: Exception) {
                // Any parse failure loads the clip with default edits rather than failing the
                // whole load.
                EditParameters.DEFAULT
            },
            transitionInType = TransitionType.entries.getOrElse(entity.transitionInType) { TransitionType.NONE },
            transitionInDurationUs = entity.transitionInDurationUs,
            opacity = entity.opacity,
            enabled = entity.enabled,
            sortOrder = entity.sortOrder
        )
    }
}
