/*
 * Keeps an in-memory list of export jobs, exposed as StateFlows. Queued video exports run one at a
 * time through a foreground service, while single-frame photo exports run directly in a background
 * coroutine. A video job enters through enqueue and starts through startNext, which raises
 * isExporting and sets currentJob. The service then reports back through updateProgress and a
 * terminal call (completeJob, completeJobWithWarning, failJob or markJobCancelled), which lowers
 * those flags so a later startNext can pick the next job. Finished jobs are written to
 * PreferencesManager and read back by loadPersistedHistory. A side map holds a
 * ParcelFileDescriptor per job id until the export takes it or the job is failed, cancelled or
 * removed.
 */
package com.lanlavel.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.EditParameters
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Singleton managing the export job queue.
 *
 * Job state is held in StateFlows that are updated atomically.
 * Jobs are processed sequentially in FIFO order.
 * Persists completed/cancelled/failed jobs to disk via PreferencesManager.
 */
object ExportQueueManager {

    /**
     * SupervisorJob keeps one failing photo-export coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val exportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The full job list, changed only through update {} so writes from the IO coroutine and from
     * callers each apply as one step. enqueue appends at the end, while photo jobs are prepended
     * at the front.
     */
    private val _jobs = MutableStateFlow<List<ExportJob>>(emptyList())
    val jobs: StateFlow<List<ExportJob>> = _jobs.asStateFlow()

    /**
     * Set by startNext and cleared by terminal calls; photo exports never set it.
     */
    private val _currentJob = MutableStateFlow<ExportJob?>(null)
    val currentJob: StateFlow<ExportJob?> = _currentJob.asStateFlow()

    /**
     * Gate read by startNext. Photo exports never touch it, so one can run alongside a video
     * export.
     */
    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()

    // File descriptors held per job until the export takes them
    private val jobFileDescriptors = mutableMapOf<String, android.os.ParcelFileDescriptor>()

    /**
     * Keeps a duplicate so the caller may close its own descriptor. If dup throws, the caller's
     * instance is stored instead and closing it would also close the stored entry.
     */
    fun storeFileDescriptor(jobId: String, pfd: android.os.ParcelFileDescriptor) {
        try {
            jobFileDescriptors[jobId] = pfd.dup()
        } catch (e: Exception) {
            // If dup fails, store original
            jobFileDescriptors[jobId] = pfd
        }
    }

    /**
     * Removes without closing, so ownership passes to the caller; a later clearFileDescriptor for
     * this id finds nothing to close.
     */
    fun takeFileDescriptor(jobId: String): android.os.ParcelFileDescriptor? {
        return jobFileDescriptors.remove(jobId)
    }

    /**
     * Closes and forgets the descriptor; does nothing if the id has none.
     */
    fun clearFileDescriptor(jobId: String) {
        jobFileDescriptors.remove(jobId)?.close()
    }

    fun hasFileDescriptor(jobId: String): Boolean {
        return jobFileDescriptors.containsKey(jobId)
    }

    /**
     * Returns a fresh duplicate owned by the caller and leaves the stored descriptor in place;
     * null when the id has none.
     */
    @Throws(IOException::class)
    fun duplicateFileDescriptor(jobId: String): android.os.ParcelFileDescriptor? {
        return jobFileDescriptors[jobId]?.dup()
    }

    /**
     * Adds a job to the queue.
     */
    fun enqueue(config: ExportConfig): ExportJob {
        // Only adds the job; nothing runs until startNext, which serves the first QUEUED entry in
        // list order.
        val job = ExportJob(config = config)
        _jobs.update { current -> current + job }
        return job
    }

