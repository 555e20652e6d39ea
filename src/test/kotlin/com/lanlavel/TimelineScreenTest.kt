package com.lanlavel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.timeline.TimelineRepository
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.ui.theme.AppColors
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The timeline's project list and editor, driven from MainActivity through the root NavHost. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h900dp")
class TimelineScreenTest {
    // Effects resume on the test's main thread, as on a device, not on the thread a suspension
    // ended on (the rule's default dispatcher is unconfined)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = TimelineRepository(app)
    private lateinit var tree: Uri
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        runBlocking { repository.getAllProjects().forEach { repository.deleteProject(it.id) } }
        val folder = tmp.newFolder("Clips")
        for (name in listOf("a.mcraw", "b.mcraw", "50% a+b.mcraw")) {
            McrawTestFile.write(folder.resolve(name), 8, 6, List(30) { McrawTestFile.frame(8, 6, it) })
        }
        for (name in listOf("music.wav", "one.wav", "two.wav")) folder.resolve(name).writeBytes(ByteArray(16))
        tree = returningUserWithGallery(folder)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun document(name: String) = FolderDocumentsProvider.documentUri(tree, name)

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteraction.left() = fetchSemanticsNode().boundsInRoot.left

    private fun savedProject(): TimelineProject? =
        runBlocking { repository.getAllProjects().singleOrNull()?.let { repository.loadProject(it.id) } }

