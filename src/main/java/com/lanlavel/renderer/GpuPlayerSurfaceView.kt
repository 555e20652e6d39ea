package com.lanlavel.renderer

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File

/**
 * This SurfaceView drives a GpuRenderer on its own HandlerThread. Nearly every renderer call is
 * posted to that thread, and frame params and the color matrix set early are replayed once
 * initialization succeeds.
 */
class GpuPlayerSurfaceView(
    context: Context,
    private var shaderMode: Int = 1,  // Shader mode passed to the renderer on init
    private val isEditorMode: Boolean = false  // Whether this is the editor view
) : SurfaceView(context), SurfaceHolder.Callback {

    private val renderer = GpuRenderer()
    private val shaderCachePath: String
    private var renderThread: HandlerThread? = null
    private var renderHandler: Handler? = null

    private var surfaceReady = false
    /**
     * A value of -1 means no frame has been requested. Otherwise this holds the last requested
     * frame, and setters re-render it after changing renderer state.
     */
    private var pendingFrame: Int = -1

    // Cached color matrix to apply after GPU initialization
    private var colorMatrix: FloatArray? = null

    // Frame parameters
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0
    private var bayerPattern: Int = 0
    private var blackLevel: Int = 64
    private var whiteLevel: Int = 1023
    private var wbR: Float = 1.0f
    private var wbG: Float = 1.0f
    private var wbB: Float = 1.0f

    // Callback when render completes
    var onRenderComplete: ((frameIndex: Int) -> Unit)? = null

    // Callback when surface is ready (GPU initialized successfully)
    var onSurfaceReady: (() -> Unit)? = null

    init {
        holder.addCallback(this)
        // Enable GL rendering
        holder.setFormat(android.graphics.PixelFormat.RGBA_8888)
        keepScreenOn = true

        // Ensure shader cache directory exists
        shaderCachePath = context.cacheDir.absolutePath + "/shaders"
        // mkdirs returns false when the directory already exists. The result is ignored, so a
        // repeat construction is harmless.
        File(shaderCachePath).mkdirs()
    }

    /**
     * Each surface gets a fresh thread, because surfaceDestroyed quits the previous one. The
     * renderer object outlives both.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Create render thread with GL context
        renderThread = HandlerThread("GpuRenderThread").apply {
            start()
        }
        renderHandler = Handler(renderThread!!.looper)

        renderHandler?.post {
            // Try to initialize with retry
            var success = false
            var retryCount = 0
            val maxRetries = 3

            // This makes at most 3 attempts in total, the first plus 2 retries with 100 ms before
            // each. When all fail, the log reads "retry 3/3" and success stays false.
            while (!success && retryCount < maxRetries) {
                if (retryCount > 0) {
                    try {
                        Thread.sleep(100)  // Brief delay before retry
                    } catch (e: InterruptedException) {
                        // An interrupt during the delay ends the retries, and initialization is
                        // treated as failed.
                        break
                    }
                }

                Log.i("GpuPlayerSurfaceView", "Initializing GPU with mode=$shaderMode, cachePath=$shaderCachePath")
                // holder here is the callback parameter, the surface passed to surfaceCreated.
                success = renderer.initializeWithMode(holder.surface, shaderMode, shaderCachePath)

                if (!success) {
                    retryCount++
                    Log.w("GpuPlayerSurfaceView", "GPU init failed, retry $retryCount/$maxRetries")
                } else {
                    Log.i("GpuPlayerSurfaceView", "GPU initialized successfully in mode=$shaderMode")
                }
            }

            if (success) {
                // Set editor mode first, before setting frame params
                renderer.setEditorMode(isEditorMode)
                // Editor mode uses the HD cache
                if (isEditorMode) {
                    renderer.setUseHdCache(true)
                }
                Log.i("GpuPlayerSurfaceView", "Set editor mode: $isEditorMode")

                // Apply any pending frame params
                renderer.setFrameParams(frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)

                // Apply pending color matrix if set before GPU init
                colorMatrix?.let { renderer.setColorMatrix(it) }

                // This is set only after the cached frame params and matrix are applied. Until
                // then setters that check it only cache or drop their values. setColorGrading,
                // setExternalRawData and prefetchFrames keep nothing, so calls made before ready
                // have no effect.
                surfaceReady = true

                // Render pending frame if any
                if (pendingFrame >= 0) {
                    // This posts a separate task, so the pending frame renders after this
                    // initialization task returns.
                    renderFrameInternal(pendingFrame)
                }

                // Notify that surface is ready
                post {
                    onSurfaceReady?.invoke()
                }
            } else {
                Log.e("GpuPlayerSurfaceView", "GPU initialization failed after $maxRetries retries")
            }
        }
    }

    /**
     * This re-render does not invoke onRenderComplete.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        renderHandler?.post {
            renderer.onSurfaceChanged(width, height)

            // Re-render if needed
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * quitSafely lets tasks already due finish. With the handler nulled, later renderHandler?.post
     * calls do nothing until the next surfaceCreated.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        renderThread?.quitSafely()
        renderThread = null
        renderHandler = null
    }

    /**
     * Frees the renderer on the render thread, then stops the thread, as surfaceDestroyed does.
     */
    fun release() {
        surfaceReady = false
        renderHandler?.post { renderer.release() }
        renderThread?.quitSafely()
        renderThread = null
        renderHandler = null
    }

    /**
     * Values are always cached. They are posted only when ready, and otherwise applied by
     * surfaceCreated.
     */
    fun setFrameParams(
        width: Int,
        height: Int,
        bayerPattern: Int = 0,
        blackLevel: Int = 64,
        whiteLevel: Int = 1023,
        wbR: Float = 1.0f,
        wbG: Float = 1.0f,
        wbB: Float = 1.0f
    ) {
        frameWidth = width
        frameHeight = height
        this.bayerPattern = bayerPattern
        this.blackLevel = blackLevel
        this.whiteLevel = whiteLevel
        this.wbR = wbR
        this.wbG = wbG
        this.wbB = wbB

        if (surfaceReady) {
            renderHandler?.post {
                renderer.setFrameParams(width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
            }
        }
    }

    /**
     * This is posted without a readiness check. Before surfaceCreated the handler is null and the
     * call is dropped. After the thread starts, the FIFO queue runs it after the initialization
     * task.
     */
    fun setOutputResolution(width: Int, height: Int) {
        renderHandler?.post {
            renderer.setOutputResolution(width, height)
        }
    }

    fun setExternalRawData(rawData: ByteArray, width: Int, height: Int) {
        if (surfaceReady) {
            renderHandler?.post {
                Log.d("GpuPlayerSurfaceView", "Setting external raw data: ${width}x${height}")
                renderer.setExternalRawData(rawData, width, height)
            }
        }
    }

    fun setColorMatrix(matrix: FloatArray?) {
        // This stores the caller's array itself, so changes the caller makes before replay are
        // what gets applied.
        colorMatrix = matrix  // Cache for later if GPU not ready

        if (surfaceReady) {
            renderHandler?.post {
                renderer.setColorMatrix(matrix)
            }
        }
        // If not ready, matrix will be applied in surfaceCreated
    }

    fun setColorGrading(
        brightness: Float = 0f,
        contrast: Float = 0f,
        saturation: Float = 0f,
        vibrance: Float = 0f,
        temperature: Float = 0f,
        tint: Float = 0f,
        highlights: Float = 0f,
        midtones: Float = 0f,
        shadows: Float = 0f,
        whites: Float = 0f,
        blacks: Float = 0f,
        highlightRecovery: Float = 0f,
        vignetteAmount: Float = 0f,
        vignetteRadius: Float = 0.5f,
        vignetteSoftness: Float = 0.5f,
        gamma: Float = 0f,
        shadowsR: Float = 0f,
        shadowsG: Float = 0f,
        shadowsB: Float = 0f,
        shadowsI: Float = 0f,
        midtonesR: Float = 0f,
        midtonesG: Float = 0f,
        midtonesB: Float = 0f,
        midtonesI: Float = 0f,
        highlightsR: Float = 0f,
        highlightsG: Float = 0f,
        highlightsB: Float = 0f,
        highlightsI: Float = 0f,
        sharpenAmount: Float = 0f,
        sharpenRadius: Float = 2f,
        sharpenThreshold: Float = 0f,
        nlmDenoise: Float = 0f,
        chromaDenoise: Float = 0f,
        grainAmount: Float = 0f,
        grainSize: Float = 0.5f,
        caCorrection: Float = 0f,
        dehazeStrength: Float = 0f,
        localContrast: Float = 0f,
        hotPixelFilter: Float = 0f,
        toneMapStrength: Float = 0f
    ) {
        if (surfaceReady) {
            renderHandler?.post {
                renderer.setColorGrading(
                    brightness, contrast, saturation, vibrance, temperature, tint,
                    highlights, midtones, shadows, whites, blacks, highlightRecovery,
                    vignetteAmount, vignetteRadius, vignetteSoftness, gamma,
                    shadowsR, shadowsG, shadowsB, shadowsI,
                    midtonesR, midtonesG, midtonesB, midtonesI,
                    highlightsR, highlightsG, highlightsB, highlightsI,
                    sharpenAmount, sharpenRadius, sharpenThreshold,
                    nlmDenoise, chromaDenoise, grainAmount, grainSize, caCorrection,
                    dehazeStrength, localContrast, hotPixelFilter, toneMapStrength
                )
            }
        }
    }

    /**
     * Recording the frame first means a request made before readiness is rendered right after
     * initialization.
     */
    fun renderFrame(frameIndex: Int) {
        pendingFrame = frameIndex

        if (surfaceReady) {
            renderFrameInternal(frameIndex)
        }
    }

    // Latest requested scrub frame; queued scrub renders for other frames are skipped
    @Volatile
    private var scrubTargetFrame: Int = -1
    private var lastScrubFrame: Int = -1
    // Marks queued scrub renders, so a new scrub removes them and no other task
    private val scrubRenderToken = Any()

    /**
     * onRenderComplete runs on the UI thread and only when the render succeeded.
     */
    private fun renderFrameInternal(frameIndex: Int) {
        renderHandler?.post {
            val success = renderer.renderFrame(frameIndex)
            if (success) {
                post {
                    onRenderComplete?.invoke(frameIndex)
                }
            }
        }
    }

    /**
     * Update the HD cache.
     */
    fun updateCaches(andRender: Boolean = false) {
        // The HD cache update is posted only when ready. The optional render uses pendingFrame as
        // read when the task runs.
        if (surfaceReady) {
            renderHandler?.post {
                // Update the HD cache
                renderer.updateHdCache()
                // Render current frame if requested
                if (andRender && pendingFrame >= 0) {
                    renderer.renderFrame(pendingFrame)
                }
            }
        }
    }

    fun setCropTransform(
        cropX: Float,
        cropY: Float,
        cropWidth: Float,
        cropHeight: Float,
        rotation90: Int,
        rotationFine: Float,
        flipHorizontal: Boolean,
        flipVertical: Boolean
    ) {
        renderHandler?.post {
            renderer.setCropTransform(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical)
        }
    }

    /**
     * Set crop transform AND render in one combined operation on the GL thread.
     */
    fun setCropTransformAndRender(
        cropX: Float,
        cropY: Float,
        cropWidth: Float,
        cropHeight: Float,
        rotation90: Int,
        rotationFine: Float,
        flipHorizontal: Boolean,
        flipVertical: Boolean,
        frameIndex: Int
    ) {
        // This does not update pendingFrame, so later setters re-render the previously requested
        // frame, not frameIndex.
        if (surfaceReady && frameIndex >= 0) {
            renderHandler?.post {
                renderer.setCropTransform(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical)
                renderer.renderFrame(frameIndex)
            }
        }
    }

    fun prefetchFrames(currentFrame: Int, totalFrames: Int, forward: Boolean = true) {
        if (surfaceReady) {
            renderHandler?.post {
                renderer.prefetchFrames(currentFrame, totalFrames, forward)
            }
        }
    }

    fun clearCache() {
        renderHandler?.post {
            renderer.clearCache()
        }
    }

    /**
     * Cancel any pending render operations immediately.
     */
    fun cancelPendingRenders() {
        // This removes every task still queued on the render thread, including parameter updates
        // and LUT or curve uploads, not only renders. A task already running finishes.
        renderHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Optimized render for timeline scrubbing.
     *
     * Strategy:
     * - Cancels pending renders before posting the new one
     * - Renders on the GL thread
     * - Posts callback only after render succeeds
     * - If target changed while queued, just returns (scrubbing moved on)
     */
    fun renderFrameScrubbing(frameIndex: Int, totalFrames: Int) {
        // Update scrub target
        if (lastScrubFrame >= 0 && frameIndex <= lastScrubFrame && frameIndex < lastScrubFrame) {
            // Moving backward - this is fine, continue
        } else if (frameIndex == lastScrubFrame) {
            // Same frame, render again
        }
        lastScrubFrame = frameIndex
        // This is volatile because the queued render task reads it on the render thread while the
        // UI thread keeps writing it.
        scrubTargetFrame = frameIndex
        pendingFrame = frameIndex

        // pendingFrame is recorded before the readiness check, so initialization later renders the
        // last scrubbed frame.
        if (!surfaceReady) return

        // Cancel any PENDING scrub renders (keeps current one if running)
        renderHandler?.removeCallbacksAndMessages(scrubRenderToken)

        // Post the render - it will run when it gets to the front of the queue
        renderHandler?.postAtTime({
            // Check if target changed while we were waiting in queue
            val targetFrame = scrubTargetFrame

            // If user moved to a different frame, skip this one
            if (targetFrame != frameIndex) {
                // A queued render skips itself when a newer scrub request or endScrubbing changed
                // the target before it ran. Its callback then never fires for this frame.
                return@postAtTime
            }

            // Render (blocks on GL thread until complete)
            val success = renderer.renderFrame(targetFrame)

            // Post callback to UI thread on success
            if (success) {
                post {
                    onRenderComplete?.invoke(targetFrame)
                }
            }
        }, scrubRenderToken, SystemClock.uptimeMillis())
    }

    /**
     * Setting -1 makes any scrub render still queued skip itself, unless it was requested for
     * frame -1.
     */
    fun endScrubbing() {
        scrubTargetFrame = -1
        lastScrubFrame = -1
    }

    /**
     * This runs on the caller's thread, not the render thread.
     */
    fun getCacheHitRate(): Float = renderer.getCacheHitRate()

    fun isReady(): Boolean = surfaceReady

    /**
     * Set color grading AND render in a single batched call on the render thread.
     */
    fun setColorGradingAndRender(
        brightness: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        highlights: Float,
        midtones: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        highlightRecovery: Float,
        vignetteAmount: Float,
        vignetteRadius: Float,
        vignetteSoftness: Float,
        gamma: Float,
        shadowsR: Float,
        shadowsG: Float,
        shadowsB: Float,
        shadowsI: Float,
        midtonesR: Float,
        midtonesG: Float,
        midtonesB: Float,
        midtonesI: Float,
        highlightsR: Float,
        highlightsG: Float,
        highlightsB: Float,
        highlightsI: Float,
        sharpenAmount: Float,
        sharpenRadius: Float,
        sharpenThreshold: Float,
        nlmDenoise: Float,
        chromaDenoise: Float,
        grainAmount: Float,
        grainSize: Float,
        caCorrection: Float,
        dehazeStrength: Float,
        localContrast: Float,
        hotPixelFilter: Float,
        toneMapStrength: Float,
        frameIndex: Int
    ) {
        // This is posted without a readiness check and leaves pendingFrame unchanged. No
        // completion callback fires.
        renderHandler?.post {
            renderer.setColorGrading(
                brightness, contrast, saturation, vibrance, temperature, tint,
                highlights, midtones, shadows, whites, blacks, highlightRecovery,
                vignetteAmount, vignetteRadius, vignetteSoftness, gamma,
                shadowsR, shadowsG, shadowsB, shadowsI,
                midtonesR, midtonesG, midtonesB, midtonesI,
                highlightsR, highlightsG, highlightsB, highlightsI,
                sharpenAmount, sharpenRadius, sharpenThreshold,
                nlmDenoise, chromaDenoise, grainAmount, grainSize, caCorrection,
                dehazeStrength, localContrast, hotPixelFilter, toneMapStrength
            )
            renderer.renderFrame(frameIndex)
        }
    }

    /**
     * Set playback mode on the renderer.
     */
    fun setPlaybackMode(enabled: Boolean) {
        renderHandler?.post {
            renderer.setPlaybackMode(enabled)
        }
    }

    /**
     * Enable/disable streaming preview mode for fast slider response.
     * When enabled, renders at reduced resolution (default subsample 8).
     */
    fun setPreviewMode(enabled: Boolean, subsample: Int = 8) {
        renderHandler?.post {
            renderer.setPreviewMode(enabled, subsample)
        }
    }

    /**
     * Start async prefetch for smooth playback.
     */
    fun startPlaybackPrefetch(totalFrames: Int) {
        // Not posted to renderHandler - runs immediately
        renderer.startPlaybackPrefetch(totalFrames)
    }

    /**
     * Stop async prefetch.
     */
    fun stopPlaybackPrefetch() {
        // Like the start and frame calls around it, this goes to the renderer directly on the
        // caller's thread.
        renderer.stopPlaybackPrefetch()
    }

    /**
     * Set current playback frame for async prefetch.
     */
    fun setPlaybackFrame(frameIndex: Int) {
        // Called synchronously, not posted to renderHandler
        renderer.setPlaybackFrame(frameIndex)
    }

    // ==================== LUT SUPPORT ====================

    /**
     * Upload a 3D LUT to the GPU for color grading.
     * The operation is posted to the render handler.
     *
     * @param lutData LUT float data
     * @param lutSize Size of one dimension of the LUT
     * @param onComplete Callback with success status (called on UI thread)
     */
    fun uploadLut(lutData: FloatArray, lutSize: Int, onComplete: (Boolean) -> Unit = {}) {
        // onComplete is always posted, with false on failure, but only once the handler exists.
        // Before surfaceCreated it never runs. The re-render happens only on success.
        renderHandler?.post {
            val success = renderer.uploadLut(lutData, lutSize)
            // Re-render current frame to apply LUT
            if (success && pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
            post {
                onComplete(success)
            }
        }
    }

    /**
     * Clear the current 3D LUT from the GPU.
     */
    fun clearLut() {
        renderHandler?.post {
            // This setter and the ones below re-render pendingFrame on the render thread after the
            // change. These renders do not invoke onRenderComplete.
            renderer.clearLut()
            // Re-render to remove LUT effect
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set the LUT blend strength.
     */
    fun setLutStrength(strength: Float) {
        renderHandler?.post {
            renderer.setLutStrength(strength)
            // Re-render to apply strength change
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Compute histogram data for the current frame.
     * Results are delivered asynchronously via callback on the UI thread.
     */
    fun computeHistogram(onResult: (HistogramData) -> Unit) {
        // The callback never runs if this is called while no render thread exists.
        renderHandler?.post {
            val data = renderer.computeHistogram()
            if (data != null) post { onResult(data) }
        }
    }

    // ==================== CURVES ====================

    /**
     * Upload tone curves.
     * @param curveData curve float data
     */
    fun uploadCurves(curveData: FloatArray, onComplete: (Boolean) -> Unit = {}) {
        // This follows the same rules as uploadLut: re-render only on success, and a completion
        // callback whenever the task runs.
        renderHandler?.post {
            val success = renderer.uploadCurves(curveData)
            if (success && pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
            post { onComplete(success) }
        }
    }

    /**
     * Clear tone curves from GPU.
     */
    fun clearCurves() {
        renderHandler?.post {
            renderer.clearCurves()
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set curve mode.
     */
    fun setCurveMode(mode: Int) {
        renderHandler?.post {
            renderer.setCurveMode(mode)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set temporal denoise parameters.
     *
     * @param enabled Enable temporal denoising
     * @param frameCount Number of frames to buffer
     * @param motionThreshold Threshold for detecting motion
     */
    fun setTemporalParams(enabled: Boolean, frameCount: Int = 8, motionThreshold: Float = 0.1f) {
        renderHandler?.post {
            renderer.setTemporalParams(enabled, frameCount, motionThreshold)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set spatial denoise strength in the shader pipeline.
     */
    fun setSpatialDenoiseStrength(strength: Float) {
        renderHandler?.post {
            renderer.setSpatialDenoiseStrength(strength)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set tonemap mode.
     */
    fun setTonemapMode(mode: Int) {
        renderHandler?.post {
            renderer.setTonemapMode(mode)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set output color space.
     */
    fun setOutputColorSpace(colorSpace: Int) {
        renderHandler?.post {
            renderer.setOutputColorSpace(colorSpace)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set HDR mode.
     */
    fun setHdrMode(hdrMode: Int) {
        renderHandler?.post {
            renderer.setHdrMode(hdrMode)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set transfer function.
     */
    fun setTransferFunction(transferFunction: Int) {
        renderHandler?.post {
            renderer.setTransferFunction(transferFunction)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set clipping indicator mode.
     */
    fun setShowClipping(show: Int) {
        renderHandler?.post {
            renderer.setShowClipping(show)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set temporal denoise strength and buffer size
     */
    fun setTemporalDenoise(strength: Float, frameCount: Int) {
        renderHandler?.post {
            renderer.setTemporalDenoise(strength, frameCount)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Set motion sensitivity for temporal denoise
     */
    fun setTemporalMotionSensitivity(sensitivity: Float) {
        renderHandler?.post {
            renderer.setTemporalMotionSensitivity(sensitivity)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Enable/disable temporal denoise
     */
    fun enableTemporalDenoise(enable: Boolean) {
        renderHandler?.post {
            renderer.enableTemporalDenoise(enable)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }

    /**
     * Enable/disable highlight recovery
     */
    fun setHighlightRecoveryEnabled(enabled: Boolean) {
        renderHandler?.post {
            renderer.setHighlightRecoveryEnabled(enabled)
            if (pendingFrame >= 0) {
                renderer.renderFrame(pendingFrame)
            }
        }
    }
}
