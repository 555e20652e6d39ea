/*
 * Converts TransitionType and AudioTrackType to and from Room integer columns, using each
 * constant's ordinal position in its enum.
 */
package com.lanlavel.timeline.db

import androidx.room.TypeConverter

class TimelineTypeConverters {
    @TypeConverter
    fun fromTransitionType(value: TransitionType): Int = value.ordinal

    @TypeConverter
    fun toTransitionType(value: Int): TransitionType =
        TransitionType.entries.getOrElse(value) { TransitionType.NONE }

    @TypeConverter
    fun fromAudioTrackType(value: AudioTrackType): Int = value.ordinal

    @TypeConverter
    fun toAudioTrackType(value: Int): AudioTrackType =
        AudioTrackType.entries.getOrElse(value) { AudioTrackType.MCRAW_ORIGINAL }
}
