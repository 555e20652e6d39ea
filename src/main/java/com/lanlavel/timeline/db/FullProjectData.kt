/*
 * Groups one project with its video clips and audio clips as one value.
 */
package com.lanlavel.timeline.db

data class FullProjectData(
    val project: TimelineProjectEntity,
    val clips: List<TimelineClipEntity>,
    val audioClips: List<TimelineAudioClipEntity>
)
