/*
 * Holds one clip placed on a project's timeline: the source media's size, frame rate, length,
 * audio and colour settings, plus its position, track, trim range, speed, incoming transition,
 * opacity and ordering.
 */
package com.lanlavel.timeline.db

/**
 * As a data class, it gives value equality and copy(), so an edit makes a changed copy.
 * editParametersJson defaults to an empty JSON object.
 */
data class TimelineClipEntity(
    val id: String,
    val projectId: String,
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
    val timelinePositionUs: Long,
    val trackIndex: Int = 0,
    val sourceInFrame: Int = 0,
    val sourceOutFrame: Int = -1,
    val speed: Float = 1.0f,
    val editParametersJson: String = "{}",
    val transitionInType: Int = 0,
    val transitionInDurationUs: Long = 0L,
    val opacity: Float = 1.0f,
    val enabled: Boolean = true,
    val sortOrder: Int = 0
)
