package com.lanlavel.timeline.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room database for the timeline package.
 */
@Database(
    entities = [
        TimelineProjectEntity::class,
        TimelineClipEntity::class,
        TimelineAudioClipEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class TimelineDatabase : RoomDatabase() {

    abstract fun timelineDao(): TimelineDao

    companion object {
        @Volatile
        private var INSTANCE: TimelineDatabase? = null

        /**
         * Obtain (or create) the singleton database instance.
         * Safe to call from any thread.
         */
        fun getInstance(context: Context): TimelineDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two instances.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity. Raising
                // the version without a migration erases saved projects.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TimelineDatabase::class.java,
                    "timeline_database"
                )
                    .fallbackToDestructiveMigration() // Schema changes drop and recreate the tables
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
