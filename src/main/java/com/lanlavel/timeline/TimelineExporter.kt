/*
 * Exports a multi-clip timeline by walking every output frame in order and asking FrameResolver
 * which clip and source frame fill it. For each frame it makes sure the GpuExporter holds that
 * clip's file, reapplies the clip's edit settings, and calls the caller's render callbacks.
 * Transition frames take extra paths for fades and two-clip blends. Audio for any active clips is
 * mixed offline per frame, and progress goes to a ProgressCallback. The shared state is the active
 * clip id, the clip whose edits were last applied, and cached file descriptors; all of it is reset
 * by release(), which the export loop calls on exit.
 */
package com.lanlavel.timeline

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Surface
import com.lanlavel.DcpDataHolder
import com.lanlavel.LutDataHolder
import com.lanlavel.audio.AudioMixerOffline
import com.lanlavel.audio.AudioTimelineHolder
import com.lanlavel.edit.DcpDataCache
import com.lanlavel.edit.OutputColorSpace
import com.lanlavel.edit.TransferFunction
import com.lanlavel.export.ExportCodec
import com.lanlavel.export.GpuExporter
import com.lanlavel.export.MediaCodecExporter
import com.lanlavel.renderer.ShaderCacheManager
import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.timeline.model.VideoClip

/**
 * Orchestrates timeline multi-clip export.
 * Iterates output frames, resolves clips via FrameResolver,
 * switches GpuExporter between the clips' file descriptors.
 */
class TimelineExporter(private val context: Context) {

    companion object {
        private const val TAG = "TimelineExporter"
    }

    /**
     * Polled and notified from the export loop: isCancelled is checked once per output frame
     * before that frame is resolved. onProgress receives the zero-based frame index. onError is
     * called only for an empty timeline or when the GPU cannot be set up for the first clip.
     */
    interface ProgressCallback {
        fun onProgress(currentFrame: Int, totalFrames: Int, fps: Double)
        fun onError(message: String)
        fun isCancelled(): Boolean
    }

    private val frameResolver = FrameResolver()
    private val audioMixerOffline = AudioMixerOffline()
    /**
     * One GpuExporter is reused across all clips; switching clips releases and re-initialises it
     * or reloads its file, instead of creating a new instance.
     */
    internal val gpuExporter = GpuExporter()

    /**
     * Id of the clip whose file the GpuExporter currently has loaded; null means nothing is loaded
     * yet. The export loop treats null after a failed transition as a failure to initialise at
     * all.
     */
    private var currentClipId: String? = null
    /**
     * Kept separate from currentClipId because a crossfade loads two files in one frame, and edit
     * parameters only need resending when the clip they belong to changes.
     */
    private var currentEditClipId: String? = null // tracks which clip edit params were last set for
    /**
     * Both project values are read in applyEditParameters, so a change only reaches the GPU the
     * next time a clip's edits are applied.
     */
    private var projectTransferFunction: TransferFunction = TransferFunction.SRGB
    private var projectOutputColorSpace: OutputColorSpace = OutputColorSpace.SRGB
    /**
     * Descriptors keyed by clip id, opened lazily by getOrOpenFd and closed together in release().
     */
    private val openFds = mutableMapOf<String, ParcelFileDescriptor>()

    /**
     * Set project-level color profile (transfer function + output color space).
     */
    fun setProjectColorProfile(transferFunction: TransferFunction, outputColorSpace: OutputColorSpace) {
        projectTransferFunction = transferFunction
        projectOutputColorSpace = outputColorSpace
    }

