package com.lanlavel.viewmodel

import android.app.Application
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavel.PreferencesManager
import com.lanlavel.audio.AudioImporter
import com.lanlavel.audio.AudioMixer
import com.lanlavel.audio.AudioSource
import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.cache.EditorPreviewCache
import com.lanlavel.data.GalleryVideo
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.edit.EditParameters
import com.lanlavel.timeline.FrameResolver
import com.lanlavel.timeline.TimelineRepository
import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.timeline.model.UndoRedoManager
import com.lanlavel.timeline.model.VideoClip
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * State of the timeline editor: the project being edited, its audio sources and waveforms, the
 * selection, track controls and playhead. Every edit goes through the undo history and is saved.
 */
class TimelineViewModel(application: Application) : AndroidViewModel(application) {

    data class UiState(
        val isLoadingProject: Boolean = true,
        val videos: List<GalleryVideo> = emptyList(),
        val isLoadingMedia: Boolean = false,
        val mediaFolderName: String? = null,
        val selectedClipId: String? = null,
        val selectedAudioClipId: String? = null,
        val trimmingClipId: String? = null,
        val zoomLevel: Float = 1f,
        val scrollOffsetPx: Float = 0f,
        val canUndo: Boolean = false,
        val canRedo: Boolean = false,
        val isGrading: Boolean = false,
        val gradingClipStartFrame: Int = 0,
        val gradingClipEndFrame: Int = 0,
        val videoMuted: Boolean = false,
        val videoSolo: Boolean = false,
        val videoLocked: Boolean = false,
        val soloAudioTracks: Set<Int> = emptySet(),
        val mutedAudioTracks: Set<Int> = emptySet(),
        val lockedAudioTracks: Set<Int> = emptySet()
    )

    data class PlaybackState(
        val isPlaying: Boolean = false,
        val isLooping: Boolean = false,
        val currentFrame: Int = 0,
        val activeClipIndex: Int = -1,
        val isInTransition: Boolean = false,
        val transitionProgress: Float = 0f,
        val transitionType: TransitionType = TransitionType.NONE
    )

    private val repository = TimelineRepository(application)
    private val undoRedo = UndoRedoManager()
    // Trims arrive as many small drags; one history entry covers a whole trim session.
    private var trimSnapshotTaken = false
    private var opened = false
    private var playbackJob: Job? = null
    private val addMutex = Mutex()
    private val audioLoadMutex = Mutex()

    val audioSources: MutableMap<String, AudioSource> = mutableMapOf()
    val audioMixer = AudioMixer()
    val frameResolver = FrameResolver()
    /** Preview frames of the clip under the playhead, or of the clip being graded. */
    val previewCache = EditorPreviewCache(application)
    private var previewClipUri: String? = null
    private var previewJob: Job? = null
    private var previewDecoder: Pair<NativeDecoder, ParcelFileDescriptor>? = null

    val _waveforms = MutableStateFlow<Map<String, WaveformGenerator.WaveformData>>(emptyMap())
    val waveforms: StateFlow<Map<String, WaveformGenerator.WaveformData>> = _waveforms
    val _project = MutableStateFlow<TimelineProject?>(null)
    val project: StateFlow<TimelineProject?> = _project
    val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState
    val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState

    private val audioCacheDir: File get() = File(getApplication<Application>().cacheDir, "audio_cache")

    /**
     * Opens the saved project, or without one a new project named after the video it is opened
     * with. Later calls (a recomposition, a rotation) do nothing.
     */
    fun open(projectId: String?, videoFileName: String?) {
        if (opened) return
        opened = true
        viewModelScope.launch {
            val loaded = projectId?.let { loadProject(it) }
            if (loaded == null) {
                val name = videoFileName?.substringBeforeLast('.') ?: "Untitled project"
                _project.value = repository.createProject(name)
            }
            _uiState.update { it.copy(isLoadingProject = false) }
            val proj = _project.value ?: return@launch
            val folder = proj.galleryTreeUri?.let { Uri.parse(it) }
                ?: PreferencesManager.getDefaultMcrawRepositoryUri()
                ?: PreferencesManager.getGalleryFolder().first
            if (folder != null) loadMediaFolder(folder)
        }
    }

    /** Loads a saved project with its clips in their saved order, and their audio. */
    private suspend fun loadProject(projectId: String): TimelineProject? {
        val loaded = repository.loadProject(projectId) ?: return null
        val proj = loaded.copy(videoClips = loaded.videoClips.sortedWith(LoadProjectSortOrderComparator()))
        _project.value = proj
        undoRedo.clear()
        updateHistoryFlags()
        withContext(Dispatchers.IO) { loadAudioSources(proj) }
        resolveAndUpdateClipState()
        return proj
    }

