package com.lanlavel.timeline

import android.app.Application
import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.McrawTestFile
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.viewmodel.TimelineViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The editing rules of TimelineViewModel that the timeline screen's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class TimelineEditorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = TimelineRepository(app)

    /** A view model on a new project holding 30 fps clips of the given frame counts, a.mcraw, b.mcraw, ... */
    private fun editorWithClips(vararg frames: Int): TimelineViewModel {
        val folder = tmp.newFolder()
        val tree = FolderDocumentsProvider.register(folder)
        val vm = TimelineViewModel(app)
        runBlocking {
            vm._project.value = repository.createProject("Test")
            frames.forEachIndexed { i, n ->
                val name = "${'a' + i}.mcraw"
                // The first clip carries its own sound: n / 30 s of 48 kHz stereo
                val audio = if (i == 0) ShortArray(n * 3200) { (it % 300).toShort() } else ShortArray(0)
                McrawTestFile.write(folder.resolve(name), 4, 4, List(n) { McrawTestFile.frame(4, 4, it) }, audio = audio)
                vm.addClip(FolderDocumentsProvider.documentUri(tree, name), name)
            }
        }
        return vm
    }

    private val TimelineViewModel.proj: TimelineProject get() = _project.value!!
    private val TimelineViewModel.names get() = proj.videoClips.map { it.sourceFileName }
    private val TimelineViewModel.starts get() = proj.videoClips.map { it.timelinePositionUs }

    /** Waits until the saved project equals the view model's, then reopens it in a new view model. */
    private fun reopen(vm: TimelineViewModel): TimelineViewModel {
        val expected = vm.proj.videoClips
        repeat(500) {
            if (runBlocking { repository.loadProject(vm.proj.id) }?.videoClips == expected) {
                val again = TimelineViewModel(app)
                again.open(vm.proj.id, null)
                repeat(500) {
                    shadowOf(Looper.getMainLooper()).idle()
                    if (again._project.value != null) return again
                    Thread.sleep(10)
                }
            }
            Thread.sleep(10)
        }
        throw AssertionError("the project was not saved")
    }

    @Test
    fun addedClipsLieEndToEndAndReorderLaysThemOutAgain() {
        val vm = editorWithClips(30, 60, 15)
        assertEquals(listOf("a.mcraw", "b.mcraw", "c.mcraw"), vm.names)
        assertEquals(listOf(0L, 1_000_000L, 3_000_000L), vm.starts)

        val sound = vm.proj.audioClips.single()
        assertEquals(vm.proj.videoClips[0].id, sound.linkedClipId)
        assertEquals(1_000_000L, sound.sourceDurationUs)
        assertTrue(vm.waveforms.value.containsKey(sound.id))

        vm.reorderClip(0, 2)
        assertEquals(listOf("b.mcraw", "c.mcraw", "a.mcraw"), vm.names)
        assertEquals(listOf(0L, 2_000_000L, 2_500_000L), vm.starts)
        // The clip's own sound moves with it
        assertEquals(2_500_000L, vm.proj.audioClips.single().timelinePositionUs)
        assertEquals(listOf(0, 1, 2), vm.proj.videoClips.map { it.sortOrder })

        // A transition pulls its clip back over the previous one by its length
        vm.setTransition(vm.proj.videoClips[2].id, TransitionType.CROSSFADE, 200_000L)
        assertEquals(listOf(0L, 2_000_000L, 2_300_000L), vm.starts)

        val reopened = reopen(vm)
        assertEquals(listOf("b.mcraw", "c.mcraw", "a.mcraw"), reopened.names)
        assertEquals(vm.proj.videoClips, reopened.proj.videoClips)
    }

    @Test
    fun trimmingMovesTheEdgeByWholeFramesWithinTheSourceAndUndoesAsOneStep() {
        val vm = editorWithClips(30, 30)
        val a = vm.proj.videoClips[0].id
        vm.setTrimmingClip(a)
        vm.trimClipEdge(a, true, 3)
        vm.trimClipEdge(a, true, 3)
        assertEquals(6, vm.proj.videoClips[0].sourceInFrame)
        assertEquals(800_000L, vm.starts[1])
        assertEquals(200_000L, vm.proj.audioClips.single().sourceInUs)
        // The out point stops at the source's last frame; the in point keeps one frame
        vm.trimClipEdge(a, false, 100)
        assertEquals(29, vm.proj.videoClips[0].effectiveOutFrame)
        vm.trimClipEdge(a, true, 100)
        assertEquals(1, vm.proj.videoClips[0].trimmedFrameCount)

        // The whole trim session goes back in one undo, and comes again with redo
        vm.undo()
        assertEquals(0, vm.proj.videoClips[0].sourceInFrame)
        assertEquals(1_000_000L, vm.starts[1])
        vm.redo()
        assertEquals(29, vm.proj.videoClips[0].sourceInFrame)
        vm.undo()
        vm.undo()
        assertEquals(listOf("a.mcraw"), vm.names)
        assertTrue(vm._uiState.value.canRedo)

        // An add that fails records no step, so the redo stays
        val broken = tmp.newFile("broken.mcraw").apply { writeText("not a clip") }
        assertEquals(null, runBlocking { vm.addClip(Uri.fromFile(broken), broken.name) })
        assertTrue(vm._uiState.value.canRedo)
    }

    @Test
    fun playbackRunsThroughTheCrossfadeIntoTheSecondClipAndStopsAtTheEnd() {
        val vm = editorWithClips(30, 30)
        vm.setTransition(vm.proj.videoClips[1].id, TransitionType.CROSSFADE, 300_000L)
        vm.seekToFrame(15)
        vm.togglePlayback()
        val seen = mutableListOf<TimelineViewModel.PlaybackState>()
        repeat(1000) {
            seen.add(vm._playbackState.value)
            if (!seen.last().isPlaying) return@repeat
            Thread.sleep(5)
        }
        // b starts 0.3 s before a ends (frames 21 to 29): a is shown blending into b
        assertTrue(seen.any { it.isInTransition && it.activeClipIndex == 0 && it.transitionType == TransitionType.CROSSFADE })
        assertTrue(seen.any { it.activeClipIndex == 1 && !it.isInTransition })
        // It stops at the end, 1.7 s, where no clip lies any more
        assertEquals(TimelineViewModel.PlaybackState(currentFrame = 51), seen.last())
    }

    /** Waits (running the main looper) until the preview cache of [vm] holds what [ready] asks. */
    private fun awaitPreview(vm: TimelineViewModel, ready: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready()) return
            Thread.sleep(10)
        }
        throw AssertionError("the preview cache did not switch")
    }

    @Test
    fun previewCacheFollowsTheClipUnderThePlayheadAndStaysOnTheGradedClip() {
        val vm = editorWithClips(3, 5)
        val cache = vm.previewCache
        // The playhead stands on a (3 frames); seeking into b caches b's 5 frames
        awaitPreview(vm) { cache.hasFrame(2) }
        assertFalse(cache.hasFrame(4))
        vm.seekToFrame(4)
        awaitPreview(vm) { cache.hasFrame(4) }

        // Grading a brings its frames back, and the playhead moving into b leaves them there
        vm.openGrading(vm.proj.videoClips[0].id)
        awaitPreview(vm) { cache.hasFrame(2) && !cache.hasFrame(4) }
        vm.seekToFrame(6)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cache.hasFrame(4))
    }

    /** The device's audio output: records the 16-bit samples written to any AudioTrack. */
    @Implements(AudioTrack::class)
    class MixRecorder : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            synchronized(written) { for (i in offset until offset + size) written.add(data[i]) }
            return size
        }

        companion object {
            val written = mutableListOf<Short>()
        }
    }

    @Test
    @Config(shadows = [MixRecorder::class])
    fun mutingTheAudioTrackSilencesTheMixAndSoloingItOverridesTheMute() {
        val vm = editorWithClips(30)
        val track = vm.proj.audioClips.single().trackIndex
        fun playedMix(): List<Short> {
            synchronized(MixRecorder.written) { MixRecorder.written.clear() }
            vm.seekToFrame(0)
            vm.togglePlayback()
            repeat(1000) { if (vm._playbackState.value.isPlaying) Thread.sleep(5) }
            return synchronized(MixRecorder.written) { MixRecorder.written.toList() }
        }
        vm.setAudioTrackControls(track, muted = true, solo = false, locked = false)
        val muted = playedMix()
        assertTrue(muted.size > 48000 && muted.all { it == 0.toShort() })
        // With a track soloed only soloed tracks play, whatever the mute list says
        vm.setAudioTrackControls(track, muted = true, solo = true, locked = false)
        assertTrue(playedMix().any { it != 0.toShort() })
    }
}
