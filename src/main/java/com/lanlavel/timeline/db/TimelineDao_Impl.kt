/*
 * Maps three SQLite tables (timeline_projects, timeline_clips and timeline_audio_clips) to their
 * entity classes for TimelineDao, using the Room runtime. Writes go through adapter objects built
 * once in init. Insert adapters issue INSERT OR REPLACE, and update adapters issue UPDATE OR ABORT
 * keyed on id; each binds entity fields to numbered placeholders in column order. Reads prepare a
 * SELECT, find each column's position by name, step through the rows and rebuild each entity field
 * by field, narrowing integers back to Int or Boolean and doubles back to Float. Suspending calls
 * run through performSuspending, observe calls return Flows that re-run their query when the named
 * table changes, and the two whole-project calls wrap the interface's own default bodies in a
 * transaction. Each statement this class prepares itself is closed in a finally block, whether the
 * row mapping succeeds or throws.
 */
package com.lanlavel.timeline.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The listed warning kinds are switched off for the whole class, so any code added here will not
 * be flagged for them either.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
/**
 * The database passed in is kept for the life of this object, and every method of the class
 * reaches SQLite only through it.
 */
public class TimelineDao_Impl(
  __db: RoomDatabase,
) : TimelineDao {
  /**
   * Assigned once in init and never replaced, so all adapters and queries share the same database
   * instance.
   */
  private val __db: RoomDatabase

  /**
   * There is one insert adapter per table. Each holds its SQL text and its binder and is reused
   * for every insert call, single or batch.
   */
  private val __insertAdapterOfTimelineProjectEntity: EntityInsertAdapter<TimelineProjectEntity>

  private val __insertAdapterOfTimelineClipEntity: EntityInsertAdapter<TimelineClipEntity>

  private val __insertAdapterOfTimelineAudioClipEntity: EntityInsertAdapter<TimelineAudioClipEntity>

  /**
   * The update adapters mirror the insert ones but bind one extra trailing parameter, the id used
   * in the WHERE clause.
   */
  private val __updateAdapterOfTimelineProjectEntity:
      EntityDeleteOrUpdateAdapter<TimelineProjectEntity>

  private val __updateAdapterOfTimelineClipEntity: EntityDeleteOrUpdateAdapter<TimelineClipEntity>

  private val __updateAdapterOfTimelineAudioClipEntity:
      EntityDeleteOrUpdateAdapter<TimelineAudioClipEntity>
  /**
   * All six adapters are built eagerly here, so the object can write as soon as construction ends.
   * Building them does not touch the database; that happens only when a method hands them a
   * connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTimelineProjectEntity = object :
        EntityInsertAdapter<TimelineProjectEntity>() {
      // With INSERT OR REPLACE, if the new row collides with an existing one on a uniqueness
      // constraint, SQLite deletes the old row and writes this one whole. No field of the old row
      // survives.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `timeline_projects` (`id`,`name`,`createdAt`,`lastModifiedAt`,`outputWidth`,`outputHeight`,`outputFps`,`thumbnailPath`,`galleryTreeUri`,`colorProfile`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and must follow the column list in createQuery exactly. Adding a
      // column means adding it to both the SQL and this binder at the same position, which shifts
      // every later index by one.
      protected override fun bind(statement: SQLiteStatement, entity: TimelineProjectEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.lastModifiedAt)
        // bindLong is the only integer binder, so Int fields are widened to Long. Widening never
        // changes the value; for example, a width of 1920 is stored as the integer 1920.
        statement.bindLong(5, entity.outputWidth.toLong())
        statement.bindLong(6, entity.outputHeight.toLong())
        statement.bindDouble(7, entity.outputFps)
        // Nullable fields are tested first and bound as SQL NULL, because bindText takes a
        // non-null String. A null thumbnailPath therefore reads back as null in the queries below.
        val _tmpThumbnailPath: String? = entity.thumbnailPath
        if (_tmpThumbnailPath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpThumbnailPath)
        }
        // galleryTreeUri is the second nullable project column and follows the same null-or-text
        // rule at placeholder 9.
        val _tmpGalleryTreeUri: String? = entity.galleryTreeUri
        if (_tmpGalleryTreeUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpGalleryTreeUri)
        }
        // colorProfile is stored as a plain integer; no range check is made here, so any Int value
        // is written as given.
        statement.bindLong(10, entity.colorProfile.toLong())
      }
    }
    // Clips use the same replace-on-conflict rule across 27 columns, bound in the listed order and
    // ending with sortOrder at placeholder 27.
    this.__insertAdapterOfTimelineClipEntity = object :
        EntityInsertAdapter<TimelineClipEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `timeline_clips` (`id`,`projectId`,`sourceUri`,`sourceFileName`,`sourceWidth`,`sourceHeight`,`sourceFps`,`sourceFrameCount`,`sourceDurationUs`,`sourceHasAudio`,`sourceBayerPattern`,`sourceBlackLevel`,`sourceWhiteLevel`,`sourceWbR`,`sourceWbG`,`sourceWbB`,`timelinePositionUs`,`trackIndex`,`sourceInFrame`,`sourceOutFrame`,`speed`,`editParametersJson`,`transitionInType`,`transitionInDurationUs`,`opacity`,`enabled`,`sortOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TimelineClipEntity) {
        statement.bindText(1, entity.id)
        // projectId is written as given. This binder does not check that a matching
        // timeline_projects row exists.
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.sourceUri)
        statement.bindText(4, entity.sourceFileName)
        statement.bindLong(5, entity.sourceWidth.toLong())
        statement.bindLong(6, entity.sourceHeight.toLong())
        statement.bindDouble(7, entity.sourceFps.toDouble())
        statement.bindLong(8, entity.sourceFrameCount.toLong())
        statement.bindLong(9, entity.sourceDurationUs)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers below
        // turn any non-zero value back into true.
        val _tmp: Int = if (entity.sourceHasAudio) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.sourceBayerPattern.toLong())
        statement.bindLong(12, entity.sourceBlackLevel.toLong())
        statement.bindLong(13, entity.sourceWhiteLevel.toLong())
        // The Float white-balance factors are widened to Double for REAL storage. Reading them
        // back with getDouble().toFloat() returns the exact original Float; for example, 0.1f is
        // stored as 0.10000000149011612 and reads back as 0.1f.
        statement.bindDouble(14, entity.sourceWbR.toDouble())
        statement.bindDouble(15, entity.sourceWbG.toDouble())
        statement.bindDouble(16, entity.sourceWbB.toDouble())
        statement.bindLong(17, entity.timelinePositionUs)
        statement.bindLong(18, entity.trackIndex.toLong())
        statement.bindLong(19, entity.sourceInFrame.toLong())
        statement.bindLong(20, entity.sourceOutFrame.toLong())
        statement.bindDouble(21, entity.speed.toDouble())
        // The edit parameters are bound as plain text. Nothing here parses or checks the JSON, so
        // the text is stored exactly as the entity holds it.
        statement.bindText(22, entity.editParametersJson)
        statement.bindLong(23, entity.transitionInType.toLong())
        statement.bindLong(24, entity.transitionInDurationUs)
        statement.bindDouble(25, entity.opacity.toDouble())
        // The enabled flag uses a second temporary, but the same 1/0 encoding as sourceHasAudio.
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(26, _tmp_1.toLong())
        statement.bindLong(27, entity.sortOrder.toLong())
      }
    }
    // Audio clips are replaced on conflict the same way across 19 columns, ending with enabled at
    // placeholder 19.
    this.__insertAdapterOfTimelineAudioClipEntity = object :
        EntityInsertAdapter<TimelineAudioClipEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `timeline_audio_clips` (`id`,`projectId`,`audioType`,`linkedClipId`,`sourceUri`,`sourceFileName`,`sourceSampleRate`,`sourceChannels`,`sourceDurationUs`,`timelinePositionUs`,`trackIndex`,`sourceInUs`,`sourceOutUs`,`volume`,`fadeInUs`,`fadeOutUs`,`muted`,`pan`,`enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TimelineAudioClipEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindLong(3, entity.audioType.toLong())
        // linkedClipId and sourceUri are the two nullable audio columns. Each goes through the
        // same null check before binding, at placeholders 4 and 5.
        val _tmpLinkedClipId: String? = entity.linkedClipId
        if (_tmpLinkedClipId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLinkedClipId)
        }
        val _tmpSourceUri: String? = entity.sourceUri
        if (_tmpSourceUri == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceUri)
        }
        // sourceFileName is bound as non-null text even when sourceUri is null, so the two columns
        // can disagree about whether a source exists.
        statement.bindText(6, entity.sourceFileName)
        statement.bindLong(7, entity.sourceSampleRate.toLong())
        statement.bindLong(8, entity.sourceChannels.toLong())
        statement.bindLong(9, entity.sourceDurationUs)
        statement.bindLong(10, entity.timelinePositionUs)
        statement.bindLong(11, entity.trackIndex.toLong())
        statement.bindLong(12, entity.sourceInUs)
        statement.bindLong(13, entity.sourceOutUs)
        statement.bindDouble(14, entity.volume.toDouble())
        statement.bindLong(15, entity.fadeInUs)
        statement.bindLong(16, entity.fadeOutUs)
        // muted and enabled both use the 1/0 boolean encoding described for clips, at placeholders
        // 17 and 19.
        val _tmp: Int = if (entity.muted) 1 else 0
        statement.bindLong(17, _tmp.toLong())
        statement.bindDouble(18, entity.pan.toDouble())
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
      }
    }
    // UPDATE OR ABORT stops this statement on a constraint violation, undoes whatever the
    // statement had changed and raises the failure as an exception. When no row has the given id,
    // nothing changes and no error is raised.
    this.__updateAdapterOfTimelineProjectEntity = object :
        EntityDeleteOrUpdateAdapter<TimelineProjectEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `timeline_projects` SET `id` = ?,`name` = ?,`createdAt` = ?,`lastModifiedAt` = ?,`outputWidth` = ?,`outputHeight` = ?,`outputFps` = ?,`thumbnailPath` = ?,`galleryTreeUri` = ?,`colorProfile` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TimelineProjectEntity) {
        // SET writes id back to the same value the WHERE clause matches on, so this adapter cannot
        // change a row's id. Placeholder 1 and placeholder 11 both receive entity.id.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.lastModifiedAt)
        statement.bindLong(5, entity.outputWidth.toLong())
        statement.bindLong(6, entity.outputHeight.toLong())
        statement.bindDouble(7, entity.outputFps)
        val _tmpThumbnailPath: String? = entity.thumbnailPath
        if (_tmpThumbnailPath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpThumbnailPath)
        }
        val _tmpGalleryTreeUri: String? = entity.galleryTreeUri
        if (_tmpGalleryTreeUri == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpGalleryTreeUri)
        }
        statement.bindLong(10, entity.colorProfile.toLong())
        // The 11th placeholder is the WHERE key, taken from the entity itself, so the row that
        // gets updated is chosen by the entity's current id.
        statement.bindText(11, entity.id)
      }
    }
    // Clip updates have the same shape: 27 SET placeholders, then the id again at position 28 for
    // the WHERE clause.
    this.__updateAdapterOfTimelineClipEntity = object :
        EntityDeleteOrUpdateAdapter<TimelineClipEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `timeline_clips` SET `id` = ?,`projectId` = ?,`sourceUri` = ?,`sourceFileName` = ?,`sourceWidth` = ?,`sourceHeight` = ?,`sourceFps` = ?,`sourceFrameCount` = ?,`sourceDurationUs` = ?,`sourceHasAudio` = ?,`sourceBayerPattern` = ?,`sourceBlackLevel` = ?,`sourceWhiteLevel` = ?,`sourceWbR` = ?,`sourceWbG` = ?,`sourceWbB` = ?,`timelinePositionUs` = ?,`trackIndex` = ?,`sourceInFrame` = ?,`sourceOutFrame` = ?,`speed` = ?,`editParametersJson` = ?,`transitionInType` = ?,`transitionInDurationUs` = ?,`opacity` = ?,`enabled` = ?,`sortOrder` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TimelineClipEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.sourceUri)
        statement.bindText(4, entity.sourceFileName)
        statement.bindLong(5, entity.sourceWidth.toLong())
        statement.bindLong(6, entity.sourceHeight.toLong())
        statement.bindDouble(7, entity.sourceFps.toDouble())
        statement.bindLong(8, entity.sourceFrameCount.toLong())
        statement.bindLong(9, entity.sourceDurationUs)
        val _tmp: Int = if (entity.sourceHasAudio) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.sourceBayerPattern.toLong())
        statement.bindLong(12, entity.sourceBlackLevel.toLong())
        statement.bindLong(13, entity.sourceWhiteLevel.toLong())
        statement.bindDouble(14, entity.sourceWbR.toDouble())
        statement.bindDouble(15, entity.sourceWbG.toDouble())
        statement.bindDouble(16, entity.sourceWbB.toDouble())
        statement.bindLong(17, entity.timelinePositionUs)
        statement.bindLong(18, entity.trackIndex.toLong())
        statement.bindLong(19, entity.sourceInFrame.toLong())
        statement.bindLong(20, entity.sourceOutFrame.toLong())
        statement.bindDouble(21, entity.speed.toDouble())
        statement.bindText(22, entity.editParametersJson)
        statement.bindLong(23, entity.transitionInType.toLong())
        statement.bindLong(24, entity.transitionInDurationUs)
        statement.bindDouble(25, entity.opacity.toDouble())
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(26, _tmp_1.toLong())
        statement.bindLong(27, entity.sortOrder.toLong())
        // This WHERE binding must stay last. Adding a column to the SET list moves it to 29, and
        // the binder must move with it.
        statement.bindText(28, entity.id)
      }
    }
    // Audio-clip updates bind 19 SET values, then the id at position 20 for the WHERE clause.
    this.__updateAdapterOfTimelineAudioClipEntity = object :
        EntityDeleteOrUpdateAdapter<TimelineAudioClipEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `timeline_audio_clips` SET `id` = ?,`projectId` = ?,`audioType` = ?,`linkedClipId` = ?,`sourceUri` = ?,`sourceFileName` = ?,`sourceSampleRate` = ?,`sourceChannels` = ?,`sourceDurationUs` = ?,`timelinePositionUs` = ?,`trackIndex` = ?,`sourceInUs` = ?,`sourceOutUs` = ?,`volume` = ?,`fadeInUs` = ?,`fadeOutUs` = ?,`muted` = ?,`pan` = ?,`enabled` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TimelineAudioClipEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.projectId)
        statement.bindLong(3, entity.audioType.toLong())
        val _tmpLinkedClipId: String? = entity.linkedClipId
        if (_tmpLinkedClipId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLinkedClipId)
        }
        val _tmpSourceUri: String? = entity.sourceUri
        if (_tmpSourceUri == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceUri)
        }
        statement.bindText(6, entity.sourceFileName)
        statement.bindLong(7, entity.sourceSampleRate.toLong())
        statement.bindLong(8, entity.sourceChannels.toLong())
        statement.bindLong(9, entity.sourceDurationUs)
        statement.bindLong(10, entity.timelinePositionUs)
        statement.bindLong(11, entity.trackIndex.toLong())
        statement.bindLong(12, entity.sourceInUs)
        statement.bindLong(13, entity.sourceOutUs)
        statement.bindDouble(14, entity.volume.toDouble())
        statement.bindLong(15, entity.fadeInUs)
        statement.bindLong(16, entity.fadeOutUs)
        val _tmp: Int = if (entity.muted) 1 else 0
        statement.bindLong(17, _tmp.toLong())
        statement.bindDouble(18, entity.pan.toDouble())
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        // As in the other update binders, the final index repeats entity.id to select the row, so
        // it must track the length of the SET list.
        statement.bindText(20, entity.id)
      }
    }
  }

  /**
   * Each write runs with isReadOnly false and inTransaction true, so even a single-row insert
   * commits or rolls back as one unit.
   */
  public override suspend fun insertProject(project: TimelineProjectEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTimelineProjectEntity.insert(_connection, project)
  }

  /**
   * A single clip goes through the same adapter and SQL that the batch overload uses.
   */
  public override suspend fun insertClip(clip: TimelineClipEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTimelineClipEntity.insert(_connection, clip)
  }

  /**
   * The whole list is written inside one transaction, so a failure on any row rolls back the rows
   * before it too. An empty list writes nothing and returns normally.
   */
  public override suspend fun insertClips(clips: List<TimelineClipEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTimelineClipEntity.insert(_connection, clips)
  }

  /**
   * Audio clip rows go through the audio insert adapter, with the same replace-on-conflict
   * behaviour as clips.
   */
  public override suspend fun insertAudioClip(audioClip: TimelineAudioClipEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTimelineAudioClipEntity.insert(_connection, audioClip)
  }

  /**
   * As with insertClips, the batch is all-or-nothing within one transaction.
   */
  public override suspend fun insertAudioClips(audioClips: List<TimelineAudioClipEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTimelineAudioClipEntity.insert(_connection, audioClips)
  }

  /**
   * handle runs the UPDATE for one entity, and its result is not passed back. A caller cannot tell
   * from this method whether any row matched the id.
   */
  public override suspend fun updateProject(project: TimelineProjectEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTimelineProjectEntity.handle(_connection, project)
  }

  /**
   * The clip update behaves the same way: an unknown id leaves the table unchanged without error.
   */
  public override suspend fun updateClip(clip: TimelineClipEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTimelineClipEntity.handle(_connection, clip)
  }

  /**
   * The audio clip update follows the same rule, matching only on the entity's id.
   */
  public override suspend fun updateAudioClip(audioClip: TimelineAudioClipEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTimelineAudioClipEntity.handle(_connection, audioClip)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun loadFullProject(projectId: String): FullProjectData? =
      performInTransactionSuspending(__db) {
    // super@TimelineDao_Impl selects TimelineDao's default body for loadFullProject. The reads
    // that body makes all see the same database state, with no write from another connection
    // landing between them.
    super@TimelineDao_Impl.loadFullProject(projectId)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun saveFullProject(
    project: TimelineProjectEntity,
    clips: List<TimelineClipEntity>,
    audioClips: List<TimelineAudioClipEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // If the default body throws partway through, performInTransactionSuspending rolls back. No
    // partial mix of project, clip and audio-clip rows is left saved.
    super@TimelineDao_Impl.saveFullProject(project, clips, audioClips)
  }

  /**
   * This method does not suspend because the Flow is cold; the query first runs when the Flow is
   * collected. It watches timeline_projects alone, so clip or audio writes do not make it emit
   * again.
   */
  public override fun observeAllProjects(): Flow<List<TimelineProjectEntity>> {
    val _sql: String = "SELECT * FROM timeline_projects ORDER BY lastModifiedAt DESC"
    return createFlow(__db, false, arrayOf("timeline_projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run rather than hard-coded, so SELECT *
        // still maps correctly if the table's physical column order differs. A missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfOutputWidth: Int = getColumnIndexOrThrow(_stmt, "outputWidth")
        val _columnIndexOfOutputHeight: Int = getColumnIndexOrThrow(_stmt, "outputHeight")
        val _columnIndexOfOutputFps: Int = getColumnIndexOrThrow(_stmt, "outputFps")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfGalleryTreeUri: Int = getColumnIndexOrThrow(_stmt, "galleryTreeUri")
        val _columnIndexOfColorProfile: Int = getColumnIndexOrThrow(_stmt, "colorProfile")
        // An empty table gives an empty list, never null.
        val _result: MutableList<TimelineProjectEntity> = mutableListOf()
        // step returns true while a row is available and false after the last one, so each row is
        // read exactly once.
        while (_stmt.step()) {
          val _item: TimelineProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastModifiedAt: Long
          _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          val _tmpOutputWidth: Int
          // Integers come back as Long and are narrowed with toInt, which keeps only the low 32
          // bits. A stored 4294967297 would read as 1.
          _tmpOutputWidth = _stmt.getLong(_columnIndexOfOutputWidth).toInt()
          val _tmpOutputHeight: Int
          _tmpOutputHeight = _stmt.getLong(_columnIndexOfOutputHeight).toInt()
          val _tmpOutputFps: Double
          _tmpOutputFps = _stmt.getDouble(_columnIndexOfOutputFps)
          // isNull is checked before getText so that a NULL column becomes a Kotlin null instead
          // of a text read.
          val _tmpThumbnailPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailPath)) {
            _tmpThumbnailPath = null
          } else {
            _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          }
          val _tmpGalleryTreeUri: String?
          if (_stmt.isNull(_columnIndexOfGalleryTreeUri)) {
            _tmpGalleryTreeUri = null
          } else {
            _tmpGalleryTreeUri = _stmt.getText(_columnIndexOfGalleryTreeUri)
          }
          val _tmpColorProfile: Int
          _tmpColorProfile = _stmt.getLong(_columnIndexOfColorProfile).toInt()
          // The arguments are positional and must match the order of TimelineProjectEntity's
          // constructor, which here is the same as the column order of the INSERT above.
          _item =
              TimelineProjectEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastModifiedAt,_tmpOutputWidth,_tmpOutputHeight,_tmpOutputFps,_tmpThumbnailPath,_tmpGalleryTreeUri,_tmpColorProfile)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getAllProjects uses the same query and mapping as observeAllProjects but runs once. It is
   * read-only, runs outside a transaction and returns a single list.
   */
  public override suspend fun getAllProjects(): List<TimelineProjectEntity> {
    // Rows with the same lastModifiedAt have no defined order relative to each other, so their
    // order can differ between calls.
    val _sql: String = "SELECT * FROM timeline_projects ORDER BY lastModifiedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfOutputWidth: Int = getColumnIndexOrThrow(_stmt, "outputWidth")
        val _columnIndexOfOutputHeight: Int = getColumnIndexOrThrow(_stmt, "outputHeight")
        val _columnIndexOfOutputFps: Int = getColumnIndexOrThrow(_stmt, "outputFps")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfGalleryTreeUri: Int = getColumnIndexOrThrow(_stmt, "galleryTreeUri")
        val _columnIndexOfColorProfile: Int = getColumnIndexOrThrow(_stmt, "colorProfile")
        val _result: MutableList<TimelineProjectEntity> = mutableListOf()
        // Each row becomes one entity, appended in query order, so the newest project is at index
        // 0.
        while (_stmt.step()) {
          val _item: TimelineProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastModifiedAt: Long
          _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          val _tmpOutputWidth: Int
          _tmpOutputWidth = _stmt.getLong(_columnIndexOfOutputWidth).toInt()
          val _tmpOutputHeight: Int
          _tmpOutputHeight = _stmt.getLong(_columnIndexOfOutputHeight).toInt()
          val _tmpOutputFps: Double
          _tmpOutputFps = _stmt.getDouble(_columnIndexOfOutputFps)
          val _tmpThumbnailPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailPath)) {
            _tmpThumbnailPath = null
          } else {
            _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          }
          val _tmpGalleryTreeUri: String?
          if (_stmt.isNull(_columnIndexOfGalleryTreeUri)) {
            _tmpGalleryTreeUri = null
          } else {
            _tmpGalleryTreeUri = _stmt.getText(_columnIndexOfGalleryTreeUri)
          }
          val _tmpColorProfile: Int
          _tmpColorProfile = _stmt.getLong(_columnIndexOfColorProfile).toInt()
          _item =
              TimelineProjectEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastModifiedAt,_tmpOutputWidth,_tmpOutputHeight,_tmpOutputFps,_tmpThumbnailPath,_tmpGalleryTreeUri,_tmpColorProfile)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getProject returns the first row matching projectId, or null when none matches. Only one step
   * is taken, so any further rows with the same id would be ignored.
   */
  public override suspend fun getProject(projectId: String): TimelineProjectEntity? {
    val _sql: String = "SELECT * FROM timeline_projects WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex starts at 1 because SQLite parameter indices are 1-based, while the column
        // indices read below are 0-based.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _columnIndexOfOutputWidth: Int = getColumnIndexOrThrow(_stmt, "outputWidth")
        val _columnIndexOfOutputHeight: Int = getColumnIndexOrThrow(_stmt, "outputHeight")
        val _columnIndexOfOutputFps: Int = getColumnIndexOrThrow(_stmt, "outputFps")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfGalleryTreeUri: Int = getColumnIndexOrThrow(_stmt, "galleryTreeUri")
        val _columnIndexOfColorProfile: Int = getColumnIndexOrThrow(_stmt, "colorProfile")
        val _result: TimelineProjectEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastModifiedAt: Long
          _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          val _tmpOutputWidth: Int
          _tmpOutputWidth = _stmt.getLong(_columnIndexOfOutputWidth).toInt()
          val _tmpOutputHeight: Int
          _tmpOutputHeight = _stmt.getLong(_columnIndexOfOutputHeight).toInt()
          val _tmpOutputFps: Double
          _tmpOutputFps = _stmt.getDouble(_columnIndexOfOutputFps)
          val _tmpThumbnailPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailPath)) {
            _tmpThumbnailPath = null
          } else {
            _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          }
          val _tmpGalleryTreeUri: String?
          if (_stmt.isNull(_columnIndexOfGalleryTreeUri)) {
            _tmpGalleryTreeUri = null
          } else {
            _tmpGalleryTreeUri = _stmt.getText(_columnIndexOfGalleryTreeUri)
          }
          val _tmpColorProfile: Int
          _tmpColorProfile = _stmt.getLong(_columnIndexOfColorProfile).toInt()
          // The mapping is identical to the list readers, with the entity built only once.
          _result =
              TimelineProjectEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastModifiedAt,_tmpOutputWidth,_tmpOutputHeight,_tmpOutputFps,_tmpThumbnailPath,_tmpGalleryTreeUri,_tmpColorProfile)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getClipsForProject returns every clip of the project, ordered by sortOrder ascending. An
   * unknown projectId gives an empty list.
   */
  public override suspend fun getClipsForProject(projectId: String): List<TimelineClipEntity> {
    val _sql: String = "SELECT * FROM timeline_clips WHERE projectId = ? ORDER BY sortOrder ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        // There are 27 name lookups, one for each constructor argument of TimelineClipEntity.
        // Renaming a column without updating the lookup here throws on the first call.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceFileName: Int = getColumnIndexOrThrow(_stmt, "sourceFileName")
        val _columnIndexOfSourceWidth: Int = getColumnIndexOrThrow(_stmt, "sourceWidth")
        val _columnIndexOfSourceHeight: Int = getColumnIndexOrThrow(_stmt, "sourceHeight")
        val _columnIndexOfSourceFps: Int = getColumnIndexOrThrow(_stmt, "sourceFps")
        val _columnIndexOfSourceFrameCount: Int = getColumnIndexOrThrow(_stmt, "sourceFrameCount")
        val _columnIndexOfSourceDurationUs: Int = getColumnIndexOrThrow(_stmt, "sourceDurationUs")
        val _columnIndexOfSourceHasAudio: Int = getColumnIndexOrThrow(_stmt, "sourceHasAudio")
        val _columnIndexOfSourceBayerPattern: Int = getColumnIndexOrThrow(_stmt, "sourceBayerPattern")
        val _columnIndexOfSourceBlackLevel: Int = getColumnIndexOrThrow(_stmt, "sourceBlackLevel")
        val _columnIndexOfSourceWhiteLevel: Int = getColumnIndexOrThrow(_stmt, "sourceWhiteLevel")
        val _columnIndexOfSourceWbR: Int = getColumnIndexOrThrow(_stmt, "sourceWbR")
        val _columnIndexOfSourceWbG: Int = getColumnIndexOrThrow(_stmt, "sourceWbG")
        val _columnIndexOfSourceWbB: Int = getColumnIndexOrThrow(_stmt, "sourceWbB")
        val _columnIndexOfTimelinePositionUs: Int = getColumnIndexOrThrow(_stmt, "timelinePositionUs")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _columnIndexOfSourceInFrame: Int = getColumnIndexOrThrow(_stmt, "sourceInFrame")
        val _columnIndexOfSourceOutFrame: Int = getColumnIndexOrThrow(_stmt, "sourceOutFrame")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfEditParametersJson: Int = getColumnIndexOrThrow(_stmt, "editParametersJson")
        val _columnIndexOfTransitionInType: Int = getColumnIndexOrThrow(_stmt, "transitionInType")
        val _columnIndexOfTransitionInDurationUs: Int = getColumnIndexOrThrow(_stmt, "transitionInDurationUs")
        val _columnIndexOfOpacity: Int = getColumnIndexOrThrow(_stmt, "opacity")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<TimelineClipEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TimelineClipEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceFileName: String
          _tmpSourceFileName = _stmt.getText(_columnIndexOfSourceFileName)
          val _tmpSourceWidth: Int
          _tmpSourceWidth = _stmt.getLong(_columnIndexOfSourceWidth).toInt()
          val _tmpSourceHeight: Int
          _tmpSourceHeight = _stmt.getLong(_columnIndexOfSourceHeight).toInt()
          val _tmpSourceFps: Double
          _tmpSourceFps = _stmt.getDouble(_columnIndexOfSourceFps)
          val _tmpSourceFrameCount: Int
          _tmpSourceFrameCount = _stmt.getLong(_columnIndexOfSourceFrameCount).toInt()
          val _tmpSourceDurationUs: Long
          _tmpSourceDurationUs = _stmt.getLong(_columnIndexOfSourceDurationUs)
          // sourceHasAudio is read as an integer and counts as true for any non-zero value. For
          // example, a stored 1 and a stored 2 both give true, and only 0 gives false.
          val _tmpSourceHasAudio: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSourceHasAudio).toInt()
          _tmpSourceHasAudio = _tmp != 0
          val _tmpSourceBayerPattern: Int
          _tmpSourceBayerPattern = _stmt.getLong(_columnIndexOfSourceBayerPattern).toInt()
          val _tmpSourceBlackLevel: Int
          _tmpSourceBlackLevel = _stmt.getLong(_columnIndexOfSourceBlackLevel).toInt()
          val _tmpSourceWhiteLevel: Int
          _tmpSourceWhiteLevel = _stmt.getLong(_columnIndexOfSourceWhiteLevel).toInt()
          val _tmpSourceWbR: Float
          // The REAL white-balance values narrow back to Float. Values written from Float fields
          // round-trip exactly, but a REAL written by other SQL could lose precision here.
          _tmpSourceWbR = _stmt.getDouble(_columnIndexOfSourceWbR).toFloat()
          val _tmpSourceWbG: Float
          _tmpSourceWbG = _stmt.getDouble(_columnIndexOfSourceWbG).toFloat()
          val _tmpSourceWbB: Float
          _tmpSourceWbB = _stmt.getDouble(_columnIndexOfSourceWbB).toFloat()
          val _tmpTimelinePositionUs: Long
          _tmpTimelinePositionUs = _stmt.getLong(_columnIndexOfTimelinePositionUs)
          val _tmpTrackIndex: Int
          _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          val _tmpSourceInFrame: Int
          _tmpSourceInFrame = _stmt.getLong(_columnIndexOfSourceInFrame).toInt()
          val _tmpSourceOutFrame: Int
          _tmpSourceOutFrame = _stmt.getLong(_columnIndexOfSourceOutFrame).toInt()
          val _tmpSpeed: Float
          // speed and opacity use the same Double-to-Float narrowing as the white-balance values.
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          val _tmpEditParametersJson: String
          _tmpEditParametersJson = _stmt.getText(_columnIndexOfEditParametersJson)
          val _tmpTransitionInType: Int
          _tmpTransitionInType = _stmt.getLong(_columnIndexOfTransitionInType).toInt()
          val _tmpTransitionInDurationUs: Long
          _tmpTransitionInDurationUs = _stmt.getLong(_columnIndexOfTransitionInDurationUs)
          val _tmpOpacity: Float
          _tmpOpacity = _stmt.getDouble(_columnIndexOfOpacity).toFloat()
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // The argument order must match TimelineClipEntity's constructor, which matches the
          // 27-column order used by the insert and update adapters.
          _item =
              TimelineClipEntity(_tmpId,_tmpProjectId,_tmpSourceUri,_tmpSourceFileName,_tmpSourceWidth,_tmpSourceHeight,_tmpSourceFps,_tmpSourceFrameCount,_tmpSourceDurationUs,_tmpSourceHasAudio,_tmpSourceBayerPattern,_tmpSourceBlackLevel,_tmpSourceWhiteLevel,_tmpSourceWbR,_tmpSourceWbG,_tmpSourceWbB,_tmpTimelinePositionUs,_tmpTrackIndex,_tmpSourceInFrame,_tmpSourceOutFrame,_tmpSpeed,_tmpEditParametersJson,_tmpTransitionInType,_tmpTransitionInDurationUs,_tmpOpacity,_tmpEnabled,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * observeClipsForProject is the Flow version of getClipsForProject and watches timeline_clips
   * only. Any write to that table, for any project, re-runs this query and emits a fresh list.
   */
  public override fun observeClipsForProject(projectId: String): Flow<List<TimelineClipEntity>> {
    val _sql: String = "SELECT * FROM timeline_clips WHERE projectId = ? ORDER BY sortOrder ASC"
    return createFlow(__db, false, arrayOf("timeline_clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // projectId is captured by the lambda and bound again on every re-run, since each run
        // prepares a new statement.
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceFileName: Int = getColumnIndexOrThrow(_stmt, "sourceFileName")
        val _columnIndexOfSourceWidth: Int = getColumnIndexOrThrow(_stmt, "sourceWidth")
        val _columnIndexOfSourceHeight: Int = getColumnIndexOrThrow(_stmt, "sourceHeight")
        val _columnIndexOfSourceFps: Int = getColumnIndexOrThrow(_stmt, "sourceFps")
        val _columnIndexOfSourceFrameCount: Int = getColumnIndexOrThrow(_stmt, "sourceFrameCount")
        val _columnIndexOfSourceDurationUs: Int = getColumnIndexOrThrow(_stmt, "sourceDurationUs")
        val _columnIndexOfSourceHasAudio: Int = getColumnIndexOrThrow(_stmt, "sourceHasAudio")
        val _columnIndexOfSourceBayerPattern: Int = getColumnIndexOrThrow(_stmt, "sourceBayerPattern")
        val _columnIndexOfSourceBlackLevel: Int = getColumnIndexOrThrow(_stmt, "sourceBlackLevel")
        val _columnIndexOfSourceWhiteLevel: Int = getColumnIndexOrThrow(_stmt, "sourceWhiteLevel")
        val _columnIndexOfSourceWbR: Int = getColumnIndexOrThrow(_stmt, "sourceWbR")
        val _columnIndexOfSourceWbG: Int = getColumnIndexOrThrow(_stmt, "sourceWbG")
        val _columnIndexOfSourceWbB: Int = getColumnIndexOrThrow(_stmt, "sourceWbB")
        val _columnIndexOfTimelinePositionUs: Int = getColumnIndexOrThrow(_stmt, "timelinePositionUs")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _columnIndexOfSourceInFrame: Int = getColumnIndexOrThrow(_stmt, "sourceInFrame")
        val _columnIndexOfSourceOutFrame: Int = getColumnIndexOrThrow(_stmt, "sourceOutFrame")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfEditParametersJson: Int = getColumnIndexOrThrow(_stmt, "editParametersJson")
        val _columnIndexOfTransitionInType: Int = getColumnIndexOrThrow(_stmt, "transitionInType")
        val _columnIndexOfTransitionInDurationUs: Int = getColumnIndexOrThrow(_stmt, "transitionInDurationUs")
        val _columnIndexOfOpacity: Int = getColumnIndexOrThrow(_stmt, "opacity")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<TimelineClipEntity> = mutableListOf()
        // Each re-run builds a new list, so lists emitted earlier are not changed afterwards by
        // this code.
        while (_stmt.step()) {
          val _item: TimelineClipEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceFileName: String
          _tmpSourceFileName = _stmt.getText(_columnIndexOfSourceFileName)
          val _tmpSourceWidth: Int
          _tmpSourceWidth = _stmt.getLong(_columnIndexOfSourceWidth).toInt()
          val _tmpSourceHeight: Int
          _tmpSourceHeight = _stmt.getLong(_columnIndexOfSourceHeight).toInt()
          val _tmpSourceFps: Double
          _tmpSourceFps = _stmt.getDouble(_columnIndexOfSourceFps)
          val _tmpSourceFrameCount: Int
          _tmpSourceFrameCount = _stmt.getLong(_columnIndexOfSourceFrameCount).toInt()
          val _tmpSourceDurationUs: Long
          _tmpSourceDurationUs = _stmt.getLong(_columnIndexOfSourceDurationUs)
          val _tmpSourceHasAudio: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSourceHasAudio).toInt()
          _tmpSourceHasAudio = _tmp != 0
          val _tmpSourceBayerPattern: Int
          _tmpSourceBayerPattern = _stmt.getLong(_columnIndexOfSourceBayerPattern).toInt()
          val _tmpSourceBlackLevel: Int
          _tmpSourceBlackLevel = _stmt.getLong(_columnIndexOfSourceBlackLevel).toInt()
          val _tmpSourceWhiteLevel: Int
          _tmpSourceWhiteLevel = _stmt.getLong(_columnIndexOfSourceWhiteLevel).toInt()
          val _tmpSourceWbR: Float
          _tmpSourceWbR = _stmt.getDouble(_columnIndexOfSourceWbR).toFloat()
          val _tmpSourceWbG: Float
          _tmpSourceWbG = _stmt.getDouble(_columnIndexOfSourceWbG).toFloat()
          val _tmpSourceWbB: Float
          _tmpSourceWbB = _stmt.getDouble(_columnIndexOfSourceWbB).toFloat()
          val _tmpTimelinePositionUs: Long
          _tmpTimelinePositionUs = _stmt.getLong(_columnIndexOfTimelinePositionUs)
          val _tmpTrackIndex: Int
          _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          val _tmpSourceInFrame: Int
          _tmpSourceInFrame = _stmt.getLong(_columnIndexOfSourceInFrame).toInt()
          val _tmpSourceOutFrame: Int
          _tmpSourceOutFrame = _stmt.getLong(_columnIndexOfSourceOutFrame).toInt()
          val _tmpSpeed: Float
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          val _tmpEditParametersJson: String
          _tmpEditParametersJson = _stmt.getText(_columnIndexOfEditParametersJson)
          val _tmpTransitionInType: Int
          _tmpTransitionInType = _stmt.getLong(_columnIndexOfTransitionInType).toInt()
          val _tmpTransitionInDurationUs: Long
          _tmpTransitionInDurationUs = _stmt.getLong(_columnIndexOfTransitionInDurationUs)
          val _tmpOpacity: Float
          _tmpOpacity = _stmt.getDouble(_columnIndexOfOpacity).toFloat()
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // The construction is the same as in getClipsForProject, so the two readers must be
          // changed together when a column is added.
          _item =
              TimelineClipEntity(_tmpId,_tmpProjectId,_tmpSourceUri,_tmpSourceFileName,_tmpSourceWidth,_tmpSourceHeight,_tmpSourceFps,_tmpSourceFrameCount,_tmpSourceDurationUs,_tmpSourceHasAudio,_tmpSourceBayerPattern,_tmpSourceBlackLevel,_tmpSourceWhiteLevel,_tmpSourceWbR,_tmpSourceWbG,_tmpSourceWbB,_tmpTimelinePositionUs,_tmpTrackIndex,_tmpSourceInFrame,_tmpSourceOutFrame,_tmpSpeed,_tmpEditParametersJson,_tmpTransitionInType,_tmpTransitionInDurationUs,_tmpOpacity,_tmpEnabled,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getFirstClipUri reads only the sourceUri of the clip with the lowest sortOrder. LIMIT 1 and a
   * single step mean at most one row is looked at.
   */
  public override suspend fun getFirstClipUri(projectId: String): String? {
    val _sql: String = "SELECT sourceUri FROM timeline_clips WHERE projectId = ? ORDER BY sortOrder ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getAudioClipsForProject orders by trackIndex, then timelinePositionUs, so clips arrive grouped
   * by track and in time order within each track. For example: (track 0, 5 s), (track 0, 9 s),
   * (track 1, 2 s).
   */
  public override suspend fun getAudioClipsForProject(projectId: String): List<TimelineAudioClipEntity> {
    val _sql: String = "SELECT * FROM timeline_audio_clips WHERE projectId = ? ORDER BY trackIndex ASC, timelinePositionUs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        // There are 19 name lookups, matching the 19 columns the audio adapters write.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfAudioType: Int = getColumnIndexOrThrow(_stmt, "audioType")
        val _columnIndexOfLinkedClipId: Int = getColumnIndexOrThrow(_stmt, "linkedClipId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceFileName: Int = getColumnIndexOrThrow(_stmt, "sourceFileName")
        val _columnIndexOfSourceSampleRate: Int = getColumnIndexOrThrow(_stmt, "sourceSampleRate")
        val _columnIndexOfSourceChannels: Int = getColumnIndexOrThrow(_stmt, "sourceChannels")
        val _columnIndexOfSourceDurationUs: Int = getColumnIndexOrThrow(_stmt, "sourceDurationUs")
        val _columnIndexOfTimelinePositionUs: Int = getColumnIndexOrThrow(_stmt, "timelinePositionUs")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _columnIndexOfSourceInUs: Int = getColumnIndexOrThrow(_stmt, "sourceInUs")
        val _columnIndexOfSourceOutUs: Int = getColumnIndexOrThrow(_stmt, "sourceOutUs")
        val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
        val _columnIndexOfFadeInUs: Int = getColumnIndexOrThrow(_stmt, "fadeInUs")
        val _columnIndexOfFadeOutUs: Int = getColumnIndexOrThrow(_stmt, "fadeOutUs")
        var _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPan: Int = getColumnIndexOrThrow(_stmt, "pan")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<TimelineAudioClipEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TimelineAudioClipEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpAudioType: Int
          _tmpAudioType = _stmt.getLong(_columnIndexOfAudioType).toInt()
          val _tmpLinkedClipId: String?
          if (_stmt.isNull(_columnIndexOfLinkedClipId)) {
            _tmpLinkedClipId = null
          } else {
            _tmpLinkedClipId = _stmt.getText(_columnIndexOfLinkedClipId)
          }
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpSourceFileName: String
          _tmpSourceFileName = _stmt.getText(_columnIndexOfSourceFileName)
          val _tmpSourceSampleRate: Int
          _tmpSourceSampleRate = _stmt.getLong(_columnIndexOfSourceSampleRate).toInt()
          val _tmpSourceChannels: Int
          _tmpSourceChannels = _stmt.getLong(_columnIndexOfSourceChannels).toInt()
          val _tmpSourceDurationUs: Long
          _tmpSourceDurationUs = _stmt.getLong(_columnIndexOfSourceDurationUs)
          val _tmpTimelinePositionUs: Long
          _tmpTimelinePositionUs = _stmt.getLong(_columnIndexOfTimelinePositionUs)
          val _tmpTrackIndex: Int
          _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          val _tmpSourceInUs: Long
          _tmpSourceInUs = _stmt.getLong(_columnIndexOfSourceInUs)
          val _tmpSourceOutUs: Long
          _tmpSourceOutUs = _stmt.getLong(_columnIndexOfSourceOutUs)
          val _tmpVolume: Float
          _tmpVolume = _stmt.getDouble(_columnIndexOfVolume).toFloat()
          val _tmpFadeInUs: Long
          _tmpFadeInUs = _stmt.getLong(_columnIndexOfFadeInUs)
          val _tmpFadeOutUs: Long
          _tmpFadeOutUs = _stmt.getLong(_columnIndexOfFadeOutUs)
          val _tmpMuted: Boolean
          val _tmp: Int
          // muted is decoded with the same non-zero-is-true rule as the clip flags.
          _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp != 0
          val _tmpPan: Float
          _tmpPan = _stmt.getDouble(_columnIndexOfPan).toFloat()
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          // The argument order must follow TimelineAudioClipEntity's constructor, which matches
          // the adapters' 19-column order.
          _item =
              TimelineAudioClipEntity(_tmpId,_tmpProjectId,_tmpAudioType,_tmpLinkedClipId,_tmpSourceUri,_tmpSourceFileName,_tmpSourceSampleRate,_tmpSourceChannels,_tmpSourceDurationUs,_tmpTimelinePositionUs,_tmpTrackIndex,_tmpSourceInUs,_tmpSourceOutUs,_tmpVolume,_tmpFadeInUs,_tmpFadeOutUs,_tmpMuted,_tmpPan,_tmpEnabled)
          _result.add(_item)
          _columnIndexOfMuted = _columnIndexOfMuted
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * observeAudioClipsForProject is a Flow over timeline_audio_clips with the same ordering. Writes
   * to timeline_clips alone do not re-emit it, even when an audio row's linkedClipId names a clip.
   */
  public override fun observeAudioClipsForProject(projectId: String): Flow<List<TimelineAudioClipEntity>> {
    val _sql: String = "SELECT * FROM timeline_audio_clips WHERE projectId = ? ORDER BY trackIndex ASC, timelinePositionUs ASC"
    return createFlow(__db, false, arrayOf("timeline_audio_clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bound projectId restricts each run to one project, but a write to any project's
        // audio rows still triggers a re-run.
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfAudioType: Int = getColumnIndexOrThrow(_stmt, "audioType")
        val _columnIndexOfLinkedClipId: Int = getColumnIndexOrThrow(_stmt, "linkedClipId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceFileName: Int = getColumnIndexOrThrow(_stmt, "sourceFileName")
        val _columnIndexOfSourceSampleRate: Int = getColumnIndexOrThrow(_stmt, "sourceSampleRate")
        val _columnIndexOfSourceChannels: Int = getColumnIndexOrThrow(_stmt, "sourceChannels")
        val _columnIndexOfSourceDurationUs: Int = getColumnIndexOrThrow(_stmt, "sourceDurationUs")
        val _columnIndexOfTimelinePositionUs: Int = getColumnIndexOrThrow(_stmt, "timelinePositionUs")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _columnIndexOfSourceInUs: Int = getColumnIndexOrThrow(_stmt, "sourceInUs")
        val _columnIndexOfSourceOutUs: Int = getColumnIndexOrThrow(_stmt, "sourceOutUs")
        val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
        val _columnIndexOfFadeInUs: Int = getColumnIndexOrThrow(_stmt, "fadeInUs")
        val _columnIndexOfFadeOutUs: Int = getColumnIndexOrThrow(_stmt, "fadeOutUs")
        var _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPan: Int = getColumnIndexOrThrow(_stmt, "pan")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<TimelineAudioClipEntity> = mutableListOf()
        // As in the one-shot reader, no matching rows give an empty list rather than null.
        while (_stmt.step()) {
          val _item: TimelineAudioClipEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpAudioType: Int
          _tmpAudioType = _stmt.getLong(_columnIndexOfAudioType).toInt()
          val _tmpLinkedClipId: String?
          if (_stmt.isNull(_columnIndexOfLinkedClipId)) {
            _tmpLinkedClipId = null
          } else {
            _tmpLinkedClipId = _stmt.getText(_columnIndexOfLinkedClipId)
          }
          val _tmpSourceUri: String?
          if (_stmt.isNull(_columnIndexOfSourceUri)) {
            _tmpSourceUri = null
          } else {
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          }
          val _tmpSourceFileName: String
          _tmpSourceFileName = _stmt.getText(_columnIndexOfSourceFileName)
          val _tmpSourceSampleRate: Int
          _tmpSourceSampleRate = _stmt.getLong(_columnIndexOfSourceSampleRate).toInt()
          val _tmpSourceChannels: Int
          _tmpSourceChannels = _stmt.getLong(_columnIndexOfSourceChannels).toInt()
          val _tmpSourceDurationUs: Long
          _tmpSourceDurationUs = _stmt.getLong(_columnIndexOfSourceDurationUs)
          val _tmpTimelinePositionUs: Long
          _tmpTimelinePositionUs = _stmt.getLong(_columnIndexOfTimelinePositionUs)
          val _tmpTrackIndex: Int
          _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          val _tmpSourceInUs: Long
          _tmpSourceInUs = _stmt.getLong(_columnIndexOfSourceInUs)
          val _tmpSourceOutUs: Long
          _tmpSourceOutUs = _stmt.getLong(_columnIndexOfSourceOutUs)
          val _tmpVolume: Float
          _tmpVolume = _stmt.getDouble(_columnIndexOfVolume).toFloat()
          val _tmpFadeInUs: Long
          _tmpFadeInUs = _stmt.getLong(_columnIndexOfFadeInUs)
          val _tmpFadeOutUs: Long
          _tmpFadeOutUs = _stmt.getLong(_columnIndexOfFadeOutUs)
          val _tmpMuted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp != 0
          val _tmpPan: Float
          _tmpPan = _stmt.getDouble(_columnIndexOfPan).toFloat()
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          _item =
              TimelineAudioClipEntity(_tmpId,_tmpProjectId,_tmpAudioType,_tmpLinkedClipId,_tmpSourceUri,_tmpSourceFileName,_tmpSourceSampleRate,_tmpSourceChannels,_tmpSourceDurationUs,_tmpTimelinePositionUs,_tmpTrackIndex,_tmpSourceInUs,_tmpSourceOutUs,_tmpVolume,_tmpFadeInUs,_tmpFadeOutUs,_tmpMuted,_tmpPan,_tmpEnabled)
          _result.add(_item)
          _columnIndexOfMuted = _columnIndexOfMuted
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * deleteProject removes only the timeline_projects row. The statement names no other table;
   * deleteAllClips and deleteAllAudioClips remove child rows by projectId.
   */
  public override suspend fun deleteProject(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timeline_projects WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      // A single step executes the DELETE. An id that matches nothing is not an error, and the
      // method returns normally.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * deleteClip removes one clip by id. The sortOrder values of the remaining clips are not
   * renumbered, so gaps can appear; for example, deleting order 1 from 0, 1, 2 leaves 0 and 2.
   */
  public override suspend fun deleteClip(clipId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timeline_clips WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, clipId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * deleteAllClips removes every clip whose projectId matches and leaves the project row and its
   * audio clips in place.
   */
  public override suspend fun deleteAllClips(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timeline_clips WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      // Because this is a write to timeline_clips, collectors of observeClipsForProject for any
      // project get a re-run after it commits.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * deleteAudioClip removes one audio row by id. Video clips that the row was linked to are not
   * touched.
   */
  public override suspend fun deleteAudioClip(audioClipId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timeline_audio_clips WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, audioClipId)
      // An unknown audioClipId deletes nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * deleteAllAudioClips clears all audio rows of the project, including rows whose linkedClipId
   * points at clips that still exist.
   */
  public override suspend fun deleteAllAudioClips(projectId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timeline_audio_clips WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, projectId)
      // This runs in its own transaction, separate from any clip deletion a caller makes before or
      // after it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports that this DAO needs no type converter classes. Every field here is stored as
     * INTEGER, REAL or TEXT through the built-in bind and get calls.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
