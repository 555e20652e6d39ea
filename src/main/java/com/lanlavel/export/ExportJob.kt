package com.lanlavel.export

import java.util.UUID

/**
 * Complete state for an export job
 */
data class ExportJob(
    val id: String = UUID.randomUUID().toString(),
    val config: ExportConfig,
    val status: ExportStatus = ExportStatus.QUEUED,
    val progress: ExportProgress = ExportProgress(),
    // Timestamps
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    // Output
    val outputPath: String? = null,
    val errorMessage: String? = null,
    val warningMessage: String? = null,  // Non-fatal warning
)
