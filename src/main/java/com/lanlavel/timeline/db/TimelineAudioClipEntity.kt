/*
 * Describes one audio clip in a project: its source file and format, where it sits on the timeline
 * and which track, the part of the source it plays, and mix settings such as volume, fades, pan,
 * mute and enabled.
 */
package com.lanlavel.timeline.db

data class TimelineAudioClipEntity(
    val id: String,
    val projectId: String,
    val audioType: Int = 0,
    val linkedClipId: String? = null,
    val sourceUri: String? = null,
    val sourceFileName: String,
    val sourceSampleRate: Int = 48000,
    val sourceChannels: Int = 2,
    val sourceDurationUs: Long = 0,
    val timelinePositionUs: Long,
    val trackIndex: Int = 0,
    val sourceInUs: Long = 0,
    val sourceOutUs: Long = -1,
    val volume: Float = 1.0f,
    val fadeInUs: Long = 0,
    val fadeOutUs: Long = 0,
    val muted: Boolean = false,
    val pan: Float = 0f,
    val enabled: Boolean = true
)
