/*
 * Exports a timeline through the Export dialog and the export queue, driving MainActivity through
 * its NavHost under Robolectric. Setup writes two 30-frame MCRAW clips with sound into a gallery
 * folder, routes MediaStore writes into a temporary folder, and adds pass-through H.264 and AAC
 * encoders. exportFromDialog presses Export, starts ExportForegroundService from the intent the
 * app sent, and idles the main looper until the job reaches an end status. One test exports a
 * two-clip crossfade with audio and checks the written file. The other exports an empty project
 * and checks the failure message.
 */
package com.lanlavel

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.export.ExportForegroundService
import com.lanlavel.export.ExportJob
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.export.ExportStatus
import com.lanlavel.stubs.MediaStoreProvider
import com.lanlavel.timeline.TimelineProjectHolder
import com.lanlavel.timeline.TimelineRepository
import com.lanlavel.timeline.db.TransitionType
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** Exporting a timeline from its dialog, driven from MainActivity through the root NavHost. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h900dp")
class TimelineExportScreenTest {
    /**
     * StandardTestDispatcher makes effects resume on the test's main thread instead of on
     * whichever thread a suspension ended on.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Used both to check what the editor saved and to delete every project in tearDown.
     */
    private val repository = TimelineRepository(app)
    private lateinit var media: File

    @Before
    fun setUp() {
        val folder = tmp.newFolder("Clips")
        for (name in listOf("a.mcraw", "b.mcraw")) {
            // The audio is 1600 stereo sample pairs per frame for 30 frames: 1600 × 2 × 30 = 96000
            // shorts, which is 1 s at 48000 Hz and 30 fps. Each value is a sawtooth from −150 to
            // 149.
            McrawTestFile.write(folder.resolve(name), 8, 6, List(30) { McrawTestFile.frame(8, 6, it) },
                audio = ShortArray(1600 * 2 * 30) { (it % 300 - 150).toShort() })
        }
        returningUserWithGallery(folder)
        media = tmp.newFolder("media")
        // MediaStore inserts land under this folder, which is why the output's path below is
        // measured relative to it.
        MediaStoreProvider.register(media)
        // The device's encoders: pass-through stand-ins (frames come through EncoderInputSurface)
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            // Each encoder copies its input to its output with 65536-byte buffers, so the output
            // size tracks the size of the frames fed in.
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
        }
        ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        // Removes the queue's jobs and the saved copies, so the next test's single() finds only
        // its own job.
        ExportQueueManager.jobs.value.forEach { ExportQueueManager.removeJob(it.id) }
        PreferencesManager.clearAllJobs()
        PreferencesManager.setHasSeenOnboarding(false)
        PreferencesManager.clearGalleryFolder()
        runBlocking { repository.getAllProjects().forEach { repository.deleteProject(it.id) } }
        // Clears the project held in memory as well as the saved projects, so a later test starts
        // from an empty list.
        TimelineProjectHolder.clear()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Exports from the dialog as it opens (H.264 for an SDR project), lets the system start the service, and waits for the job's end. */
    private fun exportFromDialog(): ExportJob {
        rule.onNodeWithContentDescription("Export").performClick()
        waitForText("Export Timeline")
        // assertExists on "H.264" checks that the dialog defaults to that codec for this SDR
        // project.
        rule.onNodeWithText("H.264").assertExists()
        rule.onNodeWithText("Export").performClick()
        waitForText("Export queue")
        val job = ExportQueueManager.jobs.value.single()
        // Robolectric only records startService, so the service is built from that recorded intent
        // and given its first start command (flags 0, start id 1).
        Robolectric.buildService(ExportForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        repeat(1000) {
            // Export work posts its progress to the main looper, so the looper is idled on every
            // pass.
            shadowOf(Looper.getMainLooper()).idle()
            val now = ExportQueueManager.jobs.value.first { it.id == job.id }
            // Any status ordered at or after COMPLETED ends the wait, which covers FAILED in the
            // empty-project test. The loop allows 1000 passes of at least 10 ms each.
            if (now.status >= ExportStatus.COMPLETED) return now
            Thread.sleep(10)
        }
        throw AssertionError("the timeline export did not end")
    }

    @Test
    fun timelineWithCrossfadeAndAudioExportsAsH264ThroughTheQueueToMoviesLanlavel() {
        rule.onNodeWithContentDescription("Timeline").performClick()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        waitForText("a.mcraw")
        rule.onNodeWithText("a.mcraw").performTouchInput { doubleClick() }
        waitForText("a")
        rule.onNodeWithText("b.mcraw").performTouchInput { doubleClick() }
        waitForText("b")
        rule.onNodeWithText("b").performClick()
        waitForText("Transition")
        rule.onNodeWithText("Transition").performClick()
        rule.onNodeWithText("CROSSFADE").performClick()
        rule.onNodeWithText("Done").performClick()
        // Waits until the saved project has a crossfade on one of its video clips and two audio
        // clips, one for each clip's own sound.
        rule.waitUntil(5_000) { runBlocking {
            repository.getAllProjects().singleOrNull()?.let { repository.loadProject(it.id) }
        }?.let { p -> p.videoClips.any { it.transitionInType == TransitionType.CROSSFADE } && p.audioClips.size == 2 } == true }

        val done = exportFromDialog()
        val project = TimelineProjectHolder.project!!
        assertEquals(ExportStatus.COMPLETED, done.status)
        assertTrue(done.config.isTimelineExport && done.config.includeAudio)
        // The job's total and current frame counts both equal the project's length, so every frame
        // was rendered.
        assertEquals(project.totalFrames, done.progress.totalFrames)
        assertEquals(project.totalFrames, done.progress.currentFrame)
        val file = MediaStoreProvider.fileOf(Uri.parse(done.outputPath))
        // The output file sits in Movies/Lanlavel inside the MediaStore folder.
        assertEquals("Movies/Lanlavel", file.parentFile!!.relativeTo(media).path)
        // Every frame reached the encoder through its input surface as an 8x6 RGBA picture
        assertTrue(file.length() >= project.totalFrames * 8L * 6 * 4)
        waitForText("Completed")
    }

    @Test
    fun exportingAnEmptyProjectFailsWithNoFramesToExport() {
        rule.onNodeWithContentDescription("Timeline").performClick()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        // The new project has no clips, so its export fails before any frame is encoded.
        waitForText("Project 1")
        val done = exportFromDialog()
        assertEquals(ExportStatus.FAILED, done.status)
        assertEquals("No frames to export", done.errorMessage)
        waitForText("Failed")
    }
}
