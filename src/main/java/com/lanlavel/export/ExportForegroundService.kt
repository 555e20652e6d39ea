/*
 * Jobs pass in through startExport, which parks each config in a static map by job id, and
 * onStartCommand takes it out, goes foreground and runs the job on a background coroutine. export
 * first creates a hidden MediaStore entry, fills it through exportClip or exportTimeline, and then
 * either publishes it or deletes it. The encode loops and the cancel receiver share one volatile
 * flag, which onStartCommand resets. Each loop reports progress through a ProgressReporter. After
 * every job, the follow-up work is posted back to the main thread.
 */
package com.lanlavel.export

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lanlavel.LutDataHolder
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.getMetadata
import com.lanlavel.edit.getEffectiveBlackLevel
import com.lanlavel.edit.getEffectiveWhiteLevel
import com.lanlavel.renderer.ShaderCacheManager
import com.lanlavel.renderer.sensorArrangementToBayerPattern
import com.lanlavel.timeline.TimelineExporter
import com.lanlavel.timeline.TimelineProjectHolder
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs the export queue's video jobs in the foreground: a clip is decoded through GpuExporter with
 * its grading and encoded by MediaCodecExporter (ProRes by ProResEncoder), a timeline through
 * TimelineExporter, into Movies/Lanlavel. Progress and the result go to ExportQueueManager and the
 * notification; the CANCEL_EXPORT broadcast stops the running job. When a job ends the next
 * queued one starts, and the service stops once none is left.
 */
class ExportForegroundService : Service() {

