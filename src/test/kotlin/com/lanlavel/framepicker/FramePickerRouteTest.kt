/*
 * Runs MainActivity with Compose under Robolectric and reaches the frame picker and the burst
 * stack screen from the home gallery by long-pressing a clip. Two clips of five 8x6 frames are
 * written into a temporary gallery folder before the activity starts. MediaStore writes land in
 * another temporary folder, so a saved DNG can be read back and compared with the frame it came
 * from. Every wait polls for up to ten seconds and drains the main looper before each check.
 */
package com.lanlavel.framepicker

import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.lanlavel.MainActivity
import com.lanlavel.McrawTestFile
import com.lanlavel.PreferencesManager
import com.lanlavel.decoder.DngDecoder
import com.lanlavel.returningUserWithGallery
import com.lanlavel.stubs.MediaStoreProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Home's routes to the frame picker and the burst stack, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FramePickerRouteTest {
    private val folder: File = Files.createTempDirectory("clips").toFile()
    private val media: File = Files.createTempDirectory("media").toFile()
    /**
     * Five distinct frames; a saved frame is later compared with its source sample by sample.
     */
    private val frames = List(5) { McrawTestFile.frame(8, 6, it) }
    @OptIn(ExperimentalTestApi::class)
    private val rule = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            McrawTestFile.write(File(folder, "clip.mcraw"), 8, 6, frames, fps = 10.0)
            // burst.mcraw is written with flags = 1 and is the clip the stack burst test
            // long-presses.
            McrawTestFile.write(File(folder, "burst.mcraw"), 8, 6, frames, flags = 1)
            MediaStoreProvider.register(media)
            returningUserWithGallery(folder)
        }

        override fun after() {
            // PreferencesManager outlives the test: other tests start from a first launch
            PreferencesManager.setHasSeenOnboarding(false)
            PreferencesManager.clearGalleryFolder()
        }
    }).around(rule)

    /**
     * Up to 10,000 ms, with the main looper drained before each check.
     */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the name to appear in the gallery, long-presses it, then taps the action in the
     * menu that opens.
     */
    private fun longPress(name: String, action: String) {
        waitForText(name)
        rule.onNodeWithText(name).performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @Test
    fun picksFrameTwoSavesItAsDngAndEditsIt() {
        longPress("clip.mcraw", "Pick a frame")
        // The picker opens on the first of the five frames.
        waitForText("Frame 0 of 5")
        waitFor { rule.onAllNodes(hasContentDescription("Frame preview")).fetchSemanticsNodes().isNotEmpty() }

        waitFor { rule.onAllNodes(hasContentDescription("Frame 2")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Frame 2").performClick()
        waitForText("Frame 2 of 5")
        rule.onNodeWithText("Save DNG").performClick()
        // The toast confirms the save; the file name is built from the clip's base name and the
        // frame index.
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved: clip_frame2.dng" }

        // Saved under Documents/Lanlavel inside the MediaStore folder.
        val saved = File(media, "Documents/Lanlavel/clip_frame2.dng")
        val dng = DngDecoder()
        ParcelFileDescriptor.open(saved, ParcelFileDescriptor.MODE_READ_ONLY).use { assertTrue(dng.openFd(it.fd)) }
        val bytes = dng.rawData!!
        dng.close()
        // Read as 16-bit little-endian samples and compared with the third frame written.
        val samples = ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        assertArrayEquals(frames[2], samples)

        // Edit frame opens the chosen frame in the photo editor
        rule.onNodeWithText("Edit frame").performClick()
        waitForText("clip.mcraw (Frame 2)")
    }

    @Test
    fun stackBurstOpensTheBurstStackScreen() {
        longPress("burst.mcraw", "Stack burst")
        // Every frame of the burst starts out selected.
        waitForText("5 of 5 frames selected")
    }
}
