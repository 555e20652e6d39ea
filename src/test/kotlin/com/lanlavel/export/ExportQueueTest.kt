/*
 * Checks the export queue's rules for finished and cancelled jobs without running an export.
 * History reloaded through loadPersistedHistory keeps each job's final status, and cancelling a
 * queued job leaves the running one in place. setUp also calls the @After method clear, so each
 * test starts with no jobs in memory or in stored history even if an earlier test left some
 * behind. The jobs point at files that are never opened.
 */
package com.lanlavel.export

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.PreferencesManager
import com.lanlavel.PreferencesManager.JobEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The queue's rules that the export queue screen rests on. */
@RunWith(RobolectricTestRunner::class)
class ExportQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        PreferencesManager.init(context)
        clear()
    }

    @After
    fun clear() {
        // Each job is cancelled before it is removed, and the stored entries are cleared
        // afterwards, so nothing comes back on reload.
        ExportQueueManager.jobs.value.forEach { ExportQueueManager.cancelJob(context, it.id) }
        ExportQueueManager.jobs.value.forEach { ExportQueueManager.removeJob(it.id) }
        PreferencesManager.clearAllJobs()
    }

    private fun status(id: String) = ExportQueueManager.jobs.value.first { it.id == id }.status

    private fun entry(id: String, status: String, photo: Boolean = false) =
        JobEntry(id, "$id.mcraw", "file:///$id.mcraw", "H.264", "16x8", status, 1L, null, null, null, isPhotoExport = photo)

    private fun config(name: String) = ExportConfig(
        sourceUri = Uri.parse("file:///$name"), sourceFileName = name, outputUri = null,
        codec = ExportCodec.H264, quality = QualityPreset.STANDARD, resolution = ExportResolution.Original(16, 8),
        includeAudio = false, frameCount = 2, fps = 30.0, durationUs = 66_666L
    )

    @Test
    fun finishedJobsComeBackWithTheStatusTheyEndedWith() {
        listOf("COMPLETED", "FAILED", "CANCELLED").forEach { PreferencesManager.saveJob(entry(it, it)) }
        // Added directly as a photo job that is already cancelled.
        ExportQueueManager.addPhotoJob(entry("photo", "CANCELLED", photo = true))
        assertEquals(ExportStatus.CANCELLED, status("photo"))

        // Empties only the in-memory list, so the reload must rebuild all four jobs from stored
        // entries.
        ExportQueueManager.jobs.value.forEach { ExportQueueManager.removeJob(it.id) }
        ExportQueueManager.loadPersistedHistory()
        assertEquals(ExportStatus.COMPLETED, status("COMPLETED"))
        assertEquals(ExportStatus.FAILED, status("FAILED"))
        assertEquals(ExportStatus.CANCELLED, status("CANCELLED"))
        assertEquals(ExportStatus.CANCELLED, status("photo"))
    }

    @Test
    fun cancellingAQueuedJobLeavesTheRunningExportAlone() {
        val running = ExportQueueManager.enqueue(config("running.mcraw"))
        val queued = ExportQueueManager.enqueue(config("queued.mcraw"))
        // The first job enqueued is the one started.
        ExportQueueManager.startNext(context)
        assertEquals(ExportStatus.PREPARING, status(running.id))

        ExportQueueManager.cancelJob(context, queued.id)
        assertEquals(ExportStatus.CANCELLED, status(queued.id))
        assertEquals("CANCELLED", ExportQueueManager.getJobEntry(queued.id)!!.status)
        // No stop broadcast reaches the service, which keeps its export
        assertTrue(shadowOf(context).broadcastIntents.isEmpty())
        assertEquals(running.id, ExportQueueManager.currentJob.value?.id)
        assertTrue(ExportQueueManager.isExporting.value)

        // A progress report that the service sends before it stops leaves the running job cancelled
        ExportQueueManager.cancelJob(context, running.id)
        // This progress report arrives for a job that is already cancelled.
        ExportQueueManager.updateProgress(running.id, 1, 2, 30f, 30f, 33L, 33L, 100L, "Encoding")
        assertEquals(ExportStatus.CANCELLED, status(running.id))
    }
}
