/*
 * Drives a PlayerViewModel on a 20-frame, 10 fps clip that is registered in FileDescriptorHolder
 * before openFile, as the route does. The view model's results reach state through the main
 * looper, so the helpers either drain that looper once after an action or poll while letting real
 * and looper time pass together. The tests check that seeks and steps stay within frames 0 to 19,
 * that playback stops, wraps or restarts at the end in both render modes, and that an open with no
 * descriptor ends in an error.
 */
package com.lanlavel.player

import android.os.Looper
import android.os.ParcelFileDescriptor
import com.lanlavel.FileDescriptorHolder
import com.lanlavel.McrawTestFile
import com.lanlavel.viewmodel.PlayerViewModel
import com.lanlavel.viewmodel.RenderMode
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player's rules for opening, seeking and playing to the end of a clip. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val folder: File = Files.createTempDirectory("player").toFile()

    /**
     * Polls every 10 ms for up to 5 s and advances the main looper by the same 10 ms each round,
     * so the player's clock moves and posted results arrive; past the deadline it fails with
     * "timed out".
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** A 20-frame clip at 10 fps, opened the way the player route hands it over. */
    private fun openClip(): PlayerViewModel {
        val file = McrawTestFile.write(File(folder, "c.mcraw"), 4, 4, List(20) { McrawTestFile.frame(4, 4, it) }, fps = 10.0)
        // The descriptor has to be set before openFile; the last test shows the open failing when
        // it is absent.
        FileDescriptorHolder.set(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), file.name)
        val viewModel = PlayerViewModel()
        viewModel.openFile(file.path)
        until { viewModel.state.value.isFileOpen }
        return viewModel
    }

    /**
     * Runs one action, drains the work already queued on the main looper without moving its clock,
     * and reads the frame that state then holds.
     */
    private fun PlayerViewModel.frameAfter(action: PlayerViewModel.() -> Unit): Int {
        action()
        shadowOf(Looper.getMainLooper()).idle()
        return state.value.currentFrame
    }

    @Test
    fun seeksAndStepsStayWithinTheClip() {
        val viewModel = openClip()
        assertEquals(20, viewModel.state.value.metadata!!.frameCount)
        assertEquals(9, viewModel.frameAfter { seekToProgress(0.5f) })
        // From 9, skipping forward stops at the last index, 19, and a step past it stays there;
        // skipping back from 18 stops at 0, and a step before it stays there.
        assertEquals(19, viewModel.frameAfter { skipForward() })
        assertEquals(19, viewModel.frameAfter { stepForward() })
        assertEquals(18, viewModel.frameAfter { stepBackward() })
        assertEquals(0, viewModel.frameAfter { skipBackward() })
        assertEquals(0, viewModel.frameAfter { stepBackward() })
    }

    @Test
    fun playbackStopsAtTheEndWrapsWhenLoopingAndRestartsFromTheEnd() {
        val viewModel = openClip()
        val state = { viewModel.state.value }
        viewModel.frameAfter { seekToFrame(16) }
        // The GPU path waits for the surface's first frame before the clock starts
        viewModel.startPlayback()
        assertTrue(state().isWaitingForFirstFrame)
        viewModel.onFirstFrameRendered()
        // With loop off, playing from 16 runs through 17 and 18 and halts on 19 with isPlaying
        // false.
        until { !state().isPlaying && state().currentFrame == 19 }

        // Started at the end, it begins again from the first frame
        viewModel.startPlayback()
        until { state().isPlaying }
        assertTrue(state().currentFrame < 19)
        viewModel.pausePlayback()

        viewModel.toggleLoop()
        viewModel.frameAfter { seekToFrame(17) }
        viewModel.startPlayback()
        // With loop on, playback wraps past 19, so a frame below the starting 17 while still
        // playing shows the wrap.
        until { state().isPlaying && state().currentFrame < 17 }
        viewModel.pausePlayback()

        // In CPU mode, where the rewind's decode runs off the main thread, it plays on from the first frame too
        viewModel.toggleLoop()
        viewModel.setRenderMode(RenderMode.CPU)
        viewModel.seekToFrame(19)
        until { state().currentFrame == 19 }
        viewModel.startPlayback()
        // The range 1..18 excludes both 19 and 0, so playback has restarted and moved on from the
        // first frame.
        until { state().isPlaying && state().currentFrame in 1..18 }
        viewModel.pausePlayback()
    }

    @Test
    fun withoutADescriptorTheOpenFailsWithAnError() {
        FileDescriptorHolder.clear()
        val viewModel = PlayerViewModel()
        viewModel.openFile("content://nowhere/clip.mcraw")
        until { viewModel.state.value.error != null }
        assertFalse(viewModel.state.value.isFileOpen)
        assertEquals("Failed to decode MCRAW file", viewModel.state.value.error)
    }
}
