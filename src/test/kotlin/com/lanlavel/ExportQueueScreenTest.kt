package com.lanlavel

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.export.ExportCodec
import com.lanlavel.export.ExportConfig
import com.lanlavel.export.ExportForegroundService
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.export.ExportResolution
import com.lanlavel.export.QualityPreset
import com.lanlavel.stubs.MediaStoreProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

/** The export queue screen, reached from home's export-queue button, with the app started from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ExportQueueScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Outermost rule in the chain, so its folders exist before the setup resource runs and are
     * deleted only after the activity has closed.
     */
    private val tmp = TemporaryFolder()
    /**
     * Not a rule on its own; the chain wraps it innermost, so MainActivity launches only after the
     * setup resource has stored the returning user.
     */
    val rule = createAndroidComposeRule<MainActivity>()
    /** While set, the stand-in encoder holds each frame until it opens. */
    @Volatile private var gate: CountDownLatch? = null

    private lateinit var gallery: File

    /** Before the activity starts: a returning user with a gallery folder, an empty queue and history. */
    private val app = object : ExternalResource() {
        override fun before() {
            gallery = tmp.newFolder("gallery")
            returningUserWithGallery(gallery)
            dropQueueFromMemory()
            PreferencesManager.clearAllJobs()
            MediaStoreProvider.register(tmp.newFolder("media"))
            // Registers an AVC encoder with 65536-byte (1 shl 16) buffers that copies each input
            // to the output; while gate is null the wait is skipped, so encoding runs straight
            // through.
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
                gate?.await(10, TimeUnit.SECONDS)
                output.put(input)
            })
        }

        override fun after() {
            PreferencesManager.setHasSeenOnboarding(false)
            PreferencesManager.clearGalleryFolder()
            PreferencesManager.clearAllJobs()
            dropQueueFromMemory()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(app).around(rule)

    /** What a new process starts with: nothing in memory until the persisted history loads. */
    private fun dropQueueFromMemory() = ExportQueueManager.jobs.value.forEach { ExportQueueManager.removeJob(it.id) }

    private fun openQueue() = rule.onNodeWithContentDescription("Export queue").performClick()

    private fun clip(name: String, frames: Int) = McrawTestFile.write(
        File(gallery, name), 16, 8, (0 until frames).map { McrawTestFile.frame(16, 8, it) }
    )

    /**
     * Duration uses integer division: 4 frames give 4_000_000 / 30 = 133_333 microseconds.
     */
    private fun config(file: File, frames: Int) = ExportConfig(
        sourceUri = Uri.fromFile(file), sourceFileName = file.name, outputUri = null,
        codec = ExportCodec.H264, quality = QualityPreset.STANDARD,
        resolution = ExportResolution.Original(16, 8), includeAudio = false,
        frameCount = frames, fps = 30.0, durationUs = frames * 1_000_000L / 30
    )

    /**
     * Polls for up to 30 seconds until any node has the text; it only checks that such a node
     * exists and leaves display checks to assertCard.
     */
    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The job card of [name] shows [status]. */
    private fun assertCard(name: String, status: String) =
        rule.onNode(hasText(status) and hasAnySibling(hasText(name))).assertIsDisplayed()

    @Test
    fun clipExportShowsWhileItRunsThenInHistoryAsCompletedWithItsOutputName() {
        openQueue()
        // Set before the service starts, so the encoder blocks on its first frame and the job
        // stays in Encoding until countDown.
        gate = CountDownLatch(1)
        // Queued as the editor queues it; the system then starts the service from the intent sent
        val file = clip("clip.mcraw", 4)
        val job = ExportQueueManager.enqueue(config(file, 4))
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { ExportQueueManager.storeFileDescriptor(job.id, it) }
        ExportQueueManager.startNext(context)
        // Robolectric only records the intent sent by startNext; the service is built from that
        // intent and taken through onCreate and onStartCommand with start id 1.
        val service = Robolectric.buildService(ExportForegroundService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1).get()

        waitForText("Encoding")
        assertCard("clip.mcraw", "Encoding")
        rule.onNodeWithText("In progress").assertIsDisplayed()
        rule.onNodeWithText("Cancel").assertIsDisplayed()
        gate!!.countDown()
        waitForText("Completed")
        assertCard("clip.mcraw", "Completed")
        rule.onNodeWithText("History").assertIsDisplayed()
        waitForText("clip_h264.mp4")
        assertCard("clip.mcraw", "clip_h264.mp4")
        // Each poll idles the main looper so work posted there runs; the wait ends once the
        // service has stopped itself.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(service).isStoppedBySelf
        }
    }

    @Test
    fun cancelledAndRemovedJobsKeepTheirStateWhenTheActivityIsRecreated() {
        ExportQueueManager.enqueue(config(clip("queued.mcraw", 2), 2))
        PreferencesManager.saveJob(PreferencesManager.JobEntry(
            "failed-1", "broken.mcraw", "", "H.264", "16x8", "FAILED", 1L, null, "Cannot read broken.mcraw", null
        ))
        PreferencesManager.saveJob(PreferencesManager.JobEntry(
            "done-1", "old.mcraw", "", "H.264", "16x8", "COMPLETED", 1L, null, null, null
        ))
        ExportQueueManager.loadPersistedHistory()
        openQueue()
        rule.onNode(hasText("Remove") and hasAnySibling(hasText("old.mcraw"))).performClick()
        rule.onNodeWithText("old.mcraw").assertDoesNotExist()
        assertCard("queued.mcraw", "Queued")
        // onNodeWithText needs exactly one match, so this also checks that the queued job is the
        // only card offering Cancel.
        rule.onNodeWithText("Cancel").performClick()
        assertCard("queued.mcraw", "Cancelled")
        assertCard("broken.mcraw", "Failed")
        rule.onNodeWithText("Cannot read broken.mcraw").assertIsDisplayed()

        // With memory emptied, the recreated activity can only show what was persisted, so the
        // cancel and the removal must have been saved.
        dropQueueFromMemory()
        rule.activityRule.scenario.recreate()
        assertCard("queued.mcraw", "Cancelled")
        assertCard("broken.mcraw", "Failed")
        rule.onNodeWithText("old.mcraw").assertDoesNotExist()
    }

    @Test
    fun emptyQueueSaysSo() {
        clip("take.mcraw", 2)

        PreferencesManager.saveJob(PreferencesManager.JobEntry(
            "done-1", "old.mcraw", "", "H.264", "16x8", "COMPLETED", 1L, null, null, null
        ))
        ExportQueueManager.loadPersistedHistory()
        openQueue()
        assertCard("old.mcraw", "Completed")
        rule.onNodeWithText("Clear history").performClick()
        rule.onNodeWithText("The export queue is empty").assertIsDisplayed()
        // Waited for, unlike the empty message above, with up to 30 seconds for the prompt and the
        // clip written at the start of the test.
        waitForText("Choose a clip to edit and export")
        rule.onNodeWithText("take.mcraw", substring = true).assertIsDisplayed()
        // Clearing history must also empty the persisted job list, not only the screen.
        assertEquals(emptyList<PreferencesManager.JobEntry>(), PreferencesManager.loadJobs())
    }
}