    /**
     * Export the timeline using callbacks for rendering.
     * The caller provides initGpu to set up the GpuExporter per clip, and renderFrame to draw each frame.
     */
    fun exportTimeline(
        project: TimelineProject,
        outputFps: Double,
        initGpu: (GpuExporter, VideoClip) -> Boolean,
        renderFrame: (GpuExporter, Int, Int) -> Boolean, // (gpu, sourceFrame, outputFrameIdx) -> ok
        writeAudio: ((ShortArray, Long) -> Unit)?,
        callback: ProgressCallback,
        renderCrossfade: ((GpuExporter, Int, Int, Float, Int) -> Boolean)? = null // (gpu, fboA, fboB, progress, outputFrame) -> ok
    ) {
        // An empty project or a zero-length timeline reports an error and returns before the try
        // block, so release() is not called on this path.
        val totalFrames = project.totalFrames
        if (totalFrames <= 0 || project.videoClips.isEmpty()) {
            callback.onError("No frames to export")
            return
        }

        // Disabled clips are dropped before resolving, so a disabled clip's frames resolve to
        // other clips or to nothing, and those frames are skipped.
        val enabledClips = project.videoClips.filter { it.enabled }.sortedBy { it.sortOrder }
        val audioClips = AudioTimelineHolder.audioClips
        val audioSources = AudioTimelineHolder.audioSources
        Log.i(TAG, "exportTimeline: audioClips=${audioClips.size}, audioSources=${audioSources.size}")
        // ShaderCacheManager returning null is replaced with an empty path.
        val shaderCachePath = ShaderCacheManager.getCachePath() ?: ""
        var gpuInitialized = false
        // Kept fractional so per-frame audio timestamps do not accumulate truncation error.
        val frameDurationUs = 1_000_000.0 / outputFps

        // Track timing for FPS calculation
        val frameTimestamps = mutableListOf<Long>()

        try {
        // The finally block below runs on normal completion, on cancellation (break), on an early
        // return after a failed first initialisation, and on any exception.
        for (outputFrame in 0 until totalFrames) {
            if (callback.isCancelled()) {
                Log.i(TAG, "Export cancelled at frame $outputFrame")
                break
            }

            val resolved = frameResolver.resolveFrame(outputFrame, enabledClips, outputFps)
            if (resolved == null) {
                // A gap in the timeline writes no video, no audio and no progress for that index.
                Log.w(TAG, "No clip at frame $outputFrame, skipping")
                continue
            }

            if (resolved.isInTransition && resolved.transitionType != TransitionType.NONE) {
                // Failure is fatal only if no clip has ever been loaded; otherwise the frame is
                // logged and the loop continues. gpuInitialized is still set afterwards because a
                // non-null currentClipId means an init succeeded earlier.
                if (!renderTransitionFrame(resolved, enabledClips, shaderCachePath, outputFrame, gpuInitialized,
                    initGpu, renderFrame, renderCrossfade)) {
                    if (currentClipId == null) {
                        callback.onError("Failed to initialize GPU exporter")
                        return
                    }
                    Log.e(TAG, "Failed to render transition frame $outputFrame")
                }
                gpuInitialized = true
            } else {
                // Non-transition frame: clear any leftover fade overlay from previous dissolve
                gpuExporter.clearFadeOverlay()

                val clip = resolved.clip
                val sourceFrame = resolved.sourceFrame

                // Switch clip if needed
                if (!ensureClipActiveCallback(clip, shaderCachePath, gpuInitialized, initGpu)) {
                    if (!gpuInitialized) {
                        callback.onError("Failed to initialize GPU exporter")
                        return
                    }
                    Log.e(TAG, "Failed to switch to clip ${clip.sourceFileName}, skipping frame")
                    continue
                }
                gpuInitialized = true

                // Apply edit parameters when clip changes (color grading, tonemap, crop, transform, curves)
                if (clip.id != currentEditClipId) {
                    applyEditParameters(clip)
                    currentEditClipId = clip.id
                }

                // Apply per-frame crop interpolation
                applyPerFrameCrop(clip, sourceFrame)

                val ok = renderFrame(gpuExporter, sourceFrame, outputFrame)
                if (!ok) {
                    Log.e(TAG, "Failed to render frame $sourceFrame of clip ${clip.sourceFileName}")
                }
            }

            // Audio (offline mixing), timestamped by output frame index
            if (writeAudio != null) {
                // Worked example at 24 fps: frameDurationUs is 41666.67, so frame 3 maps to 125000
                // µs. Multiplying before truncating keeps frame 240 at exactly 10000000 µs.
                val timelineUs = (outputFrame * frameDurationUs).toLong()
                val activeClips = mutableListOf<AudioClip>()
                for (ac in audioClips) {
                    // A clip counts as active when the timestamp lies in its half-open range:
                    // position inclusive, end exclusive. Clips that touch end to end therefore
                    // never both play at the boundary instant.
                    if (ac.enabled && !ac.muted &&
                        timelineUs >= ac.timelinePositionUs && timelineUs < ac.timelineEndUs) {
                        activeClips.add(ac)
                    }
                }
                if (activeClips.isNotEmpty()) {
                    // Mixed only when at least one clip is active; a silent frame writes nothing
                    // rather than a block of zeros.
                    val audioData = audioMixerOffline.mixFrameAudio(outputFrame, outputFps, 0L, activeClips, audioSources)
                    if (audioData != null && audioData.isNotEmpty()) {
                        writeAudio(audioData, timelineUs)
                    }
                }
            }

            // Progress
            val now = System.currentTimeMillis()
            frameTimestamps.add(now)
            // Keeps a rolling window of the last 30 frame times. Example: 30 stamps spanning 1450
            // ms give 29 × 1000 / 1450 = 20.0 fps. With fewer than two stamps, or no elapsed time,
            // the reported rate is 0.
            while (frameTimestamps.size > 30) frameTimestamps.removeFirst()
            val fps = if (frameTimestamps.size >= 2) {
                val duration = frameTimestamps.last() - frameTimestamps.first()
                if (duration > 0) (frameTimestamps.size - 1) * 1000.0 / duration else 0.0
            } else 0.0

            callback.onProgress(outputFrame, totalFrames, fps)
        }
        } finally {
            // Always clean up export FBOs, even on exception
            gpuExporter.clearFadeOverlay()
            // The crossfade FBOs persist across frames once created in renderTransitionFrame, so
            // they are freed only here.
            gpuExporter.releaseExportCrossfadeFbos()
            // Resets clip tracking and closes descriptors, so a later export on this instance
            // starts with no clip loaded.
            release()
        }
    }

