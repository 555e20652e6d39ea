package com.lanlavel.timeline.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TimelineDatabase_Impl : TimelineDatabase() {
  private val _timelineDao: Lazy<TimelineDao> = lazy {
    TimelineDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "56b480c56d011cd19ef7861a22cbcd45", "6848e07bf414b93869895c55eed60203") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `timeline_projects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, `outputWidth` INTEGER NOT NULL, `outputHeight` INTEGER NOT NULL, `outputFps` REAL NOT NULL, `thumbnailPath` TEXT, `galleryTreeUri` TEXT, `colorProfile` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `timeline_clips` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `sourceFileName` TEXT NOT NULL, `sourceWidth` INTEGER NOT NULL, `sourceHeight` INTEGER NOT NULL, `sourceFps` REAL NOT NULL, `sourceFrameCount` INTEGER NOT NULL, `sourceDurationUs` INTEGER NOT NULL, `sourceHasAudio` INTEGER NOT NULL, `sourceBayerPattern` INTEGER NOT NULL, `sourceBlackLevel` INTEGER NOT NULL, `sourceWhiteLevel` INTEGER NOT NULL, `sourceWbR` REAL NOT NULL, `sourceWbG` REAL NOT NULL, `sourceWbB` REAL NOT NULL, `timelinePositionUs` INTEGER NOT NULL, `trackIndex` INTEGER NOT NULL, `sourceInFrame` INTEGER NOT NULL, `sourceOutFrame` INTEGER NOT NULL, `speed` REAL NOT NULL, `editParametersJson` TEXT NOT NULL, `transitionInType` INTEGER NOT NULL, `transitionInDurationUs` INTEGER NOT NULL, `opacity` REAL NOT NULL, `enabled` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `timeline_projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_clips_projectId` ON `timeline_clips` (`projectId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `timeline_audio_clips` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `audioType` INTEGER NOT NULL, `linkedClipId` TEXT, `sourceUri` TEXT, `sourceFileName` TEXT NOT NULL, `sourceSampleRate` INTEGER NOT NULL, `sourceChannels` INTEGER NOT NULL, `sourceDurationUs` INTEGER NOT NULL, `timelinePositionUs` INTEGER NOT NULL, `trackIndex` INTEGER NOT NULL, `sourceInUs` INTEGER NOT NULL, `sourceOutUs` INTEGER NOT NULL, `volume` REAL NOT NULL, `fadeInUs` INTEGER NOT NULL, `fadeOutUs` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `pan` REAL NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`projectId`) REFERENCES `timeline_projects`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_audio_clips_projectId` ON `timeline_audio_clips` (`projectId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '56b480c56d011cd19ef7861a22cbcd45')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `timeline_projects`")
        connection.execSQL("DROP TABLE IF EXISTS `timeline_clips`")
        connection.execSQL("DROP TABLE IF EXISTS `timeline_audio_clips`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsTimelineProjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTimelineProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsTimelineProjects.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsTimelineProjects.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsTimelineProjects.put("lastModifiedAt", TableInfo.Column("lastModifiedAt",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineProjects.put("outputWidth", TableInfo.Column("outputWidth", "INTEGER", true,
            0, null, 1))
        _columnsTimelineProjects.put("outputHeight", TableInfo.Column("outputHeight", "INTEGER",
            true, 0, null, 1))
        _columnsTimelineProjects.put("outputFps", TableInfo.Column("outputFps", "REAL", true, 0,
            null, 1))
        _columnsTimelineProjects.put("thumbnailPath", TableInfo.Column("thumbnailPath", "TEXT",
            false, 0, null, 1))
        _columnsTimelineProjects.put("galleryTreeUri", TableInfo.Column("galleryTreeUri", "TEXT",
            false, 0, null, 1))
        _columnsTimelineProjects.put("colorProfile", TableInfo.Column("colorProfile", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysTimelineProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTimelineProjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTimelineProjects: TableInfo = TableInfo("timeline_projects",
            _columnsTimelineProjects, _foreignKeysTimelineProjects, _indicesTimelineProjects)
        val _existingTimelineProjects: TableInfo = read(connection, "timeline_projects")
        if (!_infoTimelineProjects.equals(_existingTimelineProjects)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |timeline_projects(com.lanlavel.timeline.db.TimelineProjectEntity).
              | Expected:
              |""".trimMargin() + _infoTimelineProjects + """
              |
              | Found:
              |""".trimMargin() + _existingTimelineProjects)
        }
        val _columnsTimelineClips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTimelineClips.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsTimelineClips.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null,
            1))
        _columnsTimelineClips.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null,
            1))
        _columnsTimelineClips.put("sourceFileName", TableInfo.Column("sourceFileName", "TEXT", true,
            0, null, 1))
        _columnsTimelineClips.put("sourceWidth", TableInfo.Column("sourceWidth", "INTEGER", true, 0,
            null, 1))
        _columnsTimelineClips.put("sourceHeight", TableInfo.Column("sourceHeight", "INTEGER", true,
            0, null, 1))
        _columnsTimelineClips.put("sourceFps", TableInfo.Column("sourceFps", "REAL", true, 0, null,
            1))
        _columnsTimelineClips.put("sourceFrameCount", TableInfo.Column("sourceFrameCount",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("sourceDurationUs", TableInfo.Column("sourceDurationUs",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("sourceHasAudio", TableInfo.Column("sourceHasAudio", "INTEGER",
            true, 0, null, 1))
        _columnsTimelineClips.put("sourceBayerPattern", TableInfo.Column("sourceBayerPattern",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("sourceBlackLevel", TableInfo.Column("sourceBlackLevel",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("sourceWhiteLevel", TableInfo.Column("sourceWhiteLevel",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("sourceWbR", TableInfo.Column("sourceWbR", "REAL", true, 0, null,
            1))
        _columnsTimelineClips.put("sourceWbG", TableInfo.Column("sourceWbG", "REAL", true, 0, null,
            1))
        _columnsTimelineClips.put("sourceWbB", TableInfo.Column("sourceWbB", "REAL", true, 0, null,
            1))
        _columnsTimelineClips.put("timelinePositionUs", TableInfo.Column("timelinePositionUs",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("trackIndex", TableInfo.Column("trackIndex", "INTEGER", true, 0,
            null, 1))
        _columnsTimelineClips.put("sourceInFrame", TableInfo.Column("sourceInFrame", "INTEGER",
            true, 0, null, 1))
        _columnsTimelineClips.put("sourceOutFrame", TableInfo.Column("sourceOutFrame", "INTEGER",
            true, 0, null, 1))
        _columnsTimelineClips.put("speed", TableInfo.Column("speed", "REAL", true, 0, null, 1))
        _columnsTimelineClips.put("editParametersJson", TableInfo.Column("editParametersJson",
            "TEXT", true, 0, null, 1))
        _columnsTimelineClips.put("transitionInType", TableInfo.Column("transitionInType",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("transitionInDurationUs", TableInfo.Column("transitionInDurationUs",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineClips.put("opacity", TableInfo.Column("opacity", "REAL", true, 0, null, 1))
        _columnsTimelineClips.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            1))
        _columnsTimelineClips.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysTimelineClips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTimelineClips.add(TableInfo.ForeignKey("timeline_projects", "CASCADE",
            "NO ACTION", listOf("projectId"), listOf("id")))
        val _indicesTimelineClips: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTimelineClips.add(TableInfo.Index("index_timeline_clips_projectId", false,
            listOf("projectId"), listOf("ASC")))
        val _infoTimelineClips: TableInfo = TableInfo("timeline_clips", _columnsTimelineClips,
            _foreignKeysTimelineClips, _indicesTimelineClips)
        val _existingTimelineClips: TableInfo = read(connection, "timeline_clips")
        if (!_infoTimelineClips.equals(_existingTimelineClips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |timeline_clips(com.lanlavel.timeline.db.TimelineClipEntity).
              | Expected:
              |""".trimMargin() + _infoTimelineClips + """
              |
              | Found:
              |""".trimMargin() + _existingTimelineClips)
        }
        val _columnsTimelineAudioClips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTimelineAudioClips.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsTimelineAudioClips.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0,
            null, 1))
        _columnsTimelineAudioClips.put("audioType", TableInfo.Column("audioType", "INTEGER", true,
            0, null, 1))
        _columnsTimelineAudioClips.put("linkedClipId", TableInfo.Column("linkedClipId", "TEXT",
            false, 0, null, 1))
        _columnsTimelineAudioClips.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", false, 0,
            null, 1))
        _columnsTimelineAudioClips.put("sourceFileName", TableInfo.Column("sourceFileName", "TEXT",
            true, 0, null, 1))
        _columnsTimelineAudioClips.put("sourceSampleRate", TableInfo.Column("sourceSampleRate",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineAudioClips.put("sourceChannels", TableInfo.Column("sourceChannels",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineAudioClips.put("sourceDurationUs", TableInfo.Column("sourceDurationUs",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineAudioClips.put("timelinePositionUs", TableInfo.Column("timelinePositionUs",
            "INTEGER", true, 0, null, 1))
        _columnsTimelineAudioClips.put("trackIndex", TableInfo.Column("trackIndex", "INTEGER", true,
            0, null, 1))
        _columnsTimelineAudioClips.put("sourceInUs", TableInfo.Column("sourceInUs", "INTEGER", true,
            0, null, 1))
        _columnsTimelineAudioClips.put("sourceOutUs", TableInfo.Column("sourceOutUs", "INTEGER",
            true, 0, null, 1))
        _columnsTimelineAudioClips.put("volume", TableInfo.Column("volume", "REAL", true, 0, null,
            1))
        _columnsTimelineAudioClips.put("fadeInUs", TableInfo.Column("fadeInUs", "INTEGER", true, 0,
            null, 1))
        _columnsTimelineAudioClips.put("fadeOutUs", TableInfo.Column("fadeOutUs", "INTEGER", true,
            0, null, 1))
        _columnsTimelineAudioClips.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
            1))
        _columnsTimelineAudioClips.put("pan", TableInfo.Column("pan", "REAL", true, 0, null, 1))
        _columnsTimelineAudioClips.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysTimelineAudioClips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTimelineAudioClips.add(TableInfo.ForeignKey("timeline_projects", "CASCADE",
            "NO ACTION", listOf("projectId"), listOf("id")))
        val _indicesTimelineAudioClips: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTimelineAudioClips.add(TableInfo.Index("index_timeline_audio_clips_projectId",
            false, listOf("projectId"), listOf("ASC")))
        val _infoTimelineAudioClips: TableInfo = TableInfo("timeline_audio_clips",
            _columnsTimelineAudioClips, _foreignKeysTimelineAudioClips, _indicesTimelineAudioClips)
        val _existingTimelineAudioClips: TableInfo = read(connection, "timeline_audio_clips")
        if (!_infoTimelineAudioClips.equals(_existingTimelineAudioClips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |timeline_audio_clips(com.lanlavel.timeline.db.TimelineAudioClipEntity).
              | Expected:
              |""".trimMargin() + _infoTimelineAudioClips + """
              |
              | Found:
              |""".trimMargin() + _existingTimelineAudioClips)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "timeline_projects",
        "timeline_clips", "timeline_audio_clips")
  }

  public override fun clearAllTables() {
    super.performClear(true, "timeline_projects", "timeline_clips", "timeline_audio_clips")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TimelineDao::class, TimelineDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun timelineDao(): TimelineDao = _timelineDao.value
}
