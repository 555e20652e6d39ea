/*
 * Drives playback frame by frame while the playback state says it is playing. Each pass polls the
 * wall clock, advances currentFrame once per frame interval, writes mixed audio for the frame just
 * left, and then resolves which clip and transition cover the new frame. In grading mode playback
 * is bounded to the grading clip's frame range; otherwise it runs from 0 to the end of the last
 * video clip. At the end it jumps back to the start when looping, or stops playback and returns.
 */
package com.lanlavel.viewmodel

import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.TimelineProject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun TimelineViewModel.startPlaybackLoop(fps: Double, proj: TimelineProject) {
        // The interval is truncated to whole milliseconds: 1000 / 30 = 33.33 gives 33, and 1000 /
        // 24 = 41.67 gives 41.
        val frameDurationMs = (1000.0 / fps).toLong()

        var lastFrameTime = System.currentTimeMillis()

        // isPlaying is read again on each pass, so stopping from elsewhere ends the loop within
        // about one poll.
        while (_playbackState.value.isPlaying) {
            val now = System.currentTimeMillis()
            val elapsed = now - lastFrameTime

            // Poll until the next frame is due
            if (elapsed < frameDurationMs) {
                delay(1)
                continue
            }
            // lastFrameTime is set to now rather than advanced by one interval, so time lost when
            // a poll oversleeps is never caught up.
            lastFrameTime = now

            val currentFrame = _playbackState.value.currentFrame
            val ui = _uiState.value

            val videoEndUs = proj.videoClips.maxOfOrNull { it.timelineEndUs } ?: 0L
            // With no video clips the end is 0; 10_000_000 µs at 30 fps gives frame 300.
            val videoEndFrame = (videoEndUs * fps / 1_000_000.0).toInt().coerceAtLeast(0)

            val endFrame = if (ui.isGrading) ui.gradingClipEndFrame else videoEndFrame
            val startFrame = if (ui.isGrading) ui.gradingClipStartFrame else 0

            // With no video clips outside grading, endFrame is 0, so playback stops at once, or
            // keeps resetting to frame 0 when looping.
            if (currentFrame >= endFrame) {
                if (_playbackState.value.isLooping) {
                    _playbackState.update { it.copy(currentFrame = startFrame) }

                    audioMixer.flushAndResume()
                } else {
                    stopPlayback()
                    return
                }
            } else {
                _playbackState.update { it.copy(currentFrame = currentFrame + 1) }

                // Uses the frame before the increment, placed as the frame resolver places it:
                // frame 30 at 30 fps gives 1_000_000 µs.
                val audioPositionUs = (currentFrame * 1_000_000.0 / fps).toLong()

                // Audio reads the live project and UI state, so edits and mute or solo changes
                // take effect during playback; video resolution still uses proj.
                val audioProj = _project.value
                val audioUi = _uiState.value
                val soloTracks = audioUi.soloAudioTracks
                // Solo wins over mute: if any track is soloed, only soloed tracks play, even muted
                // ones; otherwise every unmuted track plays. A null project yields no clips.
                val audioClips = audioProj?.audioClipsAtPosition(audioPositionUs)?.filter { clip ->
                    if (soloTracks.isNotEmpty()) {
                        clip.trackIndex in soloTracks
                    } else {
                        clip.trackIndex !in audioUi.mutedAudioTracks
                    }
                } ?: emptyList()
                audioMixer.writeMixedAudio(audioPositionUs, fps, audioClips)
            }

            // Resolution uses the frame just stored, which is startFrame after a loop jump. A null
            // result sets the clip index to -1 and resets the transition fields.
            val resolved = frameResolver.resolveFrame(_playbackState.value.currentFrame, proj.videoClips, fps)
            _playbackState.update { state ->
                state.copy(
                    activeClipIndex = resolved?.clipIndex ?: -1,
                    isInTransition = resolved?.isInTransition ?: false,
                    transitionProgress = resolved?.transitionProgress ?: 0f,
                    transitionType = resolved?.transitionType ?: TransitionType.NONE
                )
            }
            resolveAndUpdateClipState()
        }
    }