    /**
     * Render a frame during a transition, switching render mode based on transition style:
     * - Dissolve (BLACK/WHITE): fade overlay on single clip frame
     * - Crossfade: render both clips to FBOs and blend
     * - Other: standard single-clip render
     */
    private fun renderTransitionFrame(
        resolved: ResolvedFrame,
        clips: List<VideoClip>,
        shaderCachePath: String,
        outputFrame: Int,
        gpuInitialized: Boolean,
        initGpu: (GpuExporter, VideoClip) -> Boolean,
        renderFrame: (GpuExporter, Int, Int) -> Boolean,
        renderCrossfade: ((GpuExporter, Int, Int, Float, Int) -> Boolean)?
    ): Boolean {
        val progress = resolved.transitionProgress
        val clipA = resolved.clip
        // A transition without a second clip returns false, which the caller treats as a failed
        // frame.
        val clipB = resolved.transitionClipB ?: return false
        val frameA = resolved.sourceFrame
        val frameB = resolved.transitionSourceFrameB

        when (resolved.transitionType) {
            TransitionType.DISS_BLACK, TransitionType.DISS_WHITE -> {
                // First half: show clip A fading to black/white
                // Second half: fade from black/white to clip B
                val useBlack = resolved.transitionType == TransitionType.DISS_BLACK
                // Black uses 0 in all three channels and white uses 1; the overlay colour stays
                // the same for the whole transition.
                val fadeR = if (useBlack) 0f else 1f
                val fadeG = if (useBlack) 0f else 1f
                val fadeB = if (useBlack) 0f else 1f

                val clip: VideoClip
                val sourceFrame: Int
                // The source switches at the midpoint, when the overlay is fully opaque, so the
                // cut between clips is hidden.
                if (progress <= 0.5f) {
                    clip = clipA
                    sourceFrame = frameA
                } else {
                    clip = clipB
                    sourceFrame = frameB
                }
                // fadeAlpha: 0→1 over first half, 1→0 over second half
                val fadeAlpha = if (progress <= 0.5f) progress * 2f else (1f - progress) * 2f

                if (!ensureClipActiveCallback(clip, shaderCachePath, gpuInitialized, initGpu)) {
                    return false
                }

                if (clip.id != currentEditClipId) {
                    applyEditParameters(clip)
                    currentEditClipId = clip.id
                }
                applyPerFrameCrop(clip, sourceFrame)

                gpuExporter.setFadeOverlay(fadeR, fadeG, fadeB, fadeAlpha)
                val ok = renderFrame(gpuExporter, sourceFrame, outputFrame)
                // Cleared immediately so the overlay cannot leak into the next render.
                gpuExporter.clearFadeOverlay()
                return ok
            }

            TransitionType.CROSSFADE -> {
                // True crossfade: render clip A and clip B to FBOs, then blend
                if (!gpuInitialized && !ensureClipActiveCallback(clipA, shaderCachePath, false, initGpu)) {
                    return false
                }

                // Switch to clip A and render
                if (currentClipId != clipA.id) {
                    // Clip A is reloaded whenever clip B was left active, which is the state the
                    // previous crossfade frame ends in. As a result, each consecutive crossfade
                    // frame reloads both files.
                    val fdA = getOrOpenFd(clipA) ?: return false
                    gpuExporter.reinitFile(fdA.fd, clipA.sourceBayerPattern, clipA.sourceBlackLevel, clipA.sourceWhiteLevel,
                        clipA.sourceWbR, clipA.sourceWbG, clipA.sourceWbB)
                    currentClipId = clipA.id
                }
                if (clipA.id != currentEditClipId) {
                    applyEditParameters(clipA)
                    currentEditClipId = clipA.id
                }
                applyPerFrameCrop(clipA, frameA)

                // The FBO size follows the exporter's reported size, falling back to 1920×1080
                // when width or height is not positive.
                val exportW = gpuExporter.width.takeIf { it > 0 } ?: 1920
                val exportH = gpuExporter.height.takeIf { it > 0 } ?: 1080
                if (!gpuExporter.initExportCrossfadeFbos(exportW, exportH)) {
                    Log.e(TAG, "Failed to init export crossfade FBOs")
                    return false
                }

                // Render clip A to FBO 0
                gpuExporter.renderFrameToExportFbo(frameA, 0)

                // Switch to clip B and render to FBO 1
                val fdB = getOrOpenFd(clipB) ?: return false
                gpuExporter.reinitFile(fdB.fd, clipB.sourceBayerPattern, clipB.sourceBlackLevel, clipB.sourceWhiteLevel,
                    clipB.sourceWbR, clipB.sourceWbG, clipB.sourceWbB)
                currentClipId = clipB.id
                if (clipB.id != currentEditClipId) {
                    applyEditParameters(clipB)
                    currentEditClipId = clipB.id
                }
                applyPerFrameCrop(clipB, frameB)
                gpuExporter.renderFrameToExportFbo(frameB, 1)

                // Blend to output — use crossfade callback if available (surface mode),
                // otherwise fall back to renderFrame + setCrossfadeBlendRequest
                val ok: Boolean
                // With a crossfade callback the caller does the blend from FBOs 0 and 1 directly.
                // Otherwise a blend request is set around a normal renderFrame call for clip B's
                // frame, then cleared so later frames render unblended.
                if (renderCrossfade != null) {
                    Log.d(TAG, "Crossfade surface mode: progress=$progress, frameA=$frameA, frameB=$frameB")
                    ok = renderCrossfade(gpuExporter, 0, 1, progress, outputFrame)
                } else {
                    Log.d(TAG, "Crossfade blend request: progress=$progress, frameA=$frameA, frameB=$frameB")
                    gpuExporter.setCrossfadeBlendRequest(0, 1, progress)
                    ok = renderFrame(gpuExporter, frameB, outputFrame)
                    gpuExporter.clearCrossfadeBlendRequest()
                }
                return ok
            }

            else -> {
                // Fallback: render clip A normally
                val clip = resolved.clip
                // Any other transition type renders clip A alone, the same way as a non-transition
                // frame.
                if (!ensureClipActiveCallback(clip, shaderCachePath, gpuInitialized, initGpu)) return false
                if (clip.id != currentEditClipId) {
                    applyEditParameters(clip)
                    currentEditClipId = clip.id
                }
                applyPerFrameCrop(clip, resolved.sourceFrame)
                return renderFrame(gpuExporter, resolved.sourceFrame, outputFrame)
            }
        }
    }

