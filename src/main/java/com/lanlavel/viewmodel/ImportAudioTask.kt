/*
 * Imports a user-chosen audio file into the project's audio clips on the calling thread. It copies
 * the file into the audio cache through AudioImporter. It then registers the resulting source in
 * the view model's source map, mixer and waveform flow under the clip id, and finally appends the
 * clip to the project state. Any exception is logged and swallowed.
 */
package com.lanlavel.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.lanlavel.audio.AudioImporter
import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.TimelineProject
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.update

/**
 * Worker that imports a user-selected audio file, creates an [AudioClip] and its
 * AudioSource, registers it with the mixer and waveform cache, and adds it to
 * the project.
 */
internal class ImportAudioTask(
    private val viewModel: TimelineViewModel,
    private val uri: Uri,
    private val fileName: String,
    private val project: TimelineProject
) {
    fun run() {
        try {
            val app = viewModel.getApplication<Application>()
            // A failure to persist the read grant is ignored, and the import proceeds with the
            // current access.
            try {
                app.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {}
            val audioCacheDir = File(app.cacheDir, "audio_cache")
            audioCacheDir.mkdirs()

            // The id is created before the import so that the cache entry and the clip share one
            // key.
            val audioClipId = UUID.randomUUID().toString()
            val audioSource = AudioImporter.importFromUri(
                context = app,
                uri = uri,
                displayName = fileName,
                cacheDir = audioCacheDir,
                clipId = audioClipId
            )

            // When the import fails, nothing is registered and the project is left unchanged.
            if (audioSource == null) {
                Log.e("TimelineVM", "Failed to import audio from $uri")
                return
            }

            // The clip goes on a new track one past the highest in use, so tracks 0 and 2 give 3;
            // with no audio clips the maximum is -1 and the new track is 0. The clip always starts
            // at timeline position 0.
            val maxIdx = project.audioClips.maxOfOrNull { it.trackIndex } ?: -1
            val audioClip = AudioClip(
                id = audioClipId,
                projectId = project.id,
                audioType = AudioTrackType.IMPORTED,
                sourceUri = uri.toString(),
                sourceFileName = fileName,
                sourceSampleRate = audioSource.sampleRate,
                sourceChannels = audioSource.channels,
                sourceDurationUs = audioSource.durationUs,
                timelinePositionUs = 0,
                trackIndex = maxIdx + 1
            )

            viewModel.audioSources[audioClip.id] = audioSource
            viewModel.audioMixer.registerSource(audioClip.id, audioSource)

            // Generate waveform
            val wf = WaveformGenerator.generate(audioSource)
            viewModel._waveforms.update { it + (audioClip.id to wf) }

            // Update project state
            viewModel._project.update { current ->
                val base = current ?: project
                // Appends to the latest project state, falling back to the project passed in when
                // the state is null, so clips added after this task was created are kept.
                base.copy(audioClips = base.audioClips + audioClip)
            }
        } catch (e: Exception) {
            Log.e("TimelineVM", "Failed to import audio", e)
        }
    }
}
