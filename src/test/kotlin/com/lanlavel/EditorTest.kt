package com.lanlavel

import android.app.Application
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.getMetadata
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.edit.EditParameters
import com.lanlavel.ui.screens.EditScreen
import com.lanlavel.edit.EditStateManager
import com.lanlavel.export.ExportForegroundService
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.export.ExportStatus
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.stubs.MediaStoreProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

/** The editor, driven through MainActivity from Home on generated clips and a DNG. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h900dp-land")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class EditorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tmp = TemporaryFolder()
    private val width = 32
    private val height = 16
    private lateinit var tree: Uri

    /**
     * A gallery folder with a 4-frame clip, a 6-frame one and one DNG, two LUTs in the repository,
     * home as start.
     */
    private val gallery = object : ExternalResource() {
        override fun before() {
            val folder = tmp.newFolder("gallery")
            val frames = (0 until 4).map { McrawTestFile.frame(width, height, it) }
            val clip = McrawTestFile.write(File(folder, "clip.mcraw"), width, height, frames)
            val decoder = NativeDecoder()
            ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY).use { source ->
                assertTrue(decoder.openFd(source.fd))
                ParcelFileDescriptor.open(File(folder, "photo.dng"), ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
                    .use { assertTrue(decoder.extractFrameToDng(1, it.fd)) }
            }
            decoder.close()
            McrawTestFile.write(File(folder, "other.mcraw"), width, height, (0 until 6).map { McrawTestFile.frame(width, height, it) })
            tree = returningUserWithGallery(folder)
            MediaStoreProvider.register(tmp.newFolder("media"))
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
                output.put(input)
            })
            DcpLutRepository.initialize(app)
            DcpLutRepository.clearLutRepo()
            val good = tmp.newFile("good.cube").apply {
                writeText("TITLE \"Warm\"\nLUT_3D_SIZE 2\n" + (0 until 8).joinToString("\n") { "0.${it} 0.5 0.25" } + "\n")
            }
            val bad = tmp.newFile("bad.cube").apply { writeText("LUT_3D_SIZE 2\n0.1 oops\n") }
            DcpLutRepository.importSingleLut(app, Uri.fromFile(good), "good.cube")
            DcpLutRepository.importSingleLut(app, Uri.fromFile(bad), "bad.cube")
            EditStateManager.clearState(app)
            EditParametersHolder.clear()
            EditFileDescriptorHolder.clear()
            LutDataHolder.clear()
        }

        /** Leaves the queue free for the other tests. */
        override fun after() {
            ExportQueueManager.jobs.value.forEach { ExportQueueManager.cancelJob(app, it.id) }
            ExportQueueManager.jobs.value.forEach { ExportQueueManager.removeJob(it.id) }
            PreferencesManager.clearAllJobs()
        }
    }

    // Effects run on the main thread, as in the app (the rule's default dispatcher would resume
    // them on whatever thread finished their IO)
    private val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(tmp).around(gallery).around(rule)

    private fun px(dp: Float) = dp * rule.activity.resources.displayMetrics.density

    /** Idles the main looper too, where the export service posts its next start. */
    private fun await(what: String, condition: () -> Boolean) =
        rule.waitUntil(what, 10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun category(label: String) =
        rule.onAllNodesWithText(label).filterToOne(hasClickAction()).performScrollTo().performClick()

    /** Drags a Lightroom slider's thumb, found from its label, by [dx] pixels. */
    private fun dragSlider(label: String, dx: Float) {
        val text = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val panel = rule.onNodeWithText(label).onParent().fetchSemanticsNode().boundsInRoot
        val x = (panel.left + panel.right) / 2
        val y = text.bottom + px(4f + 12f)
        drag(Offset(x, y), dx)
    }

    private fun drag(from: Offset, dx: Float) = rule.onRoot().performTouchInput {
        down(from)
        repeat(10) { moveBy(Offset(dx / 10, 0f)) }
        up()
    }

    /** A long press: effects run on the main looper, so its clock times the press. */
    private fun longPress(node: SemanticsNodeInteraction) {
        node.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        node.performTouchInput { up() }
    }

    /** Home's long-press menu [action] on [name]. */
    private fun fromHome(name: String, action: String) {
        await("home lists $name") { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        longPress(rule.onNodeWithText(name))
        rule.onNodeWithText(action).performClick()
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun await(text: String) = await(text) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun clipIsGradedGivenLutTrimmedAndQueuedForExport() {
        await("home lists the clip") { rule.onAllNodesWithText("clip.mcraw").fetchSemanticsNodes().isNotEmpty() }
        longPress(rule.onNodeWithText("clip.mcraw"))
        rule.onNodeWithText("Edit").performClick()
        // The filmstrip shows once the clip is read
        await("clip read") { rule.onAllNodesWithText("IN").fetchSemanticsNodes().isNotEmpty() }

        // Exposure: the parameters and the saved state follow the slider
        dragSlider("Exposure", px(60f))
        rule.waitForIdle()
        val exposure = EditParametersHolder.getParameters().brightness
        assertTrue(exposure > 0f)
        val saved = EditStateManager.loadState(app)!!
        assertEquals(exposure, saved.editParameters.brightness)
        assertTrue(saved.sourceUri.endsWith("clip.mcraw"))

        // A LUT from the repository reaches the holder; a malformed one leaves it as it was
        category("LUT")
        rule.onNodeWithText("good.cube").performClick()
        await("LUT loaded") { LutDataHolder.getLutSize() == 2 }
        val lut = LutDataHolder.getLutData()!!
        rule.onNodeWithText("Warm").assertExists()
        rule.onNodeWithText("bad.cube").performClick()
        rule.waitForIdle()
        Thread.sleep(300)
        rule.waitForIdle()
        assertSame(lut, LutDataHolder.getLutData())
        assertEquals("good.cube", EditParametersHolder.getParameters().lutUri)

        // Curves: a point added to Master stays when the Red curve gets one
        category("Curves")
        val input = rule.onNodeWithText("Input").fetchSemanticsNode().boundsInRoot
        val point = Offset((input.left + rule.onNodeWithText("Output").fetchSemanticsNode().boundsInRoot.right) / 2, input.bottom + px(60f))
        // A tap adds its point once the double-tap timeout has passed on the main looper's clock
        fun tapCurve() = rule.onRoot().performTouchInput { click(point) }.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        tapCurve()
        rule.onNodeWithText("Red").performClick()
        tapCurve()
        assertEquals(3, EditParametersHolder.getParameters().curveMaster.points.size)
        assertEquals(3, EditParametersHolder.getParameters().curveRed.points.size)

        // Trim: the filmstrip's in handle to frame 1, a tap scrubs to frame 2, which becomes the out point
        category("Light")
        val inLabel = rule.onNodeWithText("IN").fetchSemanticsNode().boundsInRoot
        val outLabel = rule.onAllNodesWithText("OUT").fetchSemanticsNodes().first().boundsInRoot
        // The strip lies under the timecode row (the in and out timecodes, 00:00:00 and 00:00:03)
        val top = (rule.onAllNodesWithText("00:00:00").fetchSemanticsNodes() + rule.onAllNodesWithText("00:00:03").fetchSemanticsNodes())
            .maxOf { it.boundsInRoot.bottom }
        val strip = inLabel.left to outLabel.right
        val stripWidth = strip.second - strip.first
        val y = top + px(4f + 32f)
        drag(Offset(strip.first + px(7f), y), stripWidth / 3)
        rule.waitForIdle()
        assertEquals(1, EditParametersHolder.getParameters().trimInPoint)
        rule.onRoot().performTouchInput { click(Offset(strip.first + stripWidth * 2 / 3, y)) }
        rule.waitForIdle()
        category("Speed")
        rule.onNode(hasText("OUT") and hasClickAction()).performScrollTo().performClick()
        val params = EditParametersHolder.getParameters()
        assertEquals(1, params.trimInPoint)
        assertEquals(2, params.trimOutPoint)

        // Export queues the clip with those parameters
        category("Export")
        rule.onNodeWithText("Export video").performScrollTo().performClick()
        rule.waitForIdle()
        val job = ExportQueueManager.jobs.value.last()
        assertEquals("clip.mcraw", job.config.sourceFileName)
        assertEquals(params, job.config.editParameters)
        assertEquals(4, job.config.frameCount)
        assertEquals(2, job.config.lutSize)
        assertTrue(ExportQueueManager.hasFileDescriptor(job.id))
    }

    @Test
    fun aFileOpenedForEditingStartsFromItsOwnGradeAndFrames() {
        // Clip A is graded, then one of its frames opened through the frame picker's Edit frame
        fromHome("other.mcraw", "Edit")
        await("IN")
        dragSlider("Exposure", px(60f))
        rule.waitForIdle()
        assertTrue(EditParametersHolder.getParameters().brightness > 0f)
        // Presets: black and white takes the colour out, cool and warm move the white balance their way
        category("Presets")
        fun preset(name: String) = rule.onNodeWithText(name).performScrollTo().performClick().let { rule.waitForIdle(); EditParametersHolder.getParameters() }
        assertEquals(-1f, preset("B&W").saturation)
        assertTrue(preset("Cool").temperature < 0f)
        assertTrue(preset("Warm").temperature > 0f)
        back()
        fromHome("other.mcraw", "Pick a frame")
        await("Frame 0 of 6")
        rule.onNodeWithText("Edit frame").performClick()
        await("other.mcraw (Frame 0)")
        back()
        await("Frame 0 of 6")
        back()

        // Clip B starts at the defaults with its own frames, and its export reads it
        fromHome("clip.mcraw", "Edit")
        await("IN")
        category("Export")
        rule.onNodeWithText("Export video").performScrollTo().performClick()
        rule.waitForIdle()
        val job = ExportQueueManager.jobs.value.last()
        assertEquals(EditParameters.DEFAULT, job.config.editParameters)
        assertEquals(4, job.config.frameCount)
        val decoder = NativeDecoder()
        ExportQueueManager.duplicateFileDescriptor(job.id)!!.use {
            assertTrue(decoder.openFd(it.fd))
            assertEquals(4, decoder.getMetadata()!!.frameCount)
        }
        decoder.close()
    }

    @Test
    fun reEditRestoresTheJobsParametersAndOpensItsSourceForTheEditor() {
        // A finished export of the clip, graded at exposure +21 and contrast +40
        val params = EditParameters(brightness = 0.21f, contrast = 0.4f, temperature = -0.2f)
        PreferencesManager.saveJob(PreferencesManager.JobEntry(
            "redo-1", "clip.mcraw", FolderDocumentsProvider.documentUri(tree, "clip.mcraw").toString(), "H.264", "32x16", "COMPLETED", 1L, null, null, params.toJson()
        ))
        ExportQueueManager.loadPersistedHistory()
        rule.onNodeWithContentDescription("Export queue").performClick()
        rule.onNodeWithText("Re-edit").performClick()
        rule.waitForIdle()
        assertEquals(params, EditParametersHolder.getParameters())
        assertEquals("clip.mcraw", FileDescriptorHolder.getFileName())
        // The editor opens on it with the job's grade once the clip is read
        await("IN")
        rule.onNodeWithText("+21").assertExists()
        rule.onNodeWithText("+40").assertExists()

        // Graded further there, the file's saved session is newer than the job: a re-edit still opens with the job's grade, and exports it
        rule.onNodeWithText("Exposure").performTouchInput { doubleClick() }
        await("exposure reset") { rule.onAllNodesWithText("+21").fetchSemanticsNodes().isEmpty() }
        back()
        rule.onNodeWithText("Re-edit").performClick()
        await("IN")
        rule.onNodeWithText("+21").assertExists()
        category("Export")
        rule.onNodeWithText("Export video").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(params, ExportQueueManager.jobs.value.last().config.editParameters)

        // Home's Edit opens the file's latest saved session
        back()
        fromHome("clip.mcraw", "Edit")
        await("IN")
        rule.onNodeWithText("+40").assertExists()
        rule.onNodeWithText("+21").assertDoesNotExist()
    }

    @Test
    fun twoClipsQueuedOneAfterTheOtherEachExportTheirOwnFrames() {
        for (name in listOf("clip.mcraw", "other.mcraw")) {
            fromHome(name, "Edit")
            await("IN")
            category("Export")
            rule.onNodeWithText("Export video").performScrollTo().performClick()
            rule.onNodeWithContentDescription("Back").performClick()
        }
        // The system starts the service for the first job, and again for the next once it is done
        val service = Robolectric.buildService(ExportForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        await("first export done") { shadowOf(app).peekNextStartedService() != null }
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        await("second export done") { ExportQueueManager.jobs.value.all { it.status >= ExportStatus.COMPLETED } }
        val (first, second) = ExportQueueManager.jobs.value
        // The pass-through encoder's output: each frame's 4:2:0 planes at its clip's size
        for ((done, size) in listOf(first to 4 * width * height, second to 6 * width * height)) {
            assertEquals(ExportStatus.COMPLETED, done.status)
            assertEquals(size * 3L / 2, MediaStoreProvider.fileOf(Uri.parse(done.outputPath)).length())
        }
    }

    @Test
    fun dngFromHomeIsExportedAsJpegOfItsSize() {
        await("home lists the DNG") { rule.onAllNodesWithText("photo.dng").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("photo.dng").performClick()
        await("photo editor open") { rule.onAllNodesWithText("photo.dng (Frame 0)").fetchSemanticsNodes().isNotEmpty() }
        category("Export")
        // The dialog opens once the DNG is read
        await("export dialog") {
            rule.onNodeWithText("Export photo").performScrollTo().performClick()
            rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onAllNodesWithText("Export").filterToOne(hasAnyAncestor(isDialog())).performClick()
        await("photo exported") {
            ExportQueueManager.jobs.value.firstOrNull { it.config.sourceFileName == "photo.dng" }?.status == ExportStatus.COMPLETED
        }
        val job = ExportQueueManager.jobs.value.first { it.config.sourceFileName == "photo.dng" }
        val jpeg = MediaStoreProvider.fileOf(Uri.parse(job.outputPath))
        assertTrue(jpeg.name.endsWith(".jpg"))
        val bitmap = BitmapFactory.decodeFile(jpeg.path)
        assertEquals(width, bitmap.width)
        assertEquals(height, bitmap.height)
    }
}

/** The rules the editor's DCP job rests on. */
@RunWith(RobolectricTestRunner::class)
class EditorPiecesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tmp = TemporaryFolder()
    // The default dispatcher: a load's result comes back to the main thread, where its toast shows
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(tmp).around(rule)

    @Test
    fun aDcpThatFailsToLoadLeavesTheAppliedProfileAndItsName() {
        DcpLutRepository.initialize(app)
        DcpLutRepository.clearDcpRepo()
        // A profile with an empty directory, and a text file under a profile's name
        val cam = tmp.newFile("Cam.dcp").apply { writeBytes(byteArrayOf(0x49, 0x49, 0x52, 0x43, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0)) }
        DcpLutRepository.importSingleDcp(app, Uri.fromFile(cam), "Cam.dcp")
        DcpLutRepository.importSingleDcp(app, Uri.fromFile(tmp.newFile("junk.dcp").apply { writeText("not a profile\n") }), "junk.dcp")
        EditStateManager.clearState(app)
        EditParametersHolder.clear()
        rule.runOnUiThread { rule.activity.setContent { EditScreen(Uri.fromFile(tmp.newFile("none.mcraw")), "none.mcraw") } }

        rule.onAllNodesWithText("DCP").filterToOne(hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("Cam.dcp").performClick()
        // The loads' results come back through the main looper
        fun await(condition: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        await { EditParametersHolder.getParameters().selectedDcpName == "Cam.dcp" }
        rule.onNodeWithText("junk.dcp").performClick()
        await { ShadowToast.getTextOfLatestToast() == "Failed to parse DCP file" }
        // The applied profile's chip is chosen again once the failed load has come back
        await { rule.onAllNodes(hasText("Cam.dcp") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Cam.dcp", EditParametersHolder.getParameters().selectedDcpName)
        assertEquals("Cam.dcp", DcpDataHolder.getDcpFileName())
    }

    @Test
    fun dcpFileIsFoundByNameInAPickedFolderOnly() {
        val folder = tmp.newFolder("profiles")
        File(folder, "Camera.dcp").writeBytes(ByteArray(8))
        val tree = FolderDocumentsProvider.register(folder)
        val uri = com.lanlavel.ui.screens.getDcpFileUri(app, tree, "Camera.dcp")!!
        app.contentResolver.openInputStream(uri)!!.use { assertEquals(8, it.readBytes().size) }
        assertEquals(null, com.lanlavel.ui.screens.getDcpFileUri(app, tree, "Other.dcp"))
    }
}
