/*
 * Adds an .mcraw file to the timeline project on the calling thread. It opens the URI through the
 * content resolver and reads metadata and embedded audio with NativeDecoder. It builds a VideoClip
 * that starts right after the last existing clip. When usable audio is present, it also builds a
 * linked AudioClip, caches the audio through AudioImporter, and registers the result with the view
 * model's source map, mixer and waveform flow. The new clip id is written into newClipId before
 * the project state is replaced, and the decoder and descriptor are closed whether or not building
 * succeeds.
 */
package com.lanlavel.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.lanlavel.audio.AudioImporter
import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.getMetadata
import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.timeline.model.VideoClip
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Worker that opens an .mcraw URI, extracts metadata, creates a [VideoClip] and
 * optionally creates an embedded original audio clip plus its AudioSource.
 */
internal class AddClipTask(
    private val viewModel: TimelineViewModel,
    private val uri: Uri,
    private val project: TimelineProject,
    private val fileName: String,
    private val newClipId: Ref.ObjectRef<String?>
) {
    /**
     * Any exception is logged and swallowed, so a failure before the id is stored leaves newClipId
     * unchanged and the project untouched.
     */
    fun run() {
        try {
            val app = viewModel.getApplication<Application>()
            try {
                // A failure to persist the read grant is ignored, and the file is still read with
                // whatever access the URI currently gives.
                app.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {}
            // A null descriptor ends the task silently with nothing added.
            val pfd = app.contentResolver.openFileDescriptor(uri, "r") ?: return
            val decoder = NativeDecoder()
            // If the decoder cannot open the descriptor, the descriptor is closed here, because
            // the finally block below is not yet in effect.
            if (!decoder.openFd(pfd.fd)) {
                pfd.close()
                return
            }

            try {
                val metadata = decoder.getMetadata()
                val audioData = decoder.loadAudio()
                // This one flag decides both sourceHasAudio on the video clip and whether an audio
                // clip is built below.
                val hasAudio = audioData != null && audioData.valid && audioData.samples.isNotEmpty()

                // If this is the first clip, set timeline dimensions from metadata
                val currentProject = if (project.videoClips.isEmpty() && metadata != null) {
                    // copy keeps the same project id, so the clips below can use project.id either
                    // way; if metadata is null, the project's output settings are left as they
                    // are.
                    project.copy(
                        outputWidth = metadata.width,
                        outputHeight = metadata.height,
                        outputFps = metadata.fps
                    )
                } else {
                    project
                }

                // Place this clip at the end of existing clips on the timeline
                val lastEndUs = currentProject.videoClips.maxOfOrNull { it.timelineEndUs } ?: 0L

                // Without metadata the clip falls back to 1920x1080 at 30 fps, zero frames, zero
                // duration, black level 64 and white level 1023. Duration converts from
                // milliseconds to microseconds, so 2500 ms gives 2,500,000 us. An unknown sensor
                // arrangement maps to pattern 0, the same as rggb. The clip starts at lastEndUs,
                // and its trackIndex equals the count of existing video clips, so the first clip
                // sits on track 0.
                val clip = VideoClip(
                    projectId = project.id,
                    sourceUri = uri.toString(),
                    sourceFileName = fileName,
                    sourceWidth = metadata?.width ?: 1920,
                    sourceHeight = metadata?.height ?: 1080,
                    sourceFps = metadata?.fps ?: 30.0,
                    sourceFrameCount = metadata?.frameCount ?: 0,
                    sourceDurationUs = metadata?.durationMs?.let { it * 1000L } ?: 0L,
                    sourceHasAudio = hasAudio,
                    sourceBayerPattern = when (metadata?.sensorArrangement) {
                        "rggb" -> 0; "bggr" -> 1; "grbg" -> 2; "gbrg" -> 3; else -> 0
                    },
                    sourceBlackLevel = metadata?.blackLevel?.firstOrNull() ?: 64,
                    sourceWhiteLevel = metadata?.whiteLevel ?: 1023,
                    sourceWbR = if (metadata != null && metadata.asShotNeutral.size >= 3) {
                        // Red gain is the green neutral divided by the red neutral, clamped to
                        // 0.1..10; for example, neutral [0.5, 1.0, 0.8] gives 2.0. A non-positive
                        // green value yields 1.0, and a zero red value gives infinity, which the
                        // clamp turns into 10.
                        val n = metadata.asShotNeutral
                        if (n[1] > 0f) (n[1] / n[0]).coerceIn(0.1f, 10f) else 1.0f
                    } else 1.0f,
                    sourceWbG = 1.0f,
                    sourceWbB = if (metadata != null && metadata.asShotNeutral.size >= 3) {
                        // Blue gain uses the same rule with the blue neutral, so the example above
                        // gives 1.0 / 0.8 = 1.25.
                        val n = metadata.asShotNeutral
                        if (n[1] > 0f) (n[1] / n[2]).coerceIn(0.1f, 10f) else 1.0f
                    } else 1.0f,
                    timelinePositionUs = lastEndUs,
                    trackIndex = currentProject.videoClips.size
                )

                // Stays empty when there is no usable audio, so the project update below appends
                // nothing to audioClips.
                val newAudioClips = mutableListOf<AudioClip>()
                if (hasAudio && audioData != null) {
                    // Original .mcraw embedded audio - import as a separate audio clip
                    val audioClip = AudioClip(
                        projectId = project.id,
                        audioType = AudioTrackType.MCRAW_ORIGINAL,
                        linkedClipId = clip.id,
                        sourceUri = uri.toString(),
                        sourceFileName = fileName,
                        sourceSampleRate = audioData.sampleRate,
                        sourceChannels = audioData.channels,
                        sourceDurationUs = audioData.durationUs,
                        timelinePositionUs = lastEndUs,
                        trackIndex = 0
                    )
                    // The audio clip is added to the project even if the cache import below
                    // returns null; in that case it has no registered source or waveform.
                    newAudioClips.add(audioClip)

                    // Import to audio cache and register
                    val audioCacheDir = File(app.cacheDir, "audio_cache")
                    audioCacheDir.mkdirs()

                    // The cache entry is keyed by the audio clip's id, the same key used for
                    // audioSources, the mixer and the waveform map.
                    val importedSource = AudioImporter.importFromMcraw(
                        audioData = audioData,
                        displayName = fileName,
                        cacheDir = audioCacheDir,
                        clipId = audioClip.id
                    )
                    if (importedSource != null) {
                        viewModel.audioSources[audioClip.id] = importedSource
                        viewModel.audioMixer.registerSource(audioClip.id, importedSource)

                        // Generate waveform
                        val wf = WaveformGenerator.generate(importedSource)
                        // update merges this waveform into the current map atomically, so entries
                        // added by other tasks are not overwritten.
                        viewModel._waveforms.update { it + (audioClip.id to wf) }
                    }
                }

                // Store the clip ID for the caller
                newClipId.element = clip.id

                // Update project state
                viewModel._project.value = currentProject.copy(
                    videoClips = currentProject.videoClips + clip,
                    audioClips = currentProject.audioClips + newAudioClips
                )
            } finally {
                // Both are closed on success and on any exception inside the block, after metadata
                // and audio have been fully read.
                decoder.close()
                pfd.close()
            }
        } catch (e: Exception) {
            Log.e("TimelineVM", "Failed to add clip", e)
        }
    }
}
