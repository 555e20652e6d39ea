package com.lanlavel.player

import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.performClick
import com.lanlavel.MainActivity
import com.lanlavel.McrawTestFile
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.BlackWhiteLevelPreset
import com.lanlavel.edit.EditStateManager
import com.lanlavel.renderer.GpuPlayerSurfaceView
import com.lanlavel.renderer.HistogramData
import com.lanlavel.returningUserWithGallery
import com.lanlavel.stubs.DeviceSurfaces
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player route through MainActivity, on clips opened from Home's gallery. */
@RunWith(RobolectricTestRunner::class)
class PlayerRouteTest {
    private val folder: File = Files.createTempDirectory("clips").toFile()
    // Effects resume on the test's main thread (the default dispatcher would resume them on the
    // thread that finished their IO, where navigation refuses to run)
    @OptIn(ExperimentalTestApi::class)
    private val rule = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            clip("a_clip.mcraw", 60)
            clip("b_clip.mcraw", 30)
            File(folder, "c_broken.mcraw").writeText("not a clip")
            returningUserWithGallery(folder)
        }
    }).around(rule)

    /** Every sample of frame k is 64 + 10 (k + 1), so the frame on the surface is told by its level. */
    private fun clip(name: String, frames: Int) = McrawTestFile.write(
        File(folder, name), 8, 8,
        List(frames) { k -> ShortArray(64) { (McrawTestFile.BLACK + 10 * (k + 1)).toShort() } },
        fps = 10.0
    )

    private fun surfaceView(): GpuPlayerSurfaceView? {
        fun find(v: View): GpuPlayerSurfaceView? = v as? GpuPlayerSurfaceView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)
    }

    /** The frame the player's surface drew last, read back from its histogram. */
    private fun frameShown(): Int {
        var histogram: HistogramData? = null
        // Nothing comes back before the surface has drawn a frame, so the request is repeated
        rule.waitUntil(5000) {
            surfaceView()!!.computeHistogram { histogram = it }
            passTime()
            histogram != null
        }
        val green = histogram!!.green.indexOfFirst { it == 1f }
        return (0 until 60).first { k -> ((10f * (k + 1)) / (McrawTestFile.WHITE - McrawTestFile.BLACK) * 255f + 0.5f).toInt() == green }
    }

    /** Lets 20 ms pass on the main looper too, where the player's clock ticks (as on a device). */
    private fun passTime() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The frame the controls show, 0-based. */
    private fun frameText(): Int = rule.onNode(hasText("Frame ", substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.removePrefix("Frame ").substringBefore(" /").toInt() - 1

    /** Shows the controls (a tap on the frame toggles them) unless they are shown. */
    private fun showControls() {
        if (rule.onAllNodesWithContentDescription("Calibration").fetchSemanticsNodes().isEmpty()) {
            rule.onRoot().performTouchInput { click(center) }
            rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Calibration").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun playsStepsCalibratesAndStepsThroughTheGallery() {
        rule.waitUntil(5000) { rule.onAllNodesWithText("a_clip.mcraw").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("a_clip.mcraw").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("60 frames").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(5000) { rule.onAllNodesWithText("a_clip.mcraw").fetchSemanticsNodes().size == 1 && surfaceView() != null }
        assertEquals(1, DeviceSurfaces.create(rule.activity.window.decorView))
        rule.waitForIdle()

        // It plays once the surface is ready (the controls hide meanwhile); a double tap in the
        // middle pauses it
        rule.waitUntil(5000) { frameShown() >= 3 }
        rule.onRoot().performTouchInput { doubleClick(center) }
        rule.waitForIdle()
        val paused = frameShown()
        repeat(15) { passTime() }
        assertEquals(paused, frameShown())

        // One frame on; back 5 s is the first frame; play moves on from there
        showControls()
        assertEquals(paused, frameText())
        rule.onNodeWithContentDescription("Next frame").performClick()
        rule.waitForIdle()
        assertEquals(paused + 1, frameText())
        assertEquals(paused + 1, frameShown())
        rule.onNodeWithContentDescription("Skip back 5 seconds").performClick()
        rule.waitForIdle()
        assertEquals(0, frameText())
        assertEquals(0, frameShown())
        rule.onNodeWithContentDescription("Play").performClick()
        rule.waitUntil(5000) { frameShown() >= 2 }

        // Going to the background pauses it
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        showControls()
        rule.onNodeWithContentDescription("Play").assertExists()

        // A calibration preset is saved for this file, where the editor reads it
        rule.onNodeWithContentDescription("Calibration").performClick()
        rule.onNodeWithText("4095/256").performClick()
        rule.waitForIdle()
        val saved = EditStateManager.loadState(rule.activity)!!
        assertEquals(BlackWhiteLevelPreset.BIT_12, saved.editParameters.blackWhiteLevelPreset)
        assertEquals("a_clip.mcraw", saved.sourceFileName)

        // Next video opens the gallery's next file
        rule.onNodeWithContentDescription("Next video").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("30 frames").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("b_clip.mcraw").assertExists()
    }

    @Test
    fun topBarSheetsAndGestures() {
        val audio = rule.activity.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        rule.waitUntil(5000) { rule.onAllNodesWithText("a_clip.mcraw").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("a_clip.mcraw").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("60 frames").fetchSemanticsNodes().isNotEmpty() }

        // The stats overlay follows a stored preference
        rule.onNodeWithContentDescription("Stats").performClick()
        assertTrue(PreferencesManager.statsOverlayEnabled.value)
        rule.waitUntil(5000) { rule.onAllNodesWithText("Renderer: GPU").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Stats").performClick()
        assertFalse(PreferencesManager.statsOverlayEnabled.value)

        // HD, speed and loop
        rule.onNodeWithText("SD").performClick()
        rule.onNodeWithText("HD").assertExists()
        rule.onNodeWithText("1x").performClick()
        rule.onNodeWithText("2x").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("2x").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("Loop off").performClick()
        rule.onNodeWithContentDescription("Loop on").assertExists()

        // Swipes up: on the right for the volume, on the left for the window's brightness; a
        // double tap on the right skips 5 s
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.8f, height * 0.55f), Offset(width * 0.8f, height * 0.25f), 300) }
        rule.waitForIdle()
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.55f), Offset(width * 0.2f, height * 0.25f), 300) }
        rule.waitForIdle()
        assertTrue(rule.activity.window.attributes.screenBrightness > 0.6f)
        rule.onRoot().performTouchInput { doubleClick(Offset(width * 0.85f, height * 0.45f)) }
        rule.waitForIdle()
        assertEquals(50, frameText())

        // The info sheet lists the clip's metadata
        rule.onNodeWithContentDescription("Info").performClick()
        rule.onNodeWithText("Clip info").assertExists()
        rule.onNodeWithText("TestCam").assertExists()
        rule.onNodeWithText("8 × 8").assertExists()
    }

    @Test
    fun aFileTheDecoderCannotOpenShowsTheErrorState() {
        rule.waitUntil(5000) { rule.onAllNodesWithText("c_broken.mcraw").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("c_broken.mcraw").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Failed to open file").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("c_broken.mcraw").assertExists()
        assertTrue(rule.onAllNodesWithText("frames", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
