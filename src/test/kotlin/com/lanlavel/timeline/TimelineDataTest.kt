/*
 * Robolectric tests of the timeline's data layer. They cover TimelineRepository saving, loading,
 * listing and deleting a project with its clips, UndoRedoManager's snapshot stacks, and
 * FrameResolver's mapping from a timeline time to a clip and source frame. A last test imports an
 * MCRAW file's audio into a sample source and builds waveform peaks from it. The clip helper
 * derives each duration from a frame count at 30 fps, so 60 frames last 2 s.
 */
package com.lanlavel.timeline

import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.McrawTestFile
import com.lanlavel.audio.AudioImporter
import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.edit.EditParameters
import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.db.TimelineDatabase
import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.UndoRedoManager
import com.lanlavel.timeline.model.VideoClip
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
class TimelineDataTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** A 30 fps clip of [frames] frames placed at [startUs]. */
    private fun clip(projectId: String, name: String, frames: Int, startUs: Long, sortOrder: Int = 0) = VideoClip(
        projectId = projectId, sourceUri = "content://clips/$name", sourceFileName = name,
        sourceWidth = 8, sourceHeight = 6, sourceFps = 30.0, sourceFrameCount = frames,
        sourceDurationUs = frames * 1_000_000L / 30, sourceHasAudio = true,
        timelinePositionUs = startUs, sortOrder = sortOrder
    )

    @Test
    fun projectWithClipsSavesLoadsListsAndDeletesWithItsClips() = runBlocking {
        val repository = TimelineRepository(context)
        val project = repository.createProject("Trip", outputWidth = 1280, outputHeight = 720)
        // Non-default edit parameters on the first clip and a crossfade-in on the second make the
        // round trip below compare fields beyond their defaults.
        val first = clip(project.id, "a.mcraw", 60, 0L).copy(editParameters = EditParameters(contrast = 0.3f))
        val second = clip(project.id, "b.mcraw", 30, 2_000_000L, sortOrder = 1)
            .copy(transitionInType = TransitionType.CROSSFADE, transitionInDurationUs = 500_000L)
        val music = AudioClip(
            projectId = project.id, audioType = AudioTrackType.IMPORTED, sourceUri = "content://music/song.m4a",
            sourceFileName = "song.m4a", sourceDurationUs = 3_000_000L, trackIndex = 1, volume = 0.8f
        )
        val full = project.copy(videoClips = listOf(first, second), audioClips = listOf(music))
        repository.saveProject(full)

        // Whole-object equality means every saved clip and audio field is read back unchanged.
        assertEquals(full, repository.loadProject(project.id))
        assertEquals(listOf("Trip"), repository.observeAllProjects().first().map { it.name })
        assertEquals("content://clips/a.mcraw", repository.getFirstClipUri(project.id))

        repository.deleteProject(project.id)
        assertNull(repository.loadProject(project.id))
        // deleteProject must also remove the clip and audio rows, which are checked directly on
        // the DAO because loadProject already returns null.
        val dao = TimelineDatabase.getInstance(context).timelineDao()
        assertTrue(dao.getClipsForProject(project.id).isEmpty())
        assertTrue(dao.getAudioClipsForProject(project.id).isEmpty())
    }

    @Test
    fun undoAndRedoRestoreEditsInOrderAndANewEditDropsRedo() {
        val manager = UndoRedoManager()
        val a = clip("p", "a.mcraw", 60, 0L)
        val b = clip("p", "b.mcraw", 30, 2_000_000L)
        val start = listOf(a)
        val afterAdd = listOf(a, b)
        val afterTrim = listOf(a, b.copy(sourceInFrame = 10))

        // pushSnapshot takes the clips as they were before an edit. undo receives the current
        // clips and returns the last snapshot, keeping the current clips for redo. Here undo walks
        // from afterTrim to afterAdd to start, a third undo finds the stack empty and returns
        // null, and redo from start brings back afterAdd with "Trim clip" still left to redo.
        manager.pushSnapshot("Add clip", start, emptyList())
        manager.pushSnapshot("Trim clip", afterAdd, emptyList())
        assertEquals("Trim clip", manager.undoDescription)

        assertEquals(afterAdd, manager.undo(afterTrim, emptyList())!!.first)
        assertEquals(start, manager.undo(afterAdd, emptyList())!!.first)
        assertNull(manager.undo(start, emptyList()))
        assertEquals(afterAdd, manager.redo(start, emptyList())!!.first)
        assertEquals("Trim clip", manager.redoDescription)

        // A new snapshot clears the redo stack, so redo returns null while undo still returns the
        // afterAdd that was just pushed.
        manager.pushSnapshot("Delete clip", afterAdd, emptyList())
        assertFalse(manager.canRedo)
        assertNull(manager.redo(emptyList(), emptyList()))
        assertEquals(afterAdd, manager.undo(emptyList(), emptyList())!!.first)
    }

    @Test
    fun frameResolverFindsClipAtBoundaryAndInsideCrossfade() {
        val resolver = FrameResolver()
        val a = clip("p", "a.mcraw", 60, 0L)                       // 0 .. 2 s
        val b = clip("p", "b.mcraw", 60, 2_000_000L)               // 2 .. 4 s
        // The end of a clip is exclusive: at 2 s the second clip starts at its frame 0
        val atBoundary = resolver.resolve(2_000_000L, listOf(b, a), 30.0)!!
        assertEquals(b, atBoundary.clip)
        assertEquals(0, atBoundary.sourceFrame)
        // 1 999 999 µs at 30 fps is frame 59.99997, which falls in frame 59. At 4 s b has ended
        // and no clip remains, so nothing resolves.
        assertEquals(59, resolver.resolve(1_999_999L, listOf(a, b), 30.0)!!.sourceFrame)
        assertNull(resolver.resolve(4_000_000L, listOf(a, b), 30.0))

        // b overlaps a's last second with a 1 s crossfade
        val c = clip("p", "c.mcraw", 60, 1_000_000L).copy(
            transitionInType = TransitionType.CROSSFADE, transitionInDurationUs = 1_000_000L
        )
        // At 1.25 s the time is 0.25 s into c's 1 s crossfade. a shows 1.25 × 30 = 37.5, which is
        // frame 37, c shows 0.25 × 30 = 7.5, which is frame 7, and progress is 0.25 / 1 = 0.25. At
        // 2 s a has ended and c plays alone.
        val mid = resolver.resolve(1_250_000L, listOf(a, c), 30.0)!!
        assertTrue(mid.isInTransition)
        assertEquals(a, mid.clip)
        assertEquals(37, mid.sourceFrame)
        assertEquals(c, mid.transitionClipB)
        assertEquals(7, mid.transitionSourceFrameB)
        assertEquals(0.25f, mid.transitionProgress, 1e-6f)
        assertFalse(resolver.resolve(2_000_000L, listOf(a, c), 30.0)!!.isInTransition)
    }

    @Test
    fun mcrawAudioImportsToSamplesAndWaveformPeaks() {
        // 2400 stereo frames at 48 kHz: a ramp that rises in the first half and falls in the second
        val frames = 2400
        // Both channels carry the same value. It rises by 20 per frame to 23 980 at frame 1199,
        // jumps to −24 000 at frame 1200, then climbs back toward 0.
        val pcm = ShortArray(frames * 2) { i ->
            val f = i / 2
            (if (f < frames / 2) f * 20 else (frames - f) * -20).toShort()
        }
        val file = McrawTestFile.write(tmp.newFile("clip.mcraw"), 4, 4, listOf(McrawTestFile.frame(4, 4, 0)), 30.0, pcm)
        val decoder = NativeDecoder()
        // The audio is loaded while the descriptor is open; use closes it once the block returns.
        val audio = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use {
            assertTrue(decoder.openFd(it.fd))
            decoder.loadAudio()!!
        }
        val source = AudioImporter.importFromMcraw(audio, "clip.mcraw", tmp.newFolder("cache"), "clip1")!!
        assertEquals(48000, source.sampleRate)
        // 2400 frames at 48 000 Hz last 0.05 s, which is 50 000 µs, and the samples read back must
        // equal the written ones exactly.
        assertEquals(50_000L, source.durationUs)
        val read = ShortArray(frames * 2)
        assertEquals(frames, source.readFrames(0, frames, read))
        assertArrayEquals(pcm, read)

        val waveform = WaveformGenerator.generate(source, binCount = 4)
        assertEquals(4, waveform.binCount)
        // Normalized so the loudest peak, here the falling half's, reaches full scale
        assertEquals(-1f, waveform.minValues.minOrNull()!!, 1e-6f)
        // With 4 bins of 600 frames, bin 1's peak of 23 980 exceeds bin 0's 11 980, and bin 2's
        // minimum of −24 000 lies below bin 3's −12 000.
        assertTrue(waveform.maxValues[0] > 0f && waveform.maxValues[1] > waveform.maxValues[0])
        assertTrue(waveform.minValues[2] < waveform.minValues[3])
        source.release()
        decoder.close()
    }
}
