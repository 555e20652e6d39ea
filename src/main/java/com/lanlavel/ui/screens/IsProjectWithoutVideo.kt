package com.lanlavel.ui.screens

import com.lanlavel.timeline.model.TimelineProject

/**
 * Returns true if the project is non-null and has no video clips.
 */
internal suspend fun isProjectWithoutVideo(project: TimelineProject?): Boolean {
    // Null gives false. A project with only audio clips still counts as without video.
    return project != null && project.videoClips.isEmpty()
}