    /** Imports the folder's sound [name] from the top bar (the device's decoder: a pass-through codec) */
    private fun importAudio(name: String) {
        val pcm = ByteBuffer.allocate(48000 * 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(48000 * 2) { pcm.putShort(((it % 200) * 100 - 10000).toShort()) }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(app, document(name), null),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2), pcm.array()
        )
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            output.put(input)
        })
        rule.onNodeWithContentDescription("Import audio").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(document(name)))
    }

    @Test
    fun projectWithClipsAndAudioIsReorderedTrimmedUndoneAndReopensAsLeft() {
        rule.onNodeWithContentDescription("Timeline").performClick()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        waitForText("Project 1")

        // The media panel lists the folder's clips; a double tap adds one at the end of V1
        waitForText("a.mcraw")
        rule.onNodeWithText("a.mcraw").performTouchInput { doubleClick() }
        waitForText("a")
        rule.onNodeWithText("b.mcraw").performTouchInput { doubleClick() }
        waitForText("b")
        waitForText("00:02:00")

        // An audio file goes onto a new audio track
        importAudio("music.wav")
        waitForText("A1")

        // A long-press drag moves a past the middle of b
        val width = rule.onNodeWithText("b").left() - rule.onNodeWithText("a").left()
        rule.onNodeWithText("a").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(Offset(width * 0.15f, 0f)) }
            up()
        }
        rule.waitUntil(5_000) { savedProject()?.videoClips?.map { it.sourceFileName } == listOf("b.mcraw", "a.mcraw") }
        assertTrue(rule.onNodeWithText("b").left() < rule.onNodeWithText("a").left())

        // Trimming a's start shortens the timeline; undo brings the whole trim back
        rule.onNodeWithText("a").performClick()
        waitForText("Trim")
        rule.onNodeWithText("Trim").performClick()
        rule.onNodeWithText("a").performTouchInput {
            down(Offset(1f, centerY))
            repeat(10) { moveBy(Offset(width * 0.03f, 0f)) }
            up()
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("00:02:00").fetchSemanticsNodes().isEmpty() }
        assertTrue(savedProject().let { it == null || it.videoClips.any { c -> c.sourceInFrame > 0 } })
        rule.onNodeWithContentDescription("Undo").performClick()
        waitForText("00:02:00")

        // Leave and reopen: the clips come back in the new order, untrimmed, with the audio
        rule.waitUntil(5_000) {
            savedProject()?.let { p -> p.audioClips.size == 1 && p.videoClips.all { it.sourceInFrame == 0 } } == true
        }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Project 1").performClick()
        waitForText("A1")
        waitForText("00:02:00")
        assertTrue(rule.onNodeWithText("b").left() < rule.onNodeWithText("a").left())
        assertEquals(listOf("b.mcraw", "a.mcraw"), savedProject()!!.videoClips.map { it.sourceFileName })

        // Deleting the project removes it from the list
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Delete Project 1").performClick()
        waitForText("No projects yet")
        assertEquals(null, savedProject())
    }

    @Test
    fun twoClipsDoubleTappedOneRightAfterTheOtherBothLandInOrderAndSurviveReopening() {
        // Clips with their own sound, as the camera writes them: importing it keeps the first add busy while the second comes
        for (name in listOf("alpha", "bravo")) {
            McrawTestFile.write(tmp.root.resolve("Clips/$name.mcraw"), 8, 6, List(30) { McrawTestFile.frame(8, 6, it) },
                audio = ShortArray(48000 * 2) { (it % 300).toShort() })
        }
        rule.onNodeWithContentDescription("Timeline").performClick()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        waitForText("bravo.mcraw")
        val (a, b) = listOf("alpha.mcraw", "bravo.mcraw").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.center }
        rule.onRoot().performTouchInput { doubleClick(a); doubleClick(b) }
        waitForText("alpha")
        waitForText("bravo")
        rule.waitUntil(5_000) { savedProject()?.videoClips?.map { it.sourceFileName } == listOf("alpha.mcraw", "bravo.mcraw") }

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Project 1").performClick()
        waitForText("alpha")
        waitForText("bravo")
        assertTrue(rule.onNodeWithText("alpha").left() < rule.onNodeWithText("bravo").left())
    }

    @Test
    fun playheadIsDrawnAtTheFrameSeekedToOnTheRulerAndWhilePlaying() {
        McrawTestFile.write(tmp.root.resolve("Clips/long.mcraw"), 8, 6, List(150) { McrawTestFile.frame(8, 6, it) },
            audio = ShortArray(48000 * 2) { (it % 300).toShort() })
        rule.onNodeWithContentDescription("Timeline").performClick()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        waitForText("long.mcraw")
        rule.onNodeWithText("long.mcraw").performTouchInput { doubleClick() }
        waitForText("long")

        // The clip's own sound on A1, then two more tracks: the timeline keeps its height, the Media panel its place
        waitForText("A1")
        fun mediaTop() = rule.onNodeWithText("Media").fetchSemanticsNode().boundsInRoot.top
        val media = mediaTop()
        importAudio("one.wav")
        waitForText("A2")
        importAudio("two.wav")
        waitForText("A3")
        assertEquals(media, mediaTop())

        // A 5 s project at 30 fps, zoom 1: the track's content starts after the 56 dp label column
        val view = activity.window.decorView
        val label = 56 * activity.resources.displayMetrics.density
        val content = view.width - label
        fun x(frame: Int) = (label + frame * (1_000_000 / 30) * content / 5_000_000.0).toInt()
        val ruler = rule.onNodeWithText("1.0s").fetchSemanticsNode().boundsInRoot.center.y.toInt()
        val track = rule.onNodeWithText("long").fetchSemanticsNode().boundsInRoot.center.y.toInt()
        // The window as drawn: whether the playhead's colour stands at a frame's x over ruler and track
        fun window() = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val red = AppColors.Timeline.playhead.toArgb()
        fun playheadAt(vararg frames: Int) = window().let { b -> frames.map { f -> listOf(ruler, track).all { b.getPixel(x(f), it) == red } } }
        assertEquals(listOf(true, false), playheadAt(0, 45))

        // Zoomed in by two fingers spread over the track, then panned a little past frame 0 by one (an event a call with
        // the clock held, so that each reaches the gestures and no long press starts): no playhead over the track labels
        fun touch(events: TouchInjectionScope.() -> Unit) = rule.onRoot().performTouchInput(events)
        rule.mainClock.autoAdvance = false
        touch { down(0, Offset(label + 150, track.toFloat())); down(1, Offset(label + 200, track.toFloat())) }
        repeat(10) { touch { updatePointerBy(0, Offset(-5f, 0f)); updatePointerBy(1, Offset(15f, 0f)); move() } }
        touch { up(0); up(1) }
        touch { down(Offset(label * 5, track.toFloat())) }
        repeat(9) { touch { moveBy(Offset(-5f, 0f)) } }
        touch { up() }
        rule.mainClock.autoAdvance = true
        assertTrue(window().let { b -> (0 until label.toInt()).none { b.getPixel(it, ruler) == red || b.getPixel(it, track) == red } })
        // Fit: zoom 100 % (beside the 100% chip) and no scroll
        rule.onNodeWithText("Fit").performClick()
        rule.waitUntil { rule.onAllNodesWithText("100%").fetchSemanticsNodes().size == 2 }

        // A tap on the ruler at 1.5 s
        rule.onRoot().performTouchInput { click(Offset(label + content * 1.5f / 5, ruler.toFloat())) }
        waitForText("00:01:15")
        assertEquals(listOf(false, true), playheadAt(0, 45))

        // While playing, the playhead stands at the frame the timecode shows
        rule.onNodeWithContentDescription("Play").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("00:01:15").fetchSemanticsNodes().isEmpty() }
        val (s, f) = rule.onAllNodesWithText("00:0", substring = true)[0].fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.split(":").drop(1).map { it.toInt() }
        assertEquals(listOf(false, true), playheadAt(45, s * 30 + f))
        rule.onNodeWithContentDescription("Pause").assertExists()
    }

    @Test
    fun clipOpenedFromHomeInTheTimelineSeedsANewProject() {
        // A name with a space, a plus and a percent sign reaches the timeline as it is
        waitForText("50% a+b.mcraw")
        rule.onNodeWithText("50% a+b.mcraw").performTouchInput { longClick() }
        rule.onNodeWithText("Add to timeline").performClick()
        waitForText("50% a+b")
        rule.waitUntil(5_000) { savedProject()?.videoClips?.size == 1 }
        val project = savedProject()!!
        assertEquals("50% a+b", project.name)
        assertEquals("50% a+b.mcraw", project.videoClips.single().sourceFileName)
        assertEquals(document("50% a+b.mcraw").toString(), project.videoClips.single().sourceUri)
        assertEquals(8, project.outputWidth)
    }

    @Test
    fun lutAndDcpLoadedIntoAClipAreStoredInItsParametersAndSurviveReopening() {
        // A LUT folder imported as in Settings
        val luts = tmp.newFolder("Luts")
        luts.resolve("warm.cube").writeText(buildString {
            append("TITLE \"Warm\"\nLUT_3D_SIZE 2\n")
            for (b in 0..1) for (g in 0..1) for (r in 0..1) append("$r $g ${b * 0.5}\n")
        })
        DcpLutRepository.importLutFolder(app, FolderDocumentsProvider.register(luts))
        // A DCP profile with an empty directory
        val dcps = tmp.newFolder("Dcps")
        dcps.resolve("Cam.dcp").writeBytes(byteArrayOf(0x49, 0x49, 0x52, 0x43, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        DcpLutRepository.importDcpFolder(app, FolderDocumentsProvider.register(dcps))

        rule.onNodeWithContentDescription("Timeline").performClick()
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        waitForText("a.mcraw")
        rule.onNodeWithText("a.mcraw").performTouchInput { doubleClick() }
        waitForText("a")
        // A double tap on the clip opens it for grading
        rule.onNodeWithText("a").performTouchInput { doubleClick() }
        waitForText("Grade a.mcraw")
        rule.onNodeWithText("warm.cube").performClick()
        rule.waitUntil(5_000) { savedProject()?.videoClips?.single()?.editParameters?.lutName == "Warm" }
        assertEquals(1f, savedProject()!!.videoClips.single().editParameters.lutStrength)
        // A profile is stored in the clip with the LUT
        rule.onNodeWithText("Cam.dcp").performClick()
        rule.waitUntil(5_000) { savedProject()?.videoClips?.single()?.editParameters?.selectedDcpName == "Cam.dcp" }
        assertTrue(savedProject()!!.videoClips.single().editParameters.let { it.dcpEnabled && it.lutName == "Warm" })
        rule.onNodeWithText("Done").performClick()

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Project 1").performClick()
        waitForText("a")
        rule.onNodeWithText("a").performTouchInput { doubleClick() }
        waitForText("LUT: Warm")
        waitForText("DCP: Cam.dcp")
    }
}