    /** Adds a photo export job to the queue for UI tracking (already finished). */
    fun addPhotoJob(entry: PreferencesManager.JobEntry) {
        // Persisted first, so the entry is stored even if building the in-memory job below throws.
        PreferencesManager.saveJob(entry)
        // Add to in-memory queue
        try {
            // An empty stored URI becomes Uri.EMPTY rather than being parsed.
            val sourceUri = if (entry.sourceUri.isNotEmpty()) Uri.parse(entry.sourceUri) else Uri.EMPTY
            // A fromJson failure here falls to the outer catch, leaving the entry persisted but
            // not shown in jobs.
            val editParams = if (!entry.editParametersJson.isNullOrEmpty()) EditParameters.fromJson(entry.editParametersJson) else EditParameters.DEFAULT
            // Fixed values fill the fields a photo entry does not record; frameCount = 1 is what
            // saveJobToHistory and completeJob read as a photo export.
            val config = ExportConfig(
                sourceUri = sourceUri,
                sourceFileName = entry.sourceFileName,
                codec = ExportCodec.H264,
                quality = QualityPreset.STANDARD,
                resolution = ExportResolution.Original(0, 0),
                outputUri = null, includeAudio = false,
                frameCount = 1,
                fps = 1.0, durationUs = 0L,
                editParameters = editParams
            )
            // Any status string other than the three listed is treated as COMPLETED.
            val job = ExportJob(
                id = entry.id,
                config = config,
                status = when (entry.status) {
                    "COMPLETED" -> ExportStatus.COMPLETED
                    "FAILED" -> ExportStatus.FAILED
                    "CANCELLED" -> ExportStatus.CANCELLED
                    else -> ExportStatus.COMPLETED
                },
                completedAt = entry.completedAt,
                outputPath = entry.outputPath,
                errorMessage = entry.errorMessage
            )
            // Prepends and drops any job with the same id, so re-adding an entry replaces it and
            // moves it to the front.
            _jobs.update { current -> listOf(job) + current.filter { it.id != entry.id } }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /** Starts a UI-tracked photo export job and runs it async. */
    fun startPhotoExport(
        sourceFileName: String,
        sourceUri: Uri,
        formatName: String,
        resolution: String,
        editParams: EditParameters,
        frameIndex: Int,
        exportTask: suspend (onProgress: (Float) -> Unit) -> Result<Uri>
    ): String {
        // The returned id is the only handle the caller gets for tracking or cancelling this job.
        val jobId = UUID.randomUUID().toString()
        // Parse resolution string to get actual dimensions
        val resParts = resolution.split("x")
        val parsedWidth = if (resParts.size == 2) resParts[0].toIntOrNull() ?: 0 else 0
        val parsedHeight = if (resParts.size == 2) resParts[1].toIntOrNull() ?: 0 else 0
        val config = ExportConfig(
            sourceUri = sourceUri,
            sourceFileName = sourceFileName,
            codec = com.lanlavel.export.ExportCodec.H264,
            quality = com.lanlavel.export.QualityPreset.STANDARD,
            resolution = com.lanlavel.export.ExportResolution.Original(parsedWidth, parsedHeight),
            outputUri = null, includeAudio = false,
            frameCount = 1,
            fps = 1.0, durationUs = 0L,
            editParameters = editParams
        )
        // Created directly as ENCODING, never QUEUED, so startNext ignores it and isExporting
        // stays false.
        val job = ExportJob(
            id = jobId,
            config = config,
            status = ExportStatus.ENCODING,
            progress = ExportProgress(currentFrame = 0, percentage = 0, totalFrames = 1, phase = "$formatName • $resolution")
        )
        // Prepended so the newest photo export appears first.
        _jobs.update { current -> listOf(job) + current }

        // Base of every phase label; progress and outcome append a stage after it.
        val formatLabel = "$formatName • $resolution"

        // Run export async
        exportScope.launch {
            try {
                // The task reports a 0..1 fraction, truncated to a whole percent. For example,
                // 0.25 gives 25 and "Preparing...", 0.5 gives "Processing...", and 0.7 or more
                // gives "Saving...".
                val result = exportTask { progress ->
                    val pct = (progress * 100).toInt()
                    val phase = when {
                        pct < 30 -> "Preparing..."
                        pct < 70 -> "Processing..."
                        else -> "Saving..."
                    }
                    // Only percentage and phase change; the status stays ENCODING until the result
                    // arrives.
                    _jobs.update { current ->
                        current.map { j ->
                            if (j.id == jobId) j.copy(
                                progress = j.progress.copy(
                                    percentage = pct,
                                    phase = "$formatLabel • $phase"
                                )
                            ) else j
                        }
                    }
                }
                // A returned Result decides the outcome: success stores the output URI and 100
                // percent, failure stores the error message. Both write a persisted entry with
                // isPhotoExport true and the caller's frameIndex.
                result.fold(
                    onSuccess = { uri ->
                        _jobs.update { current ->
                            current.map { j ->
                                if (j.id == jobId) j.copy(
                                    status = ExportStatus.COMPLETED,
                                    progress = j.progress.copy(percentage = 100, phase = formatLabel),
                                    completedAt = System.currentTimeMillis(),
                                    outputPath = uri.toString()
                                ) else j
                            }
                        }
                        // Persist
                        PreferencesManager.saveJob(PreferencesManager.JobEntry(
                            id = jobId, sourceFileName = sourceFileName,
                            sourceUri = sourceUri.toString(), codecName = formatName,
                            resolution = resolution, status = "COMPLETED",
                            completedAt = System.currentTimeMillis(),
                            outputPath = uri.toString(), errorMessage = null,
                            editParametersJson = editParams.toJson(),
                            isPhotoExport = true, frameIndex = frameIndex
                        ))
                    },
                    onFailure = { error ->
                        _jobs.update { current ->
                            current.map { j ->
                                if (j.id == jobId) j.copy(
                                    status = ExportStatus.FAILED,
                                    progress = j.progress.copy(phase = "$formatLabel • Failed"),
                                    completedAt = System.currentTimeMillis(),
                                    errorMessage = error.message
                                ) else j
                            }
                        }
                        PreferencesManager.saveJob(PreferencesManager.JobEntry(
                            id = jobId, sourceFileName = sourceFileName,
                            sourceUri = sourceUri.toString(), codecName = formatName,
                            resolution = resolution, status = "FAILED",
                            completedAt = System.currentTimeMillis(),
                            outputPath = null,
                            errorMessage = error.message, editParametersJson = editParams.toJson(),
                            isPhotoExport = true, frameIndex = frameIndex
                        ))
                    }
                )
            } catch (e: Exception) {
                // Covers exceptions thrown by exportTask itself rather than returned as a failure.
                // Unlike onFailure, nothing is written to PreferencesManager here, so this outcome
                // is absent from persisted history.
                _jobs.update { current ->
                    current.map { j ->
                        if (j.id == jobId) j.copy(
                            status = ExportStatus.FAILED,
                            progress = j.progress.copy(phase = "$formatLabel • Failed"),
                            completedAt = System.currentTimeMillis(),
                            errorMessage = e.message ?: "Unknown error"
                        ) else j
                    }
                }
            }
        }
        // Returns as soon as the coroutine is launched; the export continues in the background.
        return jobId
    }

    /**
     * Starts processing the next queued job.
     * Safe to call multiple times - only one job processes at a time.
     */
    fun startNext(context: Context) {
        // While a job is exporting this returns without effect, which keeps at most one service
        // export running from this entry point.
        if (_isExporting.value) return

        // First QUEUED entry in list order; photo jobs never qualify.
        val next = _jobs.value.firstOrNull { it.status == ExportStatus.QUEUED }
        if (next != null) {
            // Flags are raised before the service starts, so a second startNext right after sees
            // isExporting and returns.
            _isExporting.value = true
            _currentJob.value = next
            // PREPARING is not terminal, so updateJobStatus leaves the flags just set untouched.
            updateJobStatus(next.id, ExportStatus.PREPARING)
            // The id is passed so the service can report progress and outcome back against this
            // job.
            ExportForegroundService.startExport(context, next.config, next.id)
        }
    }

    /**
     * Updates a job's status in the queue.
     */
    fun updateJobStatus(jobId: String, status: ExportStatus) {
        _jobs.update { current ->
            current.map { job ->
                if (job.id == jobId) {
                    job.copy(
                        status = status,
                        startedAt = if (status == ExportStatus.ENCODING && job.startedAt == null) {
                            System.currentTimeMillis()
                        } else job.startedAt,
                        completedAt = when (status) {
                            // CANCELLED keeps the existing completedAt; only COMPLETED and FAILED
                            // stamp the current time.
                            ExportStatus.COMPLETED, ExportStatus.FAILED -> System.currentTimeMillis()
                            else -> job.completedAt
                        }
                    )
                } else job
            }
        }

        // Release the current job once it reaches a terminal state
        if (status == ExportStatus.COMPLETED || status == ExportStatus.FAILED || status == ExportStatus.CANCELLED) {
            // Flags are cleared for any job id reaching a terminal state, not only the current
            // one; nothing is persisted here.
            _isExporting.value = false
            _currentJob.value = null
        }
    }

    /**
     * Updates job progress during encoding.
     */
    fun updateProgress(
        jobId: String,
        currentFrame: Int,
        totalFrames: Int,
        currentFps: Float,
        averageFps: Float,
        elapsedMs: Long,
        remainingMs: Long,
        encodedBytes: Long,
        phase: String
    ) {
        // Integer division truncates: 45 of 300 frames gives 4500 / 300 = 15. totalFrames of 0
        // gives 0 instead of dividing.
        val percentage = if (totalFrames > 0) (currentFrame * 100 / totalFrames) else 0

        // Cancelled jobs are skipped, so progress arriving after a cancel does not bring the job
        // back to ENCODING.
        _jobs.update { current ->
            current.map { job ->
                if (job.id == jobId && job.status != ExportStatus.CANCELLED) {
                    // Every progress update for a job that is not cancelled sets the status to
                    // ENCODING.
                    job.copy(
                        status = ExportStatus.ENCODING,
                        progress = ExportProgress(
                            currentFrame = currentFrame,
                            totalFrames = totalFrames,
                            percentage = percentage,
                            currentFps = currentFps,
                            averageFps = averageFps,
                            elapsedTimeMs = elapsedMs,
                            estimatedRemainingMs = remainingMs,
                            encodedBytes = encodedBytes,
                            phase = phase
                        )
                    )
                } else job
            }
        }

        // Also update currentJob if it matches
        _currentJob.update { job ->
            if (job?.id == jobId) {
                // Only progress is copied into currentJob. Its status remains that of the snapshot
                // taken by startNext, since no method here updates currentJob's status.
                job.copy(
                    progress = ExportProgress(
                        currentFrame = currentFrame,
                        totalFrames = totalFrames,
                        percentage = percentage,
                        currentFps = currentFps,
                        averageFps = averageFps,
                        elapsedTimeMs = elapsedMs,
                        estimatedRemainingMs = remainingMs,
                        encodedBytes = encodedBytes,
                        phase = phase
                    )
                )
            } else job
        }
    }

    /**
     * Marks a job as completed.
     * For photo exports (frameCount=1), normalizes the source filename from VIDEO to PHOTO.
     */
    fun completeJob(jobId: String, outputPath: String) {
        // Matching on id, so an unknown jobId changes no job, yet the flags below are still
        // cleared.
        _jobs.update { current ->
            current.map { job ->
                if (job.id == jobId) {
                    // Normalize sourceFileName for photo exports
                    val fixedConfig = if (job.config.frameCount == 1) {
                        // Replaces every match case-insensitively with uppercase text, for example
                        // "video_0012.mp4" becomes "PHOTO_0012.mp4".
                        val fixedName = job.config.sourceFileName.replace("VIDEO", "PHOTO", ignoreCase = true)
                        job.config.copy(sourceFileName = fixedName)
                    } else {
                        job.config
                    }
                    val updated = job.copy(
                        config = fixedConfig,
                        status = ExportStatus.COMPLETED,
                        progress = job.progress.copy(percentage = 100),
                        completedAt = System.currentTimeMillis(),
                        outputPath = outputPath
                    )
                    // The stored entry carries the renamed file name and completion time.
                    saveJobToHistory(updated)
                    updated
                } else job
            }
        }
        // Cleared unconditionally, even when jobId is not the current job.
        _isExporting.value = false
        _currentJob.value = null
    }

    /** Marks a job as completed with a warning message. */
    fun completeJobWithWarning(jobId: String, outputPath: String, warningMessage: String) {
        // Same steps as completeJob, with warningMessage added to the job and its persisted entry.
        _jobs.update { current ->
            current.map { job ->
                if (job.id == jobId) {
                    // Normalize sourceFileName for photo exports
                    val fixedConfig = if (job.config.frameCount == 1) {
                        // Same VIDEO-to-PHOTO renaming as completeJob for single-frame jobs.
                        val fixedName = job.config.sourceFileName.replace("VIDEO", "PHOTO", ignoreCase = true)
                        job.config.copy(sourceFileName = fixedName)
                    } else {
                        job.config
                    }
                    val updated = job.copy(
                        config = fixedConfig,
                        status = ExportStatus.COMPLETED,
                        progress = job.progress.copy(percentage = 100),
                        completedAt = System.currentTimeMillis(),
                        outputPath = outputPath,
                        warningMessage = warningMessage
                    )
                    // Written with COMPLETED status; the warning text lives only on the in-memory
                    // job.
                    saveJobToHistory(updated)
                    updated
                } else job
            }
        }
        // Cleared unconditionally, as in completeJob.
        _isExporting.value = false
        _currentJob.value = null
    }

    /**
     * Marks a job as failed.
     */
    fun failJob(jobId: String, error: String) {
        // The descriptor is closed before the job is marked, whether or not the service still
        // holds a duplicate.
        clearFileDescriptor(jobId)
        _jobs.update { current ->
            current.map { job ->
                if (job.id == jobId) {
                    // Progress is left as last reported, so the job shows where the export
                    // stopped.
                    val updated = job.copy(
                        status = ExportStatus.FAILED,
                        completedAt = System.currentTimeMillis(),
                        errorMessage = error
                    )
                    saveJobToHistory(updated)
                    updated
                } else job
            }
        }
        // Cleared unconditionally, so startNext can move on after the failure.
        _isExporting.value = false
        _currentJob.value = null
    }

    /**
     * Cancels a job.
     */
    fun cancelJob(context: Context, jobId: String) {
        // If this job is currently encoding, signal the foreground service to stop
        val job = _jobs.value.find { it.id == jobId }
        // The broadcast goes out only for a running job; a QUEUED job is just marked below.
        if (job?.status == ExportStatus.ENCODING || job?.status == ExportStatus.PREPARING) {
            // Setting the package limits delivery to receivers in this app.
            val intent = Intent("com.lanlavel.action.CANCEL_EXPORT").apply {
                `package` = context.packageName
            }
            context.sendBroadcast(intent)
        }
        // Runs whether or not a broadcast was sent, so the list shows CANCELLED immediately.
        markJobCancelled(jobId)
    }

    /**
     * Marks a job as cancelled without sending a broadcast to the service.
     */
    fun markJobCancelled(jobId: String) {
        _jobs.update { current ->
            current.map { job ->
                if (job.id == jobId && (job.status == ExportStatus.QUEUED || job.status == ExportStatus.ENCODING || job.status == ExportStatus.PREPARING)) {
                    val updated = job.copy(status = ExportStatus.CANCELLED, completedAt = System.currentTimeMillis())
                    saveJobToHistory(updated)
                    updated
                } else job
            }
        }
        // Closed once the job shows cancelled, so an export that breaks off on it ends cancelled
        clearFileDescriptor(jobId)
        // Unlike the completion and failure calls, the flags are cleared only when this job is the
        // current one.
        if (_currentJob.value?.id == jobId) {
            _isExporting.value = false
            _currentJob.value = null
        }
    }

    /**
     * Removes a job from the queue (clears from history).
     */
    fun removeJob(jobId: String) {
        // Removes only the in-memory job; the persisted entry remains, so loadPersistedHistory can
        // restore it. deleteJobPersisted removes both.
        clearFileDescriptor(jobId)
        _jobs.update { current ->
            current.filter { it.id != jobId }
        }
    }

    /**
     * Clears all completed, failed, and cancelled jobs from the queue.
     */
    fun clearHistory() {
        // In-memory only; active jobs stay in the list.
        _jobs.update { current ->
            current.filter { job ->
                job.status == ExportStatus.QUEUED ||
                job.status == ExportStatus.ENCODING ||
                job.status == ExportStatus.PREPARING
            }
        }
    }

    /**
     * Returns the number of completed exports.
     */
    fun getCompletedCount(): Int {
        // Counts in-memory jobs, including any loaded from history.
        return _jobs.value.count { it.status == ExportStatus.COMPLETED }
    }

    /**
     * Returns the number of pending (queued) exports.
     */
    fun getPendingCount(): Int {
        // PREPARING and ENCODING jobs are not counted as pending.
        return _jobs.value.count { it.status == ExportStatus.QUEUED }
    }

    /**
     * Loads persisted export history from disk.
     */
    fun loadPersistedHistory() {
        val persisted = PreferencesManager.loadJobs()
        // With nothing stored, the in-memory list is left unchanged.
        if (persisted.isEmpty()) return

        // Only add persisted jobs that aren't already in the queue
        // (avoid duplicates from the current session)
        val persistedJobs = persisted.mapNotNull { entry ->
            try {
                // An unparseable URI becomes Uri.EMPTY instead of dropping the entry.
                val uri = if (entry.sourceUri.isNotEmpty()) {
                    try { Uri.parse(entry.sourceUri) } catch (_: Exception) { Uri.EMPTY }
                } else {
                    Uri.EMPTY
                }

                // Unreadable edit JSON falls back to EditParameters.DEFAULT.
                val editParams = if (!entry.editParametersJson.isNullOrEmpty()) {
                    try { EditParameters.fromJson(entry.editParametersJson) } catch (_: Exception) { EditParameters.DEFAULT }
                } else {
                    EditParameters.DEFAULT
                }

                // Unknown stored statuses load as COMPLETED, as in addPhotoJob.
                val status = when (entry.status) {
                    "COMPLETED" -> ExportStatus.COMPLETED
                    "FAILED" -> ExportStatus.FAILED
                    "CANCELLED" -> ExportStatus.CANCELLED
                    else -> ExportStatus.COMPLETED
                }

                // frameCount 1 restores the photo marker; all other entries get 0 frames and 0.0
                // fps.
                ExportJob(
                    id = entry.id,
                    config = ExportConfig(
                        sourceUri = uri,
                        sourceFileName = entry.sourceFileName,
                        codec = ExportCodec.H264,
                        quality = QualityPreset.STANDARD,
                        resolution = ExportResolution.Original(0, 0),
                        outputUri = null, includeAudio = false,
                        frameCount = if (entry.isPhotoExport) 1 else 0,
                        fps = 0.0, durationUs = 0L,
                        editParameters = editParams,
                        lutStrength = entry.lutStrength
                    ),
                    status = status,
                    completedAt = entry.completedAt,
                    outputPath = entry.outputPath,
                    errorMessage = entry.errorMessage
                )
            } catch (_: Exception) {
                // An entry that still fails to convert is skipped rather than failing the whole
                // load.
                null
            }
        }

        _jobs.update { current ->
            val existingIds = current.map { it.id }.toSet()
            // On an id clash the in-memory job wins; loaded jobs are appended after the current
            // ones.
            current + persistedJobs.filter { it.id !in existingIds }
        }
    }

    /**
     * Saves a completed/failed/cancelled job to persistent storage.
     */
    private fun saveJobToHistory(job: ExportJob) {
        // Effective bitrate stored with the history entry
        val effectiveBitrateMbps: Double? = when (job.config.codec) {
            // APV uses the custom bitrate, else the preset's APV rate. The H264 and HEVC codecs
            // store only a custom bitrate, which may be null, and any other codec stores null.
            ExportCodec.APV -> job.config.customApvBitrateMbps
                ?: job.config.quality.apvBitrateMbps.toDouble()
            ExportCodec.H264, ExportCodec.HEVC_8BIT, ExportCodec.HEVC_10BIT ->
                job.config.customBitrateMbps
            else -> null
        }

        // Resolution is saved as "WIDTHxHEIGHT", and a missing completedAt falls back to the
        // current time.
        PreferencesManager.saveJob(
            PreferencesManager.JobEntry(
                id = job.id,
                sourceFileName = job.config.sourceFileName,
                sourceUri = job.config.sourceUri.toString(),
                codecName = job.config.codec.displayName,
                resolution = "${job.config.resolution.width}x${job.config.resolution.height}",
                status = job.status.name,
                completedAt = job.completedAt ?: System.currentTimeMillis(),
                outputPath = job.outputPath,
                errorMessage = job.errorMessage,
                editParametersJson = job.config.editParameters.toJson(),
                isPhotoExport = job.config.frameCount == 1,
                frameIndex = 0, // Frame index not available in job config for queue jobs
                lutStrength = job.config.lutStrength,
                bitrateMbps = effectiveBitrateMbps,
                qualityPreset = job.config.quality.displayName
            )
        )
    }

    /**
     * Gets a persisted job entry by ID.
     */
    fun getJobEntry(jobId: String): PreferencesManager.JobEntry? {
        // Reads from persisted storage, so it can return a job no longer in the in-memory list.
        return PreferencesManager.getJobById(jobId)
    }

    /**
     * Clears all persisted job history from disk.
     */
    fun clearHistoryPersisted() {
        // Persisted entries go first, including those of jobs still active in memory; then the
        // in-memory terminal jobs are cleared.
        PreferencesManager.clearAllJobs()
        clearHistory()
    }

    /**
     * Deletes a specific job from persisted storage.
     */
    fun deleteJobPersisted(jobId: String) {
        // Deletes from storage, then removes the in-memory job and closes any descriptor held for
        // it.
        PreferencesManager.deleteJob(jobId)
        removeJob(jobId)
    }
}