    /**
     * Export the entire timeline to Surface-based MediaCodec encoder.
     */
    fun exportTimeline(
        project: TimelineProject,
        mediaCodecExporter: MediaCodecExporter,
        encoderSurface: Surface,
        codec: ExportCodec,
        outputFps: Double,
        callback: ProgressCallback
    ) {
        // The duration is truncated to whole nanoseconds before it is multiplied. Example at 30
        // fps: 33333333 ns per frame, so frame 30 is stamped 999999990 ns.
        val frameDurationNs = (1_000_000_000.0 / outputFps).toLong()

        exportTimeline(
            project = project,
            outputFps = outputFps,
            initGpu = { gpu, clip ->
                val fd = getOrOpenFd(clip)
                if (fd == null) {
                    false
                } else {
                    // Each clip switch re-runs this with the same encoder surface, so all clips
                    // render into one output stream.
                    gpu.initWithSurface(
                        fd.fd, encoderSurface,
                        clip.sourceBayerPattern, clip.sourceBlackLevel, clip.sourceWhiteLevel,
                        clip.sourceWbR, clip.sourceWbG, clip.sourceWbB,
                        shaderCachePath = ShaderCacheManager.getCachePath()
                    )
                }
            },
            renderFrame = { gpu, sourceFrame, outputFrameIdx ->
                val timestampNs = outputFrameIdx * frameDurationNs
                gpu.renderFrameToSurface(sourceFrame, timestampNs)
            },
            writeAudio = { audioData, timestampUs ->
                mediaCodecExporter.writeAudioSamples(audioData, timestampUs)
            },
            callback = callback
        )
    }