    /**
     * Finds the audio of a saved clip: the decoded cache first, else decoded again from its source
     * (the .mcraw's own audio or the imported file); then registers it and draws its waveform.
     */
    suspend fun loadAudioSourceForClipSync(audioClip: AudioClip): Unit = audioLoadMutex.withLock {
        if (audioSources.containsKey(audioClip.id)) return
        val app = getApplication<Application>()
        audioCacheDir.mkdirs()
        val uri = audioClip.sourceUri?.let { Uri.parse(it) }
        val source = AudioImporter.loadFromCache(audioClip.id, audioClip.sourceFileName, audioCacheDir)
            ?: when {
                uri == null -> null
                audioClip.audioType == AudioTrackType.IMPORTED ->
                    AudioImporter.importFromUri(app, uri, audioClip.sourceFileName, audioCacheDir, audioClip.id)
                else -> runCatching {
                    app.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                        val decoder = NativeDecoder()
                        val audio = try {
                            if (decoder.openFd(pfd.fd)) decoder.loadAudio() else null
                        } finally {
                            decoder.close()
                        }
                        audio?.let { AudioImporter.importFromMcraw(it, audioClip.sourceFileName, audioCacheDir, audioClip.id) }
                    }
                }.getOrNull()
            }
            ?: return
        audioSources[audioClip.id] = source
        audioMixer.registerSource(audioClip.id, source)
        val waveform = WaveformGenerator.generate(source)
        _waveforms.update { it + (audioClip.id to waveform) }
    }

    // ── Media panel ─────────────────────────────────────────────────

    /** Lists a folder's clips in the media panel; a folder picked here is kept with the project. */
    fun loadMediaFolder(folderUri: Uri, remember: Boolean = false) {
        val app = getApplication<Application>()
        val name = runCatching { DocumentFile.fromTreeUri(app, folderUri)?.name }.getOrNull()
            ?: folderUri.lastPathSegment
        _uiState.update { it.copy(isLoadingMedia = true, mediaFolderName = name) }
        if (remember) {
            _project.value?.let { _project.value = it.copy(galleryTreeUri = folderUri.toString()) }
            save()
        }
        viewModelScope.launch(Dispatchers.IO) { loadMediaItemsFromFolder(folderUri, app) }
    }

    // ── Edits ───────────────────────────────────────────────────────

    private fun pushSnapshot(description: String) {
        val proj = _project.value ?: return
        undoRedo.pushSnapshot(description, proj.videoClips, proj.audioClips)
        updateHistoryFlags()
    }

    private fun updateHistoryFlags() {
        _uiState.update { it.copy(canUndo = undoRedo.canUndo, canRedo = undoRedo.canRedo) }
    }

    /**
     * Adds a clip at the end of the video track, with its own audio on an audio track. Adds run
     * one at a time in the order asked, each on the project as it stands when it runs.
     */
    suspend fun addClip(uri: Uri, fileName: String): String? = addMutex.withLock {
        val proj = _project.value ?: return null
        val newClipId = Ref.ObjectRef<String?>()
        withContext(Dispatchers.IO) { AddClipTask(this@TimelineViewModel, uri, proj, fileName, newClipId).run() }
        val id = newClipId.element ?: return null
        val updated = _project.value ?: return null
        undoRedo.pushSnapshot("Add clip", proj.videoClips, proj.audioClips)
        updateHistoryFlags()
        // The new clip goes after every clip already placed.
        _project.value = recalculateTimeline(updated.copy(videoClips = updated.videoClips.map {
            if (it.id == id) it.copy(sortOrder = updated.videoClips.size) else it
        }))
        save()
        resolveAndUpdateClipState()
        return id
    }

    fun addClipAsync(uri: Uri, fileName: String) {
        viewModelScope.launch { addClip(uri, fileName) }
    }

    /** Imports an audio file onto a new audio track. */
    fun importAudio(uri: Uri, fileName: String) {
        val proj = _project.value ?: return
        viewModelScope.launch {
            pushSnapshot("Import audio")
            withContext(Dispatchers.IO) { ImportAudioTask(this@TimelineViewModel, uri, fileName, proj).run() }
            save()
        }
    }

    /**
     * Lays the video clips end to end in their sort order. A clip with a transition starts that
     * long before the previous clip ends (never before that clip starts), so the two overlap for
     * the transition. Audio linked to a clip moves and trims with it.
     */
    fun recalculateTimeline(proj: TimelineProject): TimelineProject {
        val sorted = proj.videoClips.sortedWith(RecalculateTimelineSortOrderComparator())
        val placed = mutableListOf<VideoClip>()
        for ((index, clip) in sorted.withIndex()) {
            val prev = placed.lastOrNull()
            val overlap = if (clip.transitionInType != TransitionType.NONE) clip.transitionInDurationUs else 0L
            val start = if (prev == null) 0L else (prev.timelineEndUs - overlap).coerceAtLeast(prev.timelinePositionUs)
            placed.add(clip.copy(timelinePositionUs = start, sortOrder = index))
        }
        val byId = placed.associateBy { it.id }
        val audio = proj.audioClips.map { audioClip ->
            val clip = audioClip.linkedClipId?.let { byId[it] } ?: return@map audioClip
            audioClip.copy(
                timelinePositionUs = clip.timelinePositionUs,
                sourceInUs = (clip.sourceInFrame * 1_000_000L / clip.sourceFps).toLong(),
                sourceOutUs = if (clip.sourceOutFrame < 0) -1L
                else ((clip.effectiveOutFrame + 1) * 1_000_000L / clip.sourceFps).toLong()
            )
        }
        return proj.copy(videoClips = placed, audioClips = audio)
    }

    /** Moves the clip at [from] to [to], both positions in timeline order. */
    fun reorderClip(from: Int, to: Int) {
        val proj = _project.value ?: return
        val sorted = proj.videoClips.sortedWith(ReorderClipSortOrderComparator()).toMutableList()
        if (from !in sorted.indices || to !in sorted.indices || from == to) return
        pushSnapshot("Reorder clip")
        sorted.add(to, sorted.removeAt(from))
        commit(recalculateTimeline(proj.copy(videoClips = sorted.mapIndexed { i, c -> c.copy(sortOrder = i) })))
    }

    /** Trim mode for one clip (null ends it); the edge drags of one session undo together. */
    fun setTrimmingClip(clipId: String?) {
        trimSnapshotTaken = false
        _uiState.update { it.copy(trimmingClipId = clipId, selectedClipId = clipId ?: it.selectedClipId) }
    }

    /**
     * Moves a clip's in point (isStart) or out point by whole source frames, keeping at least one
     * frame and staying inside the source; the clips after it follow.
     */
    fun trimClipEdge(clipId: String, isStart: Boolean, deltaFrames: Int) {
        val proj = _project.value ?: return
        val clip = proj.videoClips.firstOrNull { it.id == clipId } ?: return
        val trimmed = if (isStart) {
            clip.copy(sourceInFrame = (clip.sourceInFrame + deltaFrames).coerceIn(0, clip.effectiveOutFrame))
        } else {
            clip.copy(sourceOutFrame = (clip.effectiveOutFrame + deltaFrames)
                .coerceIn(clip.sourceInFrame, clip.sourceFrameCount - 1))
        }
        if (trimmed == clip) return
        if (!trimSnapshotTaken) {
            pushSnapshot("Trim clip")
            trimSnapshotTaken = true
        }
        val clips = proj.videoClips.sortedWith(TrimClipEdgeSortOrderComparator())
            .map { if (it.id == clipId) trimmed else it }
        commit(recalculateTimeline(proj.copy(videoClips = clips)))
    }

    /** Sets the transition into a clip and its length; the clip then overlaps the one before. */
    fun setTransition(clipId: String, type: TransitionType, durationUs: Long) {
        val proj = _project.value ?: return
        pushSnapshot("Transition")
        val clips = proj.videoClips.map {
            if (it.id == clipId) it.copy(transitionInType = type, transitionInDurationUs = if (type == TransitionType.NONE) 0L else durationUs) else it
        }
        commit(recalculateTimeline(proj.copy(videoClips = clips)))
    }

    fun moveAudioClip(clipId: String, newStartUs: Long) {
        updateAudioClip(clipId, "Move audio") { it.copy(timelinePositionUs = newStartUs.coerceAtLeast(0L)) }
    }

    /** Sets an audio clip's in and out points in its source (a negative out means its end). */
    fun trimAudioClip(clipId: String, inUs: Long, outUs: Long) {
        updateAudioClip(clipId, "Trim audio") { it.copy(sourceInUs = inUs, sourceOutUs = outUs) }
    }

    private fun updateAudioClip(clipId: String, description: String, change: (AudioClip) -> AudioClip) {
        val proj = _project.value ?: return
        val clip = proj.audioClips.firstOrNull { it.id == clipId } ?: return
        if (change(clip) == clip) return
        pushSnapshot(description)
        commit(proj.copy(audioClips = proj.audioClips.map { if (it.id == clipId) change(it) else it }))
    }

    /** Opens a clip for grading: playback then loops over its frames on the timeline. */
    fun openGrading(clipId: String) {
        val proj = _project.value ?: return
        val clip = proj.videoClips.firstOrNull { it.id == clipId } ?: return
        val fps = proj.outputFps
        _uiState.update {
            it.copy(
                isGrading = true, selectedClipId = clipId, trimmingClipId = null,
                gradingClipStartFrame = (clip.timelinePositionUs * fps / 1_000_000.0).toInt(),
                gradingClipEndFrame = (clip.timelineEndUs * fps / 1_000_000.0).toInt()
            )
        }
        resolveClipPreview(clip)
    }

    /**
     * Points the preview cache at [clip]'s source, unless it holds it already: the previous
     * clip's cache worker stops and its decoder closes, then this clip's frames are cached in the
     * background.
     */
    @Synchronized
    fun switchPreviewCache(clip: VideoClip) {
        if (clip.sourceUri == previewClipUri) return
        previewClipUri = clip.sourceUri
        val previous = previewJob
        previewCache.stopGeneration()
        previewJob = viewModelScope.launch(Dispatchers.IO) {
            previous?.let { CacheWorkerJoinTask(it).run() }
            closePreviewDecoder()
            val pfd = runCatching {
                getApplication<Application>().contentResolver.openFileDescriptor(Uri.parse(clip.sourceUri), "r")
            }.getOrNull() ?: return@launch
            // The cache decoder, which the cache worker decodes through
            val decoder = NativeDecoder()
            if (!decoder.cacheOpenFd(pfd.fd)) {
                decoder.close()
                pfd.close()
                return@launch
            }
            previewDecoder = decoder to pfd
            previewCache.initialize(clip.sourceUri, clip.sourceFrameCount.toLong(), clip.sourceFrameCount, clip.sourceWidth, clip.sourceHeight)
            previewCache.startGeneration(decoder, this)
        }
    }

    private fun closePreviewDecoder() {
        previewDecoder?.let { (decoder, pfd) -> decoder.cacheClose(); decoder.close(); pfd.close() }
        previewDecoder = null
    }

    fun closeGrading() {
        _uiState.update { it.copy(isGrading = false) }
    }

    fun updateClipEditParams(clipId: String, params: EditParameters) {
        val proj = _project.value ?: return
        pushSnapshot("Grade clip")
        commit(proj.copy(videoClips = proj.videoClips.map { if (it.id == clipId) it.copy(editParameters = params) else it }))
    }

    fun undo() {
        val proj = _project.value ?: return
        val (video, audio) = undoRedo.undo(proj.videoClips, proj.audioClips) ?: return
        restore(proj, video, audio)
    }

    fun redo() {
        val proj = _project.value ?: return
        val (video, audio) = undoRedo.redo(proj.videoClips, proj.audioClips) ?: return
        restore(proj, video, audio)
    }

    private fun restore(proj: TimelineProject, video: List<VideoClip>, audio: List<AudioClip>) {
        trimSnapshotTaken = false
        updateHistoryFlags()
        commit(proj.copy(videoClips = video, audioClips = audio))
        viewModelScope.launch(Dispatchers.IO) { audio.forEach { loadAudioSourceForClipSync(it) } }
    }

    private fun commit(proj: TimelineProject) {
        _project.value = proj
        save()
        resolveAndUpdateClipState()
    }

    /** Saves the project as it stands; saves run one at a time and outlive the screen. */
    private fun save() {
        saveScope.launch {
            saveMutex.withLock {
                val proj = _project.value ?: return@withLock
                repository.saveProject(proj.copy(lastModifiedAt = System.currentTimeMillis()))
            }
        }
    }

    // ── Selection, tracks, view ─────────────────────────────────────

    fun selectClip(clipId: String?) {
        _uiState.update {
            it.copy(selectedClipId = clipId, selectedAudioClipId = null,
                trimmingClipId = if (clipId == it.trimmingClipId) clipId else null)
        }
    }

    fun selectAudioClip(clipId: String?) {
        _uiState.update { it.copy(selectedAudioClipId = clipId, selectedClipId = null, trimmingClipId = null) }
    }

    fun setVideoTrackControls(muted: Boolean, solo: Boolean, locked: Boolean) {
        _uiState.update { it.copy(videoMuted = muted, videoSolo = solo, videoLocked = locked) }
    }

    fun setAudioTrackControls(trackIndex: Int, muted: Boolean, solo: Boolean, locked: Boolean) {
        fun Set<Int>.with(on: Boolean) = if (on) this + trackIndex else this - trackIndex
        _uiState.update {
            it.copy(
                mutedAudioTracks = it.mutedAudioTracks.with(muted),
                soloAudioTracks = it.soloAudioTracks.with(solo),
                lockedAudioTracks = it.lockedAudioTracks.with(locked)
            )
        }
    }

    fun setZoom(zoomLevel: Float) {
        _uiState.update { it.copy(zoomLevel = zoomLevel.coerceIn(1f, 50f)) }
    }

    fun setScrollOffset(offsetPx: Float) {
        _uiState.update { it.copy(scrollOffsetPx = offsetPx.coerceAtLeast(0f)) }
    }

    fun seekToFrame(frame: Int) {
        val total = _project.value?.totalFrames ?: 0
        _playbackState.update { it.copy(currentFrame = frame.coerceIn(0, (total - 1).coerceAtLeast(0))) }
        resolveAndUpdateClipState()
    }

    /**
     * Plays from the playhead (from the start when it stands at the end) with the audio mix, or
     * stops playing.
     */
    fun togglePlayback() {
        val proj = _project.value ?: return
        if (_playbackState.value.isPlaying) return stopPlayback()
        if (proj.videoClips.isEmpty()) return
        val endFrame = (proj.videoClips.maxOf { it.timelineEndUs } * proj.outputFps / 1_000_000.0).toInt()
        _playbackState.update { it.copy(isPlaying = true, currentFrame = if (it.currentFrame >= endFrame) 0 else it.currentFrame) }
        if (audioMixer.initialize()) {
            audioMixer.prepareForPlayback(proj.outputFps)
            audioMixer.play()
        }
        playbackJob = viewModelScope.launch(Dispatchers.Default) { startPlaybackLoop(proj.outputFps, proj) }
    }

    fun toggleLoop() {
        _playbackState.update { it.copy(isLooping = !it.isLooping) }
    }

    fun stopPlayback() {
        _playbackState.update { it.copy(isPlaying = false) }
        playbackJob?.cancel()
        audioMixer.pause()
    }

    /** Resolves the frame under the playhead: which clip is active, and any transition. */
    fun resolveAndUpdateClipState() {
        val proj = _project.value ?: return
        val resolved = frameResolver.resolveFrame(_playbackState.value.currentFrame, proj.videoClips, proj.outputFps)
        _playbackState.update {
            it.copy(
                activeClipIndex = resolved?.clipIndex ?: -1,
                isInTransition = resolved?.isInTransition ?: false,
                transitionProgress = resolved?.transitionProgress ?: 0f,
                transitionType = resolved?.transitionType ?: TransitionType.NONE
            )
        }
        // While a clip is graded the preview stays on it
        if (resolved != null && !_uiState.value.isGrading) activeClipPreview(resolved.clip)
    }

    override fun onCleared() {
        // The decoder closes once its cache worker has ended
        previewCache.stopGeneration()
        previewJob?.invokeOnCompletion { closePreviewDecoder() } ?: closePreviewDecoder()
        audioMixer.release()
        audioSources.values.forEach { it.release() }
        audioSources.clear()
    }

    companion object {
        private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val saveMutex = Mutex()
    }

    // ── Export ──────────────────────────────────────────────────────

    /**
     * Hands the project to the export service: playback stops, every audio clip's source is
     * loaded, and the project and its audio go to TimelineProjectHolder and AudioTimelineHolder,
     * which the service's TimelineExporter reads. Null without an open project.
     */
    suspend fun prepareExport(): TimelineProject? {
        stopPlayback()
        val proj = _project.value ?: return null
        withContext(Dispatchers.IO) { proj.audioClips.forEach { loadAudioSourceForClipSync(it) } }
        val audio = proj.audioClips.filter { it.id in audioSources }
        com.lanlavel.audio.AudioTimelineHolder.set(audio, audio.associate { it.id to audioSources.getValue(it.id) })
        com.lanlavel.timeline.TimelineProjectHolder.set(proj)
        return proj
    }
}
