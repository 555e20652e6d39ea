/*
 * Drives exports through ExportQueueManager and ExportForegroundService under Robolectric.
 * MediaStore is backed by a temporary folder, and the AVC and AAC encoders copy each input buffer
 * to the output. startExport enqueues a job, stores the clip's descriptor for it and lets the
 * queue request the service, then builds that service from the captured intent, so each test
 * follows a job from queue to final status. awaitStatus and awaitServiceStopped poll the job list
 * and the service for about ten seconds while draining the main looper. The photo test runs the
 * same queue through startPhotoExport, with a lambda that calls PhotoExporter.
 */
package com.lanlavel.export

import android.app.Application
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.McrawTestFile
import com.lanlavel.PreferencesManager
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.getMetadata
import com.lanlavel.edit.EditParameters
import com.lanlavel.stubs.MediaStoreProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ExportLayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val width = 16
    private val height = 8
    private lateinit var media: File
    /** While set, the stand-in encoder holds each frame until it opens. */
    @Volatile private var gate: CountDownLatch? = null

    @Before
    fun setUp() {
        // Initialized before any job is queued, because the persisted job history that getJobEntry
        // and loadPersistedHistory read goes through PreferencesManager.
        PreferencesManager.init(context)
        media = tmp.newFolder("media")
        MediaStoreProvider.register(media)
        // The device's encoders: stand-ins that pass each input buffer through as encoded output
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            gate?.await(10, TimeUnit.SECONDS)
            output.put(input)
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            output.put(input)
        })
    }

    /**
     * 1600 stereo samples per frame at 30 fps come to 48,000 samples a second per channel.
     */
    private fun clip(name: String, frames: Int) = McrawTestFile.write(
        tmp.newFile(name), width, height, (0 until frames).map { McrawTestFile.frame(width, height, it) },
        30.0, ShortArray(frames * 1600 * 2) { (it % 500).toShort() }
    )

    /**
     * Queues a clip export as the editor does, then lets the system start the service ([meanwhile]
     * runs in between) and returns the job id.
     */
    private fun startExport(file: File, frames: Int, adjust: (ExportConfig) -> ExportConfig = { it }, meanwhile: (String) -> Unit = {}): String {
        // The duration follows the frame count at 30 fps: 6 frames give 200,000 us.
        val config = adjust(ExportConfig(
            sourceUri = Uri.fromFile(file), sourceFileName = file.name, outputUri = null,
            codec = ExportCodec.H264, quality = QualityPreset.STANDARD,
            resolution = ExportResolution.Original(width, height), includeAudio = true,
            frameCount = frames, fps = 30.0, durationUs = frames * 1_000_000L / 30
        ))
        val job = ExportQueueManager.enqueue(config)
        // The descriptor is stored under the job id before startNext, so it is already there when
        // the service takes the job.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { ExportQueueManager.storeFileDescriptor(job.id, it) }
        ExportQueueManager.startNext(context)
        // Robolectric records the start request rather than running the service, so the service is
        // built by hand from this intent below.
        val intent = shadowOf(context).nextStartedService
        // Runs before the service exists, which lets a test cancel a job the service has not yet
        // seen.
        meanwhile(job.id)
        service = Robolectric.buildService(ExportForegroundService::class.java, intent).create().startCommand(0, 1).get()
        return job.id
    }

    /**
     * startExport sets this and awaitServiceStopped reads it, so awaitServiceStopped works only
     * after an export has started.
     */
    private var service: ExportForegroundService? = null

    private fun job(id: String) = ExportQueueManager.jobs.value.first { it.id == id }

    private fun awaitStatus(id: String, status: ExportStatus): ExportJob {
        // Up to 1000 checks 10 ms apart, about ten seconds in all, with the main looper drained
        // before each check so status updates posted there take effect.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job(id).status == status) return job(id)
            Thread.sleep(10)
        }
        throw AssertionError("job stayed ${job(id).status}, expected $status")
    }

    private fun awaitServiceStopped() {
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(service).isStoppedBySelf) return
            Thread.sleep(10)
        }
        throw AssertionError("the export service did not stop")
    }

    @Test
    fun queuedClipExportRunsThroughServiceToCompletedFile() {
        val id = startExport(clip("clip.mcraw", 6), 6)
        val done = awaitStatus(id, ExportStatus.COMPLETED)
        val output = Uri.parse(done.outputPath)
        val file = MediaStoreProvider.fileOf(output)
        // The output name is built from the source's base name and the codec.
        assertEquals("clip_h264.mp4", file.name)
        assertEquals("Movies/Lanlavel", file.parentFile!!.relativeTo(media).path)
        // Six 16x8 frames at 1.5 bytes a pixel make 1152 bytes, which the pass-through encoder
        // copies out, so the file holds at least that much.
        assertTrue(file.length() >= 6L * width * height * 3 / 2)
        // IS_PENDING of 0 shows the MediaStore entry is no longer pending once the export is done.
        assertEquals(0, MediaStoreProvider.valuesOf(output)!!.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(6, done.progress.currentFrame)
        val history = ExportQueueManager.getJobEntry(id)!!
        assertEquals("COMPLETED", history.status)
        assertEquals(output.toString(), history.outputPath)
        // On the next start the finished job comes back from the persisted history
        ExportQueueManager.removeJob(id)
        ExportQueueManager.loadPersistedHistory()
        assertEquals(ExportStatus.COMPLETED, job(id).status)
        assertEquals(output.toString(), job(id).outputPath)
    }

    @Test
    fun trimmedClipExportedAtAnotherFrameRateKeepsTheAudioOfItsFrames() {
        // Trimming in at frame 3 leaves frames 3 to 5, written at 15 fps.
        val id = startExport(clip("rate.mcraw", 6), 6, adjust = { it.copy(outputFps = 15.0, editParameters = EditParameters(trimInPoint = 3)) })
        val file = MediaStoreProvider.fileOf(Uri.parse(awaitStatus(id, ExportStatus.COMPLETED).outputPath))
        // Frames 3 to 5 of the 30 fps source, and their 0.1 s of 48 kHz stereo audio at 2 bytes a sample
        assertTrue(file.length() >= 3L * width * height * 3 / 2 + 4800 * 2 * 2)
    }

    @Test
    fun cancellingRunningJobStopsItAsCancelled() {
        // Holds the video encoder on its first frame, so the job is still running when it is
        // cancelled.
        gate = CountDownLatch(1)
        val id = startExport(clip("long.mcraw", 30), 30)
        // Waiting for ENCODING makes sure the service has taken the job before the cancel.
        awaitStatus(id, ExportStatus.ENCODING)
        ExportQueueManager.cancelJob(context, id)
        // Draining the main looper delivers the cancel before the gate opens and frames flow
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        gate!!.countDown()
        // The service stops at the next frame and removes its partial output
        awaitServiceStopped()
        // No file at all remains under the media root, so the partial output was deleted rather
        // than left pending.
        assertTrue(media.walkTopDown().none { it.isFile })
        assertEquals(ExportStatus.CANCELLED, job(id).status)
        // Fewer than all 30 frames are reported, so the export stopped early.
        assertTrue(job(id).progress.currentFrame < 30)
        assertEquals("CANCELLED", ExportQueueManager.getJobEntry(id)!!.status)
    }

    @Test
    fun jobCancelledBeforeTheServiceStartsStaysCancelled() {
        // The trailing lambda is the meanwhile argument, which cancels the job after startNext but
        // before the service is created.
        val id = startExport(clip("late.mcraw", 3), 3) { ExportQueueManager.cancelJob(context, it) }
        awaitServiceStopped()
        assertEquals(ExportStatus.CANCELLED, job(id).status)
        assertTrue(media.walkTopDown().none { it.isFile })
    }

    @Test
    fun exportOfFailingInputEndsFailedWithTheError() {
        // 300 bytes all set to 7, not a clip.
        val broken = tmp.newFile("broken.mcraw").apply { writeBytes(ByteArray(300) { 7 }) }
        val failed = awaitStatus(startExport(broken, 10), ExportStatus.FAILED)
        assertEquals("Cannot read broken.mcraw", failed.errorMessage)
        // A failed job records no output path, and no file is left behind.
        assertNull(failed.outputPath)
        assertTrue(media.walkTopDown().none { it.isFile })
        assertEquals("FAILED", ExportQueueManager.getJobEntry(failed.id)!!.status)
    }

    @Test
    fun photoExportOfFrameZeroWritesJpegOfFrameSize() {
        val file = clip("shot.mcraw", 2)
        // Opened on its own and closed only at the end, because its raw fd is handed to
        // exportFromMcraw inside the job.
        val source = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val decoder = NativeDecoder()
        assertTrue(decoder.openFd(source.fd))
        // Frame 0's raw data is read in advance and passed to the exporter together with the fd.
        val frame = decoder.getRawFrameData(0)!!
        // The trailing lambda is the export work; the queue calls it with a progress callback.
        val id = ExportQueueManager.startPhotoExport(
            "shot.mcraw", Uri.fromFile(file), "JPEG", "${width}x$height", EditParameters.DEFAULT, 0
        ) { onProgress ->
            PhotoExporter(context).exportFromMcraw(
                source.fd, 0, frame, EditParameters.DEFAULT, PhotoExportConfig(sourceFileName = "shot.mcraw"),
                decoder.getMetadata(), onProgress = onProgress
            )
        }
        val done = awaitStatus(id, ExportStatus.COMPLETED)
        val jpeg = MediaStoreProvider.fileOf(Uri.parse(done.outputPath))
        assertTrue(jpeg.name.endsWith(".jpg"))
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.readBytes().copyOf(2))
        val bitmap = BitmapFactory.decodeFile(jpeg.path)
        // The JPEG keeps the 16x8 frame size.
        assertEquals(width, bitmap.width)
        assertEquals(height, bitmap.height)
        decoder.close()
        source.close()
    }
}
