/*
 * Room data-access interface for timeline projects and their video and audio clips, each clip row
 * keyed to a project by projectId. Reads come back ordered: projects by most recently modified
 * first, video clips by sortOrder, and audio clips by trackIndex and then timelinePositionUs. The
 * Flow variants emit a fresh list whenever their table changes. loadFullProject and
 * saveFullProject combine the single-table calls inside one transaction, and saving replaces a
 * project's whole clip set rather than merging it.
 */
package com.lanlavel.timeline.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TimelineDao {

    @Transaction
    @Query("SELECT * FROM timeline_projects WHERE id = :projectId")
    suspend fun getProject(projectId: String): TimelineProjectEntity?

    @Query("SELECT * FROM timeline_projects ORDER BY lastModifiedAt DESC")
    suspend fun getAllProjects(): List<TimelineProjectEntity>

    /**
     * Room re-runs this query and emits a new list each time timeline_projects is written, so
     * collectors see inserts, updates and deletes without polling.
     */
    @Query("SELECT * FROM timeline_projects ORDER BY lastModifiedAt DESC")
    fun observeAllProjects(): Flow<List<TimelineProjectEntity>>

    /**
     * With REPLACE, a row with the same primary key is removed and the new one is written in its
     * place, so this serves as both create and overwrite.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProject(project: TimelineProjectEntity)

    /**
     * Matches rows by primary key; if no row has that key, nothing changes and no error is raised.
     */
    @Update
    suspend fun updateProject(project: TimelineProjectEntity)

    @Query("DELETE FROM timeline_projects WHERE id = :projectId")
    suspend fun deleteProject(projectId: String)

    @Query("SELECT * FROM timeline_clips WHERE projectId = :projectId ORDER BY sortOrder ASC")
    suspend fun getClipsForProject(projectId: String): List<TimelineClipEntity>

    @Query("SELECT * FROM timeline_clips WHERE projectId = :projectId ORDER BY sortOrder ASC")
    fun observeClipsForProject(projectId: String): Flow<List<TimelineClipEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClip(clip: TimelineClipEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClips(clips: List<TimelineClipEntity>)

    @Update
    suspend fun updateClip(clip: TimelineClipEntity)

    @Query("DELETE FROM timeline_clips WHERE id = :clipId")
    suspend fun deleteClip(clipId: String)

    @Query("DELETE FROM timeline_clips WHERE projectId = :projectId")
    suspend fun deleteAllClips(projectId: String)

    /**
     * For example, audio at track 0 positions 0 and 5000000 comes before anything on track 1,
     * whatever that clip's position.
     */
    @Query("SELECT * FROM timeline_audio_clips WHERE projectId = :projectId ORDER BY trackIndex ASC, timelinePositionUs ASC")
    suspend fun getAudioClipsForProject(projectId: String): List<TimelineAudioClipEntity>

    @Query("SELECT * FROM timeline_audio_clips WHERE projectId = :projectId ORDER BY trackIndex ASC, timelinePositionUs ASC")
    fun observeAudioClipsForProject(projectId: String): Flow<List<TimelineAudioClipEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudioClip(audioClip: TimelineAudioClipEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudioClips(audioClips: List<TimelineAudioClipEntity>)

    @Update
    suspend fun updateAudioClip(audioClip: TimelineAudioClipEntity)

    @Query("DELETE FROM timeline_audio_clips WHERE id = :audioClipId")
    suspend fun deleteAudioClip(audioClipId: String)

    @Query("DELETE FROM timeline_audio_clips WHERE projectId = :projectId")
    suspend fun deleteAllAudioClips(projectId: String)

    /**
     * Returns null as soon as the project row is missing, without querying clips; otherwise all
     * three reads run in the same transaction, so they see one consistent state.
     */
    @Transaction
    suspend fun loadFullProject(projectId: String): FullProjectData? {
        val project = getProject(projectId) ?: return null
        val clips = getClipsForProject(projectId)
        val audioClips = getAudioClipsForProject(projectId)
        return FullProjectData(project = project, clips = clips, audioClips = audioClips)
    }

    /**
     * Because the deletes run before the inserts, any stored clip missing from the new lists is
     * dropped. Passing empty lists leaves the project with no clips. A failure at any step rolls
     * back the whole save.
     */
    @Transaction
    suspend fun saveFullProject(
        project: TimelineProjectEntity,
        clips: List<TimelineClipEntity>,
        audioClips: List<TimelineAudioClipEntity>
    ) {
        // 1. Enregistrer les informations générales du projet
        insertProject(project)

        // 2. Nettoyer les anciens éléments avant l'insertion complète
        deleteAllClips(project.id)
        deleteAllAudioClips(project.id)

        // 3. Insérer les nouveaux éléments s'ils existent
        if (clips.isNotEmpty()) {
            insertClips(clips)
        }
        if (audioClips.isNotEmpty()) {
            insertAudioClips(audioClips)
        }
    }

    /**
     * Returns null when the project has no clips; otherwise the first clip in sort order.
     */
    @Query("SELECT sourceUri FROM timeline_clips WHERE projectId = :projectId ORDER BY sortOrder ASC LIMIT 1")
    suspend fun getFirstClipUri(projectId: String): String?
}
