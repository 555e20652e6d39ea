/*
 * Drives the burst-stacking screen inside MainActivity on a generated 16×8 MCRAW burst of four
 * frames. setUp prepares preferences, permissions, a MediaStore backed by a temporary "media"
 * folder and a gallery folder, and only then launches the activity. openBurst puts a descriptor in
 * FileDescriptorHolder and swaps the activity's content for the screen. The wait helpers pump the
 * main looper, since results arrive there. Saved outputs are read back from the media folder, and
 * the DNG's samples are checked against a mean recomputed from the same frames.
 */
package com.lanlavel

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.decoder.DngDecoder
import com.lanlavel.permission.PermissionManager
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.stubs.MediaStoreProvider
import com.lanlavel.ui.screens.BurstStackScreen
import com.lanlavel.ui.theme.PlayerTheme
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BurstStackTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val width = 16
    private val height = 8
    /**
     * Frames 0 to 3 are generated once; the expected stack is recomputed from these arrays, so
     * they must be the frames written into the burst.
     */
    private val frames = (0 until 4).map { McrawTestFile.frame(width, height, it) }
    private lateinit var media: File
    private lateinit var burst: File
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Filled by the screen's edit callback with the URI and name it hands over; it stays null
     * until Edit is pressed.
     */
    private var edited: Pair<Uri, String>? = null

    @Before
    fun setUp() {
        PreferencesManager.init(context)
        PreferencesManager.setHasSeenOnboarding(true)
        shadowOf(context).grantPermissions(*PermissionManager.requiredPermissions)
        media = tmp.newFolder("media")
        MediaStoreProvider.register(media)
        val folder = tmp.newFolder("bursts")
        burst = McrawTestFile.write(File(folder, "burst.mcraw"), width, height, frames)
        // Saved before ActivityScenario.launch, so the gallery folder is already set when the
        // activity starts.
        PreferencesManager.saveGalleryFolder(FolderDocumentsProvider.register(folder), "bursts")
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario.close()
        // PreferencesManager outlives the test: other tests start from a first launch
        PreferencesManager.setHasSeenOnboarding(false)
        // Without this, later tests would inherit this test's gallery folder.
        PreferencesManager.clearGalleryFolder()
    }

    /** Opens the burst as Home does: its descriptor in FileDescriptorHolder, then the screen. */
    private fun openBurst() {
        // The holder is filled before setContent, so the descriptor is already there when the
        // screen first composes.
        FileDescriptorHolder.set(ParcelFileDescriptor.open(burst, ParcelFileDescriptor.MODE_READ_ONLY), burst.name)
        scenario.onActivity {
            it.setContent {
                PlayerTheme {
                    // The last callback records what Edit opens; the other callback does nothing.
                    BurstStackScreen(Uri.fromFile(burst).toString(), burst.name, {}, { uri, name -> edited = uri to name })
                }
            }
        }
    }

    /** Waits, running what the main thread was handed, until [done]. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(10_000) {
        // Idling delivers whatever was posted to the main looper; without it, results posted there
        // would not arrive and the wait could run out its 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Reads the bytes as little-endian 16-bit samples, two bytes each, so bytes 0x34, 0x12 become
     * 0x1234; an odd trailing byte is dropped.
     */
    private fun samples(bytes: ByteArray) =
        ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    private fun dngSamples(file: File): ShortArray {
        val dng = DngDecoder()
        // The test stops here if the file does not open as a DNG, before its size is checked.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { assertEquals(true, dng.openFd(it.fd)) }
        assertEquals(width, dng.width)
        assertEquals(height, dng.height)
        // The samples are copied out before the decoder is closed.
        return samples(dng.rawData!!).also { dng.close() }
    }

    /**
     * Under the folder MediaStoreProvider was registered with, at the relative path the save
     * toasts report.
     */
    private fun saved(name: String) = File(media, "Pictures/Lanlavel/Stacked/$name")

    @Test
    fun stacksSelectedFramesThenSavesDngAndJpegAndOpensEditor() {
        openBurst()
        waitForText("4 of 4 frames selected")
        // All four thumbnails must have appeared before the frame tiles are used.
        waitFor { (1..4).all { rule.onAllNodes(hasContentDescription("Thumbnail $it")).fetchSemanticsNodes().isNotEmpty() } }

        // A long press previews one frame at full size
        rule.onNodeWithText("Frame 3").performTouchInput { longClick() }
        waitFor { rule.onAllNodes(hasContentDescription("Frame 3")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Close preview").performClick()
        rule.onNodeWithContentDescription("Frame 3").assertDoesNotExist()

        // With no frame selected, stacking is refused
        rule.onNodeWithText("None").performClick()
        rule.onNodeWithText("Stack").performClick()
        waitForText("No frames selected")

        rule.onNodeWithText("Frame 1").performClick()
        rule.onNodeWithText("Frame 2").performClick()
        rule.onNodeWithText("2 of 4 frames selected").assertIsDisplayed()
        rule.onNodeWithText("Stack").performClick()
        waitForText("Save DNG")
        rule.onNodeWithText("Complete!").assertIsDisplayed()
        // Shorts add as Ints, and the +1 rounds halves up: for example, 100 and 103 give (203 + 1)
        // / 2 = 102.
        val mean = ShortArray(width * height) { ((frames[0][it] + frames[1][it] + 1) / 2).toShort() }

        rule.onNodeWithText("Save DNG").performClick()
        waitForToast("Saved to Pictures/Lanlavel/Stacked/burst_stacked.dng")
        // Exact equality shows that the DNG holds the mean of only the two selected frames, 0 and
        // 1.
        assertArrayEquals(mean, dngSamples(saved("burst_stacked.dng")))

        rule.onNodeWithText("Save JPEG").performClick()
        waitForToast("Saved to Pictures/Lanlavel/Stacked/burst_stacked.jpg")
        // With inJustDecodeBounds set, decodeFile fills in only the size and MIME type; it does
        // not decode pixels.
        val jpeg = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(saved("burst_stacked.jpg").path, jpeg)
        assertEquals(width to height, jpeg.outWidth to jpeg.outHeight)
        assertEquals("image/jpeg", jpeg.outMimeType)

        rule.onNodeWithText("Edit").performClick()
        waitFor { edited != null }
        assertEquals("burst_stacked.dng", edited!!.second)
        // The file handed to the editor must carry the same stacked samples as the saved DNG.
        assertArrayEquals(mean, dngSamples(File(edited!!.first.path!!)))
    }

    @Test
    fun burstThatFailsToOpenShowsWhyAndOffersNoStacking() {
        // Four hundred zero bytes replace the burst, and openBurst opens the descriptor after
        // this, so the screen reads the zeros.
        burst.writeBytes(ByteArray(400))
        openBurst()
        waitForText("Failed to open file: Failed to open MCRAW file")
        // The failed open leaves Stack disabled.
        rule.onNodeWithText("Stack").assertIsNotEnabled()
    }
}