    companion object {
        private const val TAG = "ExportForegroundService"
        /**
         * The receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from
         * within this app reach it.
         */
        const val ACTION_CANCEL_EXPORT = "com.lanlavel.action.CANCEL_EXPORT"
        private const val EXTRA_JOB_ID = "job_id"

        /** Configs are not parcelable, so they wait here, by job id, for the service to start. */
        private val pendingConfigs = ConcurrentHashMap<String, ExportConfig>()

        /**
         * The config must be in the map before the service starts, because onStartCommand looks it
         * up by the id in the intent. Calling again with the same id replaces the waiting config.
         */
        fun startExport(context: Context, config: ExportConfig, jobId: String) {
            pendingConfigs[jobId] = config
            val intent = Intent(context, ExportForegroundService::class.java).putExtra(EXTRA_JOB_ID, jobId)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope. Dispatchers.Default
     * keeps decoding and encoding off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The receiver writes this on the main thread while the encode loops read it on worker
     * threads. There is one flag for the whole service, not one per job.
     */
    @Volatile private var cancelled = false
    private lateinit var notifications: ExportNotificationManager

    /**
     * The broadcast carries no job id, so any cancel stops whichever job is running.
     */
    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cancelled = true
        }
    }

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before onStartCommand, so the notifications exist by the time
        // startForeground needs one.
        notifications = ExportNotificationManager(this)
        ContextCompat.registerReceiver(
            this, cancelReceiver, IntentFilter(ACTION_CANCEL_EXPORT), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val jobId = intent?.getStringExtra(EXTRA_JOB_ID)
        // remove consumes the config, so a repeated intent for the same id finds nothing and only
        // checks whether the service can stop.
        val config = jobId?.let { pendingConfigs.remove(it) }
        if (jobId == null || config == null) {
            stopIfIdle()
            return START_NOT_STICKY
        }
        // A service started with startForegroundService must call startForeground soon after, so
        // this happens before any work is launched. The data-sync type is passed only from Android
        // Q on.
        ServiceCompat.startForeground(
            this, ExportNotificationManager.NOTIFICATION_ID,
            notifications.createIndeterminateNotification(config.sourceFileName, "Preparing"),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        // This clears a cancel left over from an earlier job, so it cannot stop this one.
        cancelled = false
        scope.launch { runJob(jobId, config) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Coroutine cancellation is cooperative. runJob makes no suspending calls, so scope.cancel
        // does not interrupt a job that is already running.
        unregisterReceiver(cancelReceiver)
        scope.cancel()
        super.onDestroy()
    }

    private fun runJob(jobId: String, config: ExportConfig) {
        // Only a job still waiting runs: one cancelled while the service started missed the
        // broadcast and stays cancelled
        if (ExportQueueManager.jobs.value.find { it.id == jobId }?.status == ExportStatus.PREPARING) {
            // The status moves to ENCODING before the work starts, so the queue reflects the job
            // as running while it encodes.
            ExportQueueManager.updateJobStatus(jobId, ExportStatus.ENCODING)
            export(jobId, config)
        }
        // This runs after every outcome, because export catches its own exceptions. A skipped job
        // also moves the queue on.
        ContextCompat.getMainExecutor(this).execute {
            ExportQueueManager.startNext(this)
            stopIfIdle()
        }
    }

    private fun export(jobId: String, config: ExportConfig) {
        val fileName = config.generateOutputFileName()
        var output: Uri? = null
        try {
            // Creating the entry inside the try means a failed insert is reported as a failed job.
            // output stays null in that case, so nothing is deleted.
            output = createOutput(fileName, config.codec)
            if (config.isTimelineExport) exportTimeline(jobId, config, output) else exportClip(jobId, config, output)
            // The encode loops return without throwing when cancelled, so the cancel is detected
            // here after they return.
            if (isCancelled(jobId)) {
                ExportQueueManager.markJobCancelled(jobId)
                // Deleting the pending entry leaves no partial video in Movies.
                contentResolver.delete(output, null, null)
                notifications.cancelNotification()
            } else {
                publish(output)
                ExportQueueManager.completeJob(jobId, output.toString())
                notifications.showCompletedNotification(fileName, output.toString())
            }
        } catch (e: Exception) {
            // runCatching keeps a failed delete from replacing the original exception.
            output?.let { runCatching { contentResolver.delete(it, null, null) } }
            if (isCancelled(jobId)) {
                // A cancel closes the job's source, so the export may break off before the
                // broadcast arrives; it ends cancelled, not failed
                notifications.cancelNotification()
            } else {
                Log.e(TAG, "Export $jobId failed", e)
                // When the exception has no message, the class name is used instead, so a bare
                // IllegalStateException is reported as "IllegalStateException".
                ExportQueueManager.failJob(jobId, e.message ?: e.javaClass.simpleName)
                notifications.showFailedNotification(fileName, e.message ?: "Export failed")
            }
        }
    }

    /** Cancelled by the broadcast, or already marked so in the queue. */
    private fun isCancelled(jobId: String) =
        cancelled || ExportQueueManager.jobs.value.find { it.id == jobId }?.status == ExportStatus.CANCELLED

    private fun stopIfIdle() {
        // This is called after startNext, so the service stops only if no other job has begun.
        if (!ExportQueueManager.isExporting.value) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** A pending entry in Movies/Lanlavel; [publish] makes it visible once written. */
    private fun createOutput(fileName: String, codec: ExportCodec): Uri {
        // IS_PENDING = 1 hides the entry from other apps until publish sets it to 0.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            // ProRes goes into .mov and every other codec into .mp4, which matches
            // ExportCodec.fileExtension.
            put(MediaStore.MediaColumns.MIME_TYPE, if (codec == ExportCodec.PRORES) "video/quicktime" else "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Lanlavel")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        return contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Cannot create $fileName in Movies")
    }

    private fun publish(output: Uri) {
        contentResolver.update(output, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    }

    /** The video bitrate that the config's own size estimate assumes, less its audio share. */
    private fun bitrateBps(config: ExportConfig, frames: Int, fps: Double): Int {
        val audioBps = if (config.includeAudio) 256_000 else 0
        // Example: an estimate of 150,000,000 bytes for 300 frames at 30 fps is 10 s, which gives
        // 120,000,000 bps, less 256,000 for audio, so 119,744,000. The result never drops below
        // 100,000.
        return (config.estimateOutputSize() * 8 / (frames / fps) - audioBps).toInt().coerceAtLeast(100_000)
    }

    private fun exportClip(jobId: String, config: ExportConfig, output: Uri) {
        // This descriptor belongs to this method and is closed in the finally below.
        val source = ExportQueueManager.duplicateFileDescriptor(jobId)
            ?: throw IllegalStateException("The source file is no longer open")
        val decoder = NativeDecoder()
        val gpu = GpuExporter()
        try {
            if (!decoder.openFd(source.fd)) throw IllegalStateException("Cannot read ${config.sourceFileName}")
            // This assumes that metadata is always present after openFd has succeeded.
            val metadata = decoder.getMetadata()!!
            val params = config.editParameters
            val neutral = metadata.asShotNeutral
            // Red and blue gains are green over red and green over blue, with green fixed at 1.
            // For example, a neutral of [0.5, 1.0, 0.8] gives 2.0 and 1.25. Only the first black
            // level is used.
            val initialized = gpu.init(
                source.fd, sensorArrangementToBayerPattern(metadata.sensorArrangement),
                params.getEffectiveBlackLevel(metadata.blackLevel.first()),
                params.getEffectiveWhiteLevel(metadata.whiteLevel),
                neutral[1] / neutral[0], 1f, neutral[1] / neutral[2],
                ShaderCacheManager.getCachePath()
            )
            if (!initialized) throw IllegalStateException("Cannot decode ${config.sourceFileName}")
            gpu.setColorGrading(params)
            gpu.setTransferFunction(config.transferFunction.ordinal)
            params.toCurveData()?.let { gpu.uploadCurves(it) }
            // LUT strength is set only when a LUT has been loaded.
            LutDataHolder.getLutData()?.let { lut ->
                gpu.uploadLut(lut, LutDataHolder.getLutSize())
                gpu.setLutStrength(config.lutStrength)
            }
            // A negative trim point means unset. With both at -1 and 240 frames, the range is
            // 0..239. With trims of 10 and 99, it covers 90 frames.
            val first = if (params.trimInPoint >= 0) params.trimInPoint else 0
            val last = if (params.trimOutPoint >= 0) params.trimOutPoint else metadata.frameCount - 1
            val frames = first..last
            // outputFps, when set, overrides the source rate. That rate sets the encoder's timing
            // and the bitrate.
            val fps = config.outputFps ?: metadata.fps
            if (config.codec == ExportCodec.PRORES) {
                encodeProRes(jobId, config, gpu, frames, fps, output)
            } else {
                // Audio is loaded only on the MediaCodec path. ProRes output gets no audio.
                val audio = if (config.includeAudio) decoder.loadAudio() else null
                encodeWithMediaCodec(jobId, config, gpu, frames, fps, audio, output)
            }
        } finally {
            gpu.release()
            decoder.close()
            source.close()
        }
    }

    private fun encodeWithMediaCodec(
        jobId: String, config: ExportConfig, gpu: GpuExporter, frames: IntRange, fps: Double,
        audio: com.lanlavel.decoder.AudioData?, output: Uri
    ) {
        val colorSpace = config.editParameters.outputColorSpace.ordinal
        // The first frame is decoded before the encoder is created because its width and height
        // size the encoder. The loop then reuses it instead of decoding it again.
        val firstFrame = gpu.decodeFrameYCbCr(frames.first, 8, false, colorSpace)
            ?: throw IllegalStateException("Cannot decode frame ${frames.first}")
        val outputFd = contentResolver.openFileDescriptor(output, "rw")!!
        val encoder = try {
            MediaCodecExporter(
                outputFd.fileDescriptor, config.codec, firstFrame.width, firstFrame.height, fps,
                bitrateBps(config, frames.count(), fps), config.colorMetadata,
                includeAudio = audio != null, useSurface = false,
                audioSampleRate = audio?.sampleRate ?: MediaCodecExporter.AUDIO_SAMPLE_RATE,
                audioChannels = audio?.channels ?: MediaCodecExporter.AUDIO_CHANNELS
            )
        } catch (e: Throwable) {
            // The finally below does not exist yet at this point, so the descriptor has to be
            // closed here.
            outputFd.close()
            throw e
        }
        // At 30 fps, frames are about 33,333 µs apart, so the fourth frame written (n = 3) gets
        // 100,000 µs.
        val frameUs = 1_000_000.0 / fps
        val progress = ProgressReporter(jobId, config.sourceFileName, frames.count())
        try {
            if (audio != null) {
                // The clip's audio, trimmed to the exported frames at the source's frame rate
                val from = ((frames.first / config.fps * audio.sampleRate).toInt() * audio.channels).coerceAtMost(audio.samples.size)
                val to = (((frames.last + 1) / config.fps * audio.sampleRate).toInt() * audio.channels).coerceAtMost(audio.samples.size)
                encoder.writeAudioSamples(audio.samples.copyOfRange(from, to), 0L)
            }
            var frame: GpuExporter.YCbCrFrame? = firstFrame
            for ((n, index) in frames.withIndex()) {
                // An early return skips finish, but the finally still releases everything. export
                // then sees the cancel and deletes the output.
                if (cancelled) return
                val planes = frame ?: gpu.decodeFrameYCbCr(index, 8, false, colorSpace)
                    ?: throw IllegalStateException("Cannot decode frame $index")
                encoder.encodeFrame(planes.yPlane, planes.cbPlane, planes.crPlane, (n * frameUs).toLong())
                // From the second pass on, every index is decoded fresh.
                frame = null
                progress.frameDone(n + 1, encoder.encodedBytes)
            }
            // finish receives the timestamp of the last frame.
            encoder.finish(((frames.count() - 1) * frameUs).toLong())
        } finally {
            encoder.release()
            outputFd.close()
        }
    }

    private fun encodeProRes(jobId: String, config: ExportConfig, gpu: GpuExporter, frames: IntRange, fps: Double, output: Uri) {
        val width = gpu.width
        val height = gpu.height
        // The native encoder writes to a file path, so ProRes goes into a cache file first and is
        // copied into MediaStore afterwards.
        val temp = File.createTempFile("export", ".mov", cacheDir)
        val encoder = ProResEncoder()
        val progress = ProgressReporter(jobId, config.sourceFileName, frames.count())
        try {
            try {
                if (!encoder.nativeInit(width, height, fps.toFloat(), config.quality.proresProfile, temp.absolutePath)) {
                    throw IllegalStateException("Cannot start the ProRes encoder")
                }
                // The buffer holds 4 bytes per pixel, so 1920x1080 needs 8,294,400 bytes. It is
                // direct for the native calls and is cleared and reused for each frame.
                val buffer = ByteBuffer.allocateDirect(width * height * 4)
                for ((n, index) in frames.withIndex()) {
                    if (cancelled) return
                    buffer.clear()
                    if (!gpu.decodeFrameToBuffer(index, buffer) || !encoder.nativeEncodeFrameFromBuffer(buffer)) {
                        throw IllegalStateException("Cannot encode frame $index")
                    }
                    progress.frameDone(n + 1, temp.length())
                }
            } finally {
                // The encoder is released before the copy, whether the loop succeeded or failed. A
                // cancel returns through here, which skips the copy.
                encoder.nativeRelease()
            }
            contentResolver.openOutputStream(output)!!.use { out -> temp.inputStream().use { it.copyTo(out) } }
        } finally {
            // The temp file is deleted on every path, including cancel and failure.
            temp.delete()
        }
    }

    private fun exportTimeline(jobId: String, config: ExportConfig, output: Uri) {
        val project = TimelineProjectHolder.project ?: throw IllegalStateException("No timeline project to export")
        // A width or height of 0 or less falls back to the project's output size.
        val width = config.resolution.width.takeIf { it > 0 } ?: project.outputWidth
        val height = config.resolution.height.takeIf { it > 0 } ?: project.outputHeight
        val fps = config.outputFps ?: project.outputFps
        val outputFd = contentResolver.openFileDescriptor(output, "rw")!!
        val encoder = try {
            MediaCodecExporter(
                outputFd.fileDescriptor, config.codec, width, height, fps, bitrateBps(config, project.totalFrames, fps),
                config.colorMetadata, includeAudio = config.includeAudio && com.lanlavel.audio.AudioTimelineHolder.hasAudio(),
                useSurface = true
            )
        } catch (e: Throwable) {
            outputFd.close()
            throw e
        }
        // If construction fails, the encoder and descriptor that were already opened are released
        // before the exception is rethrown.
        val exporter = try {
            TimelineExporter(this)
        } catch (e: Throwable) {
            encoder.release()
            outputFd.close()
            throw e
        }
        var error: String? = null
        val progress = ProgressReporter(jobId, config.timelineProjectName, project.totalFrames)
        try {
            exporter.setProjectColorProfile(config.transferFunction, project.colorProfile.colorSpace)
            // The encoder was built with useSurface = true, so the timeline renders straight into
            // its input surface.
            exporter.exportTimeline(project, encoder, encoder.inputSurface!!, config.codec, fps, object : TimelineExporter.ProgressCallback {
                override fun onProgress(currentFrame: Int, totalFrames: Int, fps: Double) {
                    // The encoder's output is drained after each rendered frame, before
                    // encodedBytes is read for progress.
                    encoder.drainSurfaceFrames()
                    progress.frameDone(currentFrame + 1, encoder.encodedBytes)
                }
                // The error is only recorded here. It is thrown after exportTimeline returns, so
                // export reports the job as failed.
                override fun onError(message: String) { error = message }
                override fun isCancelled(): Boolean = cancelled
            })
            error?.let { throw IllegalStateException(it) }
            // On cancel, finish is skipped, and export then deletes the entry.
            if (!cancelled) encoder.finish(((project.totalFrames - 1) * 1_000_000.0 / fps).toLong())
        } finally {
            exporter.release()
            encoder.release()
            outputFd.close()
        }
    }

    /** Passes frame progress to the queue and the notification. */
    private inner class ProgressReporter(private val jobId: String, private val name: String, private val total: Int) {
        private val startMs = System.currentTimeMillis()

        fun frameDone(done: Int, encodedBytes: Long) {
            // Clamping to 1 ms avoids a division by zero on a very fast first frame.
            val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1)
            val fps = done * 1000f / elapsed
            // Example: 30 of 300 frames in 6,000 ms gives 5 fps and 6000 × 270 / 30 = 54,000 ms,
            // shown as "54s".
            val remaining = if (done > 0) elapsed * (total - done) / done else 0L
            ExportQueueManager.updateProgress(
                jobId, done, total, fps, fps, elapsed, remaining, encodedBytes, ExportPhase.ENCODING.displayName
            )
            // Integer division, so 30 of 300 frames is 10.
            val percent = if (total > 0) done * 100 / total else 0
            notifications.updateProgressWithDetails(name, percent, done, total, fps, "${remaining / 1000}s")
        }
    }
}
