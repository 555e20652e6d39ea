package com.lanlavel.timeline

import android.content.Context
import com.lanlavel.timeline.db.TimelineDatabase
import com.lanlavel.timeline.db.TimelineProjectEntity
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.ProjectColorProfile
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.timeline.model.VideoClip
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Repository providing a clean API for persisting and loading [TimelineProject]
 * data. Wraps Room operations and handles model↔entity conversion.
 *
 * All suspending operations run on the IO dispatcher.
 */
class TimelineRepository(context: Context) {

    private val dao = TimelineDatabase.getInstance(context).timelineDao()

    // ── Create ──────────────────────────────────────────────────────

    /**
     * Create a new, empty project with a unique ID and default settings.
     */
    suspend fun createProject(
        name: String,
        outputWidth: Int = 1920,
        outputHeight: Int = 1080,
        outputFps: Double = 30.0,
        colorProfile: ProjectColorProfile = ProjectColorProfile.SRGB_SDR,
        galleryTreeUri: String? = null
    ): TimelineProject = withContext(Dispatchers.IO) {
        // One timestamp feeds both fields so a new project starts with createdAt equal to
        // lastModifiedAt.
        val now = System.currentTimeMillis()
        val project = TimelineProject(
            id = UUID.randomUUID().toString(),
            name = name,
            createdAt = now,
            lastModifiedAt = now,
            outputWidth = outputWidth,
            outputHeight = outputHeight,
            outputFps = outputFps,
            galleryTreeUri = galleryTreeUri,
            colorProfile = colorProfile
        )
        // Only the project row is written here; clip rows are written through saveProject.
        dao.insertProject(project.toProjectEntity())
        project
    }

    // ── Read ────────────────────────────────────────────────────────

    /**
     * Load the complete [TimelineProject] (settings + clips + audio clips),
     * or null if not found.
     */
    suspend fun loadProject(projectId: String): TimelineProject? =
        withContext(Dispatchers.IO) {
            val full = dao.loadFullProject(projectId) ?: return@withContext null
            // colorProfile is stored as an index into ProjectColorProfile.entries, so reordering
            // or inserting enum entries changes what saved rows mean. An index outside the list,
            // such as a negative one, falls back to SRGB_SDR instead of throwing.
            TimelineProject(
                id = full.project.id,
                name = full.project.name,
                createdAt = full.project.createdAt,
                lastModifiedAt = full.project.lastModifiedAt,
                outputWidth = full.project.outputWidth,
                outputHeight = full.project.outputHeight,
                outputFps = full.project.outputFps,
                thumbnailPath = full.project.thumbnailPath,
                galleryTreeUri = full.project.galleryTreeUri,
                colorProfile = ProjectColorProfile.entries.getOrElse(full.project.colorProfile) { ProjectColorProfile.SRGB_SDR },
                videoClips = full.clips.map { VideoClip.fromEntity(it) },
                audioClips = full.audioClips.map { AudioClip.fromEntity(it) }
            )
        }

    // ── Write ───────────────────────────────────────────────────────

    /**
     * Save a project and all its clips: the project entity together with
     * the full lists of video and audio clip entities.
     */
    suspend fun saveProject(project: TimelineProject): Unit = withContext(Dispatchers.IO) {
        // The project's own lastModifiedAt is stored as given; this method does not stamp a new
        // time.
        val entity = project.toProjectEntity()
        val clips = project.videoClips.map { it.toEntity() }
        val audio = project.audioClips.map { it.toEntity() }
        // The clip lists are passed whole rather than as changes, so callers must pass the
        // complete project.
        dao.saveFullProject(entity, clips, audio)
    }

    /** Delete a project by its ID. */
    suspend fun deleteProject(projectId: String): Unit = withContext(Dispatchers.IO) {
        dao.deleteProject(projectId)
    }

    // ── Observe ─────────────────────────────────────────────────────

    /** Reactive list of all projects. */
    fun observeAllProjects(): Flow<List<TimelineProjectEntity>> =
        dao.observeAllProjects()

    /** Snapshot list of all projects. */
    suspend fun getAllProjects(): List<TimelineProjectEntity> =
        withContext(Dispatchers.IO) { dao.getAllProjects() }

    /**
     * Get the first clip URI for a project, or null if there is none.
     */
    suspend fun getFirstClipUri(projectId: String): String? =
        withContext(Dispatchers.IO) { dao.getFirstClipUri(projectId) }

    /**
     * Update project-level metadata fields without touching clips.
     */
    suspend fun updateProjectMetadata(
        projectId: String,
        name: String? = null,
        thumbnailPath: String? = null
    ) {
        withContext(Dispatchers.IO) {
            // An unknown ID makes this a silent no-op; no row is created.
            val existing = dao.getProject(projectId) ?: return@withContext
            // A null argument keeps the stored value, so this method cannot clear a thumbnail back
            // to null. lastModifiedAt is refreshed on every call, even when both arguments are
            // null.
            val updated = existing.copy(
                name = name ?: existing.name,
                lastModifiedAt = System.currentTimeMillis(),
                thumbnailPath = thumbnailPath ?: existing.thumbnailPath
            )
            dao.updateProject(updated)
        }
    }
}
