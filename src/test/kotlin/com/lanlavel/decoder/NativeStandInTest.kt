/*
 * Checks NativeDecoder end to end against clips that McrawTestFile writes into a temporary folder,
 * then checks DngDecoder and BurstStacker on top of what the decoder has opened. Each test writes
 * a fresh clip of three 8x6 frames at 25 fps with 960 interleaved stereo samples at 48 kHz. It
 * opens the clip read-only through a ParcelFileDescriptor and hands the raw fd to openFd.
 * samples() turns decoded bytes back into 16-bit samples, so they compare directly with the frames
 * the clip was written from.
 */
package com.lanlavel.decoder

import android.os.ParcelFileDescriptor
import com.lanlavel.McrawTestFile
import com.lanlavel.stack.BurstStacker
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeStandInTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val width = 8
    private val height = 6
    private val frames = (0 until 3).map { McrawTestFile.frame(width, height, it) }
    /**
     * Values step by 31 from -15000 up to 14729, so they stay inside a short and are neither
     * constant nor zero; a mix-up of channels or byte order would not match.
     */
    private val audio = ShortArray(960) { (it * 31 - 15000).toShort() }

    private fun clip() = McrawTestFile.write(tmp.newFile("clip.mcraw"), width, height, frames, 25.0, audio, 48000, 2)

    private fun open(file: File, mode: Int = ParcelFileDescriptor.MODE_READ_ONLY) = ParcelFileDescriptor.open(file, mode)

    /**
     * Reads the bytes as little-endian 16-bit samples; integer halving drops an odd trailing byte.
     */
    private fun samples(bytes: ByteArray): ShortArray {
        val out = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    @Test
    fun opensClipWithMetadataFramesAndAudio() {
        val decoder = NativeDecoder()
        open(clip()).use { pfd ->
            assertTrue(decoder.openFd(pfd.fd))
            val meta = decoder.getMetadata()!!
            assertEquals(width, meta.width)
            assertEquals(height, meta.height)
            assertEquals(3, meta.frameCount)
            assertEquals(25.0, meta.fps, 0.0)
            // Three frames at 25 fps last 3 / 25 s, which is 120 ms.
            assertEquals(120L, meta.durationMs)
            assertEquals("TestCam", meta.cameraModel)
            assertEquals(listOf(McrawTestFile.BLACK), meta.blackLevel)
            assertArrayEquals(McrawTestFile.NEUTRAL, meta.asShotNeutral, 0f)
            assertArrayEquals(frames[1], samples(decoder.decodeFrameRaw(1)!!))
            // Frame indices run from 0 to 2, so index 3 is past the end and gives null rather than
            // a frame.
            assertNull(decoder.decodeFrameRaw(3))
            val sound = decoder.loadAudio()!!
            assertEquals(48000, sound.sampleRate)
            assertEquals(2, sound.channels)
            assertArrayEquals(audio, sound.samples)
            // 960 samples over 2 channels make 480 per channel, and 480 / 48000 s is 10,000 us.
            assertEquals(10_000L, sound.durationUs)
            decoder.close()
            assertFalse(decoder.isOpen())
        }
    }

    @Test
    fun fileInAnotherLayoutFailsToOpen() {
        // 400 bytes of a counting pattern, not a clip written by McrawTestFile.
        val file = tmp.newFile("broken.mcraw").apply { writeBytes(ByteArray(400) { it.toByte() }) }
        open(file).use { assertFalse(NativeDecoder().openFd(it.fd)) }
        // A header that promises more frames than the file holds
        val short = clip().apply { writeBytes(readBytes().copyOf(148 + width * height * 2)) }
        open(short).use { assertFalse(NativeDecoder().openFd(it.fd)) }
    }

    @Test
    fun frameExtractedToDngReadsBack() {
        val decoder = NativeDecoder()
        val dngFile = tmp.newFile("frame.dng")
        open(clip()).use { pfd ->
            assertTrue(decoder.openFd(pfd.fd))
            // Opened write-only with truncate, so the file holds only the DNG that
            // extractFrameToDng writes.
            open(dngFile, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE).use {
                assertTrue(decoder.extractFrameToDng(1, it.fd))
            }
        }
        val dng = DngDecoder()
        // The DNG is read back from its own file after the clip's descriptor is closed, so every
        // value asserted below was carried into the DNG itself.
        open(dngFile).use { assertTrue(dng.openFd(it.fd)) }
        assertEquals(width, dng.width)
        assertEquals(height, dng.height)
        assertEquals(McrawTestFile.BLACK, dng.blackLevel)
        assertEquals(McrawTestFile.WHITE, dng.whiteLevel)
        assertEquals("RGGB", dng.sensorArrangement)
        assertEquals(400, dng.iso)
        assertEquals(0.01, dng.exposureTime, 1e-6)
        assertArrayEquals(McrawTestFile.NEUTRAL, dng.asShotNeutral, 1e-5f)
        assertArrayEquals(frames[1], samples(dng.rawData!!))
        dng.close()
    }

    @Test
    fun burstStackerAveragesSelectedFrames() {
        val decoder = NativeDecoder()
        // The descriptor closes as soon as openFd returns. The stacker is never handed the
        // decoder, yet it reads frames 0 and 2 of this clip, and the decoder is closed only after
        // release.
        open(clip()).use { assertTrue(decoder.openFd(it.fd)) }
        val stacker = BurstStacker()
        assertTrue(stacker.init(2))
        val progress = mutableListOf<Float>()
        stacker.setProgressListener { value, _ -> progress.add(value) }
        stacker.setFrameIndices(intArrayOf(0, 2))
        val stacked = samples(stacker.stackFrames()!!)
        // The expected mean rounds halves up: for samples 3 and 6, (3 + 6 + 1) / 2 = 5.
        val mean = ShortArray(width * height) { ((frames[0][it] + frames[2][it] + 1) / 2).toShort() }
        assertArrayEquals(mean, stacked)
        // One progress report per stacked frame: 1/2 after the first of the two selected frames, 1
        // after the second.
        assertEquals(listOf(0.5f, 1f), progress)
        // The frame count follows the two selected indices, not the three frames in the clip.
        assertEquals(2, stacker.getMetadata()!!.frameCount)
        stacker.release()
        decoder.close()
    }
}
