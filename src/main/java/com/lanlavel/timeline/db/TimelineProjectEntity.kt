/*
 * Room row for one timeline project, holding its identity, timestamps, output size and frame rate,
 * plus optional thumbnail and gallery-tree locations.
 */
package com.lanlavel.timeline.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "timeline_projects")
data class TimelineProjectEntity(
    @PrimaryKey val id: String,
    val name: String,
    val createdAt: Long,
    val lastModifiedAt: Long,
    val outputWidth: Int,
    val outputHeight: Int,
    val outputFps: Double,
    val thumbnailPath: String? = null,
    val galleryTreeUri: String? = null,
    val colorProfile: Int = 0
)