    /**
     * Ensure the correct clip is loaded in the callback-based path.
     */
    private fun ensureClipActiveCallback(
        clip: VideoClip,
        shaderCachePath: String,
        gpuInitialized: Boolean,
        initGpu: (GpuExporter, VideoClip) -> Boolean
    ): Boolean {
        // Returns early for the already-loaded clip, so consecutive frames of one clip do no
        // re-initialisation.
        if (clip.id == currentClipId) return true

        val fd = getOrOpenFd(clip)
        if (fd == null) {
            Log.e(TAG, "Failed to open fd for ${clip.sourceFileName}")
            return false
        }

        // The previous clip's GPU state is released only if an init has happened before; on the
        // first call there is nothing to release.
        if (gpuInitialized) {
            gpuExporter.release()
        }

        val ok = initGpu(gpuExporter, clip)
        if (!ok) {
            Log.e(TAG, "Failed to init GpuExporter for ${clip.sourceFileName}")
            return false
        }

        // Updated only after initGpu succeeds, so a failed switch leaves the old id in place.
        currentClipId = clip.id

        Log.d(TAG, "Switched to clip: ${clip.sourceFileName}")
        return true
    }

    /**
     * Apply edit parameters (color grading, tonemap, crop, curves) to the GpuExporter.
     * Called when the active clip changes.
     */
    private fun applyEditParameters(clip: VideoClip) {
        // Sends the clip's full edit state to the GPU. The export loop calls it only when the clip
        // changes, so each branch below must both set and clear its state; otherwise the previous
        // clip's settings would carry over.
        val params = clip.editParameters

        // Set minimal export first (before color grading)
        gpuExporter.setMinimalExport(false)

        // Set color grading parameters
        gpuExporter.setColorGrading(params)

        // Project-level color profile
        gpuExporter.setTransferFunction(projectTransferFunction.ordinal)
        gpuExporter.setOutputColorSpace(projectOutputColorSpace.ordinal)

        // Tonemap mode
        gpuExporter.setTonemapMode(params.tonemapMode)

        // Crop/transform
        if (params.hasCropOrTransform()) {
            // Sets the clip's static crop; applyPerFrameCrop overrides the crop rectangle for
            // every rendered frame afterwards.
            gpuExporter.setCropTransform(
                params.cropX, params.cropY, params.cropWidth, params.cropHeight,
                params.rotation90, params.rotationFine,
                params.flipHorizontal, params.flipVertical
            )
        } else {
            gpuExporter.clearCropTransform()
        }

        // Color curves
        val curveData = params.toCurveData()
        if (curveData != null) {
            gpuExporter.uploadCurves(curveData)
        } else {
            gpuExporter.clearCurves()
        }
        // The curve mode is always set, whether curves were uploaded or cleared.
        gpuExporter.setCurveMode(params.curveMode)

        // LUT
        val lutData = LutDataHolder.getLutData()
        val lutSize = LutDataHolder.getLutSize()
        if (lutData != null && lutSize > 0) {
            // Strength is applied only if the upload succeeds.
            if (gpuExporter.uploadLut(lutData, lutSize)) {
                gpuExporter.setLutStrength(params.lutStrength)
            }
        } else {
            gpuExporter.clearLut()
        }

        // DCP
        if (params.dcpEnabled) {
            // Load the DCP from cache if DcpDataHolder has none
            val dcpName = params.selectedDcpName
            // The cache is consulted only when the shared holder has no DCP; a DCP that is already
            // present is used as is.
            if (!DcpDataHolder.hasDcp() && dcpName != null) {
                DcpDataCache.get(dcpName)?.let { cached ->
                    DcpDataHolder.set(cached, dcpName, 5500f)
                    Log.d(TAG, "Loaded DCP from cache for export: $dcpName")
                }
            }
            val dcpData = DcpDataHolder.getDcpData()
            if (dcpData != null) {
                // Resolve interpolated matrix for the selected illuminant override
                val interpolatedMatrix = DcpDataHolder.getInterpolatedMatrix(params.dcpIlluminantOverride)
                if (interpolatedMatrix != null) {
                    gpuExporter.uploadDcpMatrix(interpolatedMatrix)
                }
                if (dcpData.hasHueSatMap()) {
                    val interpolatedHueSat = DcpDataHolder.getInterpolatedHueSatMap(params.dcpIlluminantOverride)
                    val dims = dcpData.hueSatMapDims
                    if (interpolatedHueSat != null && dims != null) {
                        gpuExporter.uploadDcpHueSatMap(dims, interpolatedHueSat, dcpData.hueSatMapEncoding)
                    }
                }
                if (dcpData.hasLookTable()) {
                    val lookTableData = dcpData.lookTableData
                    val lookTableDims = dcpData.lookTableDims
                    if (lookTableData != null && lookTableDims != null) {
                        gpuExporter.uploadDcpLookTable(lookTableDims, lookTableData, dcpData.lookTableEncoding)
                    }
                }
                if (dcpData.hasToneCurve()) {
                    val toneCurveLut = dcpData.generateToneCurveLut()
                    if (toneCurveLut != null) {
                        gpuExporter.uploadDcpToneCurve(toneCurveLut)
                    }
                }
                // Enabled once dcpData exists, even if some of the optional tables above were
                // absent or not uploaded.
                gpuExporter.setDcpEnabled(true)
            }
        } else {
            // A clip without DCP clears the DCP data as well as the flag, so the previous clip's
            // tables are not kept on the GPU.
            gpuExporter.clearDcp()
            gpuExporter.setDcpEnabled(false)
        }
    }

