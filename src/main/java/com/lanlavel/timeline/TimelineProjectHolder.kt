package com.lanlavel.timeline

import com.lanlavel.timeline.model.TimelineProject

/**
 * Simple in-process holder for the current timeline project.
 */
object TimelineProjectHolder {
    /**
     * Writes made through set and clear are visible to reads on other threads.
     */
    @Volatile
    var project: TimelineProject? = null
        private set

    fun set(project: TimelineProject) {
        this.project = project
    }

    fun clear() {
        project = null
    }
}
