package com.lanlavel.export

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.McrawTestFile
import com.lanlavel.PreferencesManager
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.stubs.MediaStoreProvider
import com.lanlavel.timeline.TimelineProjectHolder
import com.lanlavel.timeline.TimelineRepository
import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.viewmodel.TimelineViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

/** The export service's timeline path: frames rendered into the encoder's input surface. */
@RunWith(RobolectricTestRunner::class)
class TimelineExportTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var media: File

    @Before
    fun setUp() {
        PreferencesManager.init(context)
        media = tmp.newFolder("media")
        MediaStoreProvider.register(media)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            output.put(input)
        })
    }

    @After
    fun tearDown() {
        val repository = TimelineRepository(context)
        runBlocking { repository.getAllProjects().forEach { repository.deleteProject(it.id) } }
        TimelineProjectHolder.clear()
    }

    @Test
    fun timelineWithCrossfadeIsEncodedThroughTheSurfaceToACompletedFile() {
        val folder = tmp.newFolder()
        val tree = FolderDocumentsProvider.register(folder)
        val vm = TimelineViewModel(context)
        val project = runBlocking {
            vm._project.value = TimelineRepository(context).createProject("Cut")
            for (name in listOf("a.mcraw", "b.mcraw")) {
                McrawTestFile.write(folder.resolve(name), 8, 6, List(30) { McrawTestFile.frame(8, 6, it) })
                vm.addClip(DocumentsContract.buildDocumentUriUsingTree(tree, "root/$name"), name)
            }
            vm.setTransition(vm._project.value!!.videoClips[1].id, TransitionType.CROSSFADE, 200_000L)
            vm._project.value!!
        }
        TimelineProjectHolder.set(project)
        val job = ExportQueueManager.enqueue(ExportConfig(
            sourceUri = Uri.EMPTY, sourceFileName = "Cut", outputUri = null, codec = ExportCodec.H264,
            quality = QualityPreset.STANDARD, resolution = ExportResolution.Original(8, 6), includeAudio = false,
            frameCount = project.totalFrames, fps = 30.0, durationUs = project.totalDurationUs,
            isTimelineExport = true, timelineProjectName = "Cut"
        ))
        ExportQueueManager.startNext(context)
        Robolectric.buildService(ExportForegroundService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)

        val done = (0 until 1000).firstNotNullOfOrNull {
            shadowOf(Looper.getMainLooper()).idle()
            ExportQueueManager.jobs.value.first { it.id == job.id }.takeIf { it.status >= ExportStatus.COMPLETED }.also { Thread.sleep(10) }
        }!!
        assertEquals(ExportStatus.COMPLETED, done.status)
        assertEquals(project.totalFrames, done.progress.currentFrame)
        assertEquals(project.totalFrames, done.progress.totalFrames)
        val file = MediaStoreProvider.fileOf(Uri.parse(done.outputPath))
        assertEquals("Movies/Lanlavel", file.parentFile!!.relativeTo(media).path)
        // Every frame reached the encoder as an 8x6 RGBA picture
        assertTrue(file.length() >= project.totalFrames * 8L * 6 * 4)
    }
}