    /**
     * Apply per-frame interpolated crop/transform for keyframe animation.
     */
    private fun applyPerFrameCrop(clip: VideoClip, sourceFrame: Int) {
        val params = clip.editParameters
        // Clearing here repeats what applyEditParameters does, so the crop state is correct even
        // on a frame where edits were not reapplied.
        if (!params.hasCropOrTransform()) {
            gpuExporter.clearCropTransform()
            return
        }

        // Calculate progress within trimmed range
        val progress = if (clip.trimmedFrameCount > 1) {
            ((sourceFrame - clip.sourceInFrame).toFloat() / (clip.trimmedFrameCount - 1)).coerceIn(0f, 1f)
        } else 0f

        // Only the crop rectangle is animated; rotation and flips stay at the clip's fixed values.
        val crop = params.getEffectiveCropAtProgress(progress)

        gpuExporter.setCropTransform(
            crop[0], crop[1], crop[2], crop[3],
            params.rotation90, params.rotationFine,
            params.flipHorizontal, params.flipVertical
        )
    }

    internal fun getOrOpenFd(clip: VideoClip): ParcelFileDescriptor? {
        // A cached descriptor is returned without checking whether the URI changed; entries leave
        // the cache only in release().
        openFds[clip.id]?.let { return it }
        return try {
            val uri = Uri.parse(clip.sourceUri)
            val fd = context.contentResolver.openFileDescriptor(uri, "r")
            // A null result or an exception is not cached, so a later call for the same clip tries
            // to open it again.
            if (fd != null) openFds[clip.id] = fd
            fd
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open fd for ${clip.sourceFileName}", e)
            null
        }
    }

    /**
     * Releases the GPU and the audio mixer, then closes every cached descriptor; close errors are
     * ignored so that one failure does not keep the rest open.
     */
    fun release() {
        gpuExporter.release()
        audioMixerOffline.release()
        for (fd in openFds.values) {
            try { fd.close() } catch (_: Exception) {}
        }
        openFds.clear()
        // Clearing both ids forces the next export to initialise the GPU and reapply edits from
        // scratch.
        currentClipId = null
        currentEditClipId = null
    }
}
