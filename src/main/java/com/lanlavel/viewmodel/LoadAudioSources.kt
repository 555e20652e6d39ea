/*
 * Loads the audio source of each of the project's audio clips in turn, in list order.
 */
package com.lanlavel.viewmodel

import com.lanlavel.timeline.model.TimelineProject

suspend fun TimelineViewModel.loadAudioSources(project: TimelineProject) {
    for (audioClip in project.audioClips) {
        loadAudioSourceForClipSync(audioClip)
    }
}
