package com.lanlavel.renderer

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.lanlavel.edit.DcpData
import com.lanlavel.edit.DcpIlluminantOverride
import com.lanlavel.edit.EditParameters
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * SurfaceView for GPU-accelerated RAW editing.
 * Uses GpuEditorRenderer for shader-based color grading.
 */
class GpuEditorSurfaceView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {
    
    /**
     * Every renderer call in this class runs on renderThread through renderHandler. Results go
     * back to the UI with View.post.
     */
    private val renderer = GpuEditorRenderer()
    private var renderThread: HandlerThread? = null
    /**
     * Null before surfaceCreated and after surfaceDestroyed or release. Every renderHandler?.post
     * is then a no-op.
     */
    private var renderHandler: Handler? = null
    private var surfaceReady = false
    
    // Callback for when surface is ready
    var onSurfaceReady: (() -> Unit)? = null
    
    // Callback for when render completes
    var onRenderComplete: ((frameIndex: Int) -> Unit)? = null
    
    // Callback for when histogram data is computed (RGB and Luminance)
    var onHistogramComputed: ((HistogramData) -> Unit)? = null
    
    // Whether to compute histogram after each render
    private var computeHistogramAfterRender = false
    
    // Callback for when waveform data is computed
    var onWaveformComputed: ((WaveformBitmap) -> Unit)? = null
    
    // Whether to compute waveform after each render
    private var computeWaveformAfterRender = false

    // Callback when rendering fails - likely storage disconnected
    var onRenderError: ((frameIndex: Int, errorMessage: String) -> Unit)? = null

    // Track consecutive render failures - repeated failures suggest storage disconnection
    private var consecutiveRenderFailures = 0
    /**
     * Number of consecutive renderFrameInternal or setColorGradingAndRender failures before
     * onRenderError is posted.
     */
    private val RENDER_FAILURE_THRESHOLD = 3
    
    // Skip initial render on surfaceCreated
    private var skipInitialRender = false
    
    // Pending frame to render when surface becomes ready
    private var pendingFrame = -1

    // Skip redundant renders — track what was last rendered
    private var lastRenderedFrameInternal = -1
    
    // Shader cache path
    private val shaderCachePath: String = context.cacheDir.absolutePath + "/shaders"
    
    // Cached crop/transform values (for reapplying after surface recreation)
    private var cropX = 0f
    private var cropY = 0f
    private var cropWidth = 1f
    private var cropHeight = 1f
    private var rotation90 = 0
    private var rotationFine = 0f
    private var flipHorizontal = false
    private var flipVertical = false

    init {
        holder.addCallback(this)
        holder.setFormat(PixelFormat.RGBA_8888)
        keepScreenOn = true
        // Create shader cache directory
        File(shaderCachePath).mkdirs()
    }

    /**
     * Set pending frame and output resolution before surface is ready.
     * Must be called before surface is created for initial render.
     */
    fun setInitialRenderParams(frameIndex: Int, outputWidth: Int, outputHeight: Int) {
        // Used only in surfaceCreated, and only when both width and height are positive. Later
        // size changes go through setOutputResolution.
        pendingFrame = frameIndex
        initialOutputWidth = outputWidth
        initialOutputHeight = outputHeight
    }

    private var initialOutputWidth: Int = 0
    private var initialOutputHeight: Int = 0
    
    /**
     * Skip the initial render on surface creation.
     */
    fun setSkipInitialRender(skip: Boolean) {
        skipInitialRender = skip
    }
    
    override fun surfaceCreated(holder: SurfaceHolder) {
        // A new HandlerThread is created for each surface. surfaceDestroyed and release quit it
        // and clear renderHandler.
        renderThread = HandlerThread("GpuEditorRenderThread").apply { start() }
        renderHandler = Handler(renderThread!!.looper)
        
        renderHandler?.post {
            // Only values this view caches (frame parameters, color matrix, crop, initial output
            // size) are replayed here. Setters that only post, such as DCP, LUT, curves and
            // grading, are not repeated by this view.
            if (renderer.initialize(holder.surface, shaderCachePath)) {
                // Reapply stored frame parameters
                renderer.setFrameParams(
                    frameWidth, frameHeight, bayerPattern,
                    blackLevel, whiteLevel, wbR, wbG, wbB
                )
                // Reapply color matrix
                colorMatrix?.let { renderer.setColorMatrix(it) }
                
                // Reapply crop/transform values
                renderer.setCropTransform(
                    cropX, cropY, cropWidth, cropHeight,
                    rotation90, rotationFine, flipHorizontal, flipVertical
                )
                Log.d("GpuEditorSurfaceView", "surfaceCreated: reapplied crop x=$cropX y=$cropY " +
                    "w=$cropWidth h=$cropHeight rot90=$rotation90 rotFine=$rotationFine " +
                    "flipH=$flipHorizontal flipV=$flipVertical")
                
                // Set output resolution before the first render
                if (initialOutputWidth > 0 && initialOutputHeight > 0) {
                    renderer.setOutputResolution(initialOutputWidth, initialOutputHeight)
                }
                
                // Set only after cached parameters are replayed. Requests posted once callers see
                // true queue behind this task and render with that state.
                surfaceReady = true
                
                // Trigger first frame render immediately on GL thread (no round-trip to main thread)
                // Skipped when setSkipInitialRender(true) was called
                if (pendingFrame >= 0 && !skipInitialRender && !isSuperseded) {
                    // The first frame is drawn directly on this thread. It bypasses the staleness
                    // check, the redundant-render check and the failure counter used by
                    // renderFrame.
                    val success = renderer.renderFrame(pendingFrame)
                    if (success) {
                        lastRenderedFrameInternal = pendingFrame
                        onRenderComplete?.invoke(pendingFrame)
                    }
                }
                
                // Notify ready on main thread
                if (!isSuperseded) {
                    // isSuperseded is checked again on the main thread because stopRendering may
                    // run between this post and its execution.
                    post {
                        if (!isSuperseded) onSurfaceReady?.invoke()
                    }
                }
            } else {
                Log.e("GpuEditorSurfaceView", "Editor GPU initialization failed")
            }
        }
    }
    
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        renderHandler?.post {
            if (isSuperseded) return@post
            renderer.onSurfaceChanged(width, height)
            Log.d("GpuEditorSurfaceView", "surfaceChanged: ${width}x${height}, frame=${frameWidth}x${frameHeight}")
            // Clearing the last index keeps the redundant-render check from skipping the same
            // frame after a size change. clearCache and reinitFile reset it for the same reason.
            lastRenderedFrameInternal = -1
        }
    }
    
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        
        // The renderer was initialized on the render thread, so release is posted there. This
        // callback then blocks up to 500 ms so it can finish before the surface is gone. On
        // timeout or interrupt, teardown continues anyway.
        val latch = CountDownLatch(1)
        renderHandler?.post {
            renderer.release()
            latch.countDown()
        }
        
        try {
            latch.await(500, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
        }
        
        // quitSafely lets messages already queued run before the looper exits.
        renderThread?.quitSafely()
        renderThread = null
        renderHandler = null
    }
    
    fun release() {
        surfaceReady = false
        // Posted before quitSafely, so release runs before the looper exits. join then waits at
        // most 500 ms for the thread.
        renderHandler?.post {
            renderer.release()
        }
        renderThread?.quitSafely()
        try {
            renderThread?.join(500)
        } catch (e: InterruptedException) {
            Log.w("GpuEditorSurfaceView", "Interrupted waiting for render thread");
        }
        renderThread = null
        renderHandler = null
    }

    /**
     * Marks this view as superseded; queued renders check it and return early.
     */
    @Volatile var isSuperseded = false

    fun stopRendering() {
        // Order matters. Clearing surfaceReady stops new posts from renderFrame, renderFromCache
        // and renderCrossfade. isSuperseded makes already queued tasks return. Removing callbacks
        // drops queued tasks that have not started, while a task already running finishes. This
        // class never sets isSuperseded back to false.
        Log.w("GpuEditorSurfaceView", "stopRendering: Halting all render operations")
        
        // Prevent any new renders from being posted to the GL thread
        surfaceReady = false
        
        // Mark as superseded so queued renders are skipped
        isSuperseded = true
        
        // Drop any requested or pending frame
        latestRequestedFrame.set(-1)
        pendingFrame = -1
        
        // Clear any pending callbacks on our handler
        renderHandler?.removeCallbacksAndMessages(null)
    }
    
    // Current frame parameters - stored for reapplying after surface recreation
    private var frameWidth = 0
    private var frameHeight = 0
    private var bayerPattern = 0
    private var blackLevel = 64
    private var whiteLevel = 1023
    private var wbR = 1.0f
    private var wbG = 1.0f
    private var wbB = 1.0f
    
    // Current color matrix - stored for reapplying after surface recreation
    private var colorMatrix: FloatArray? = null
    
    /**
     * Set current frame parameters for rendering
     */
    fun setFrameParams(width: Int, height: Int, pattern: Int, black: Int, white: Int,
                       r: Float, g: Float, b: Float) {
        // Cached so surfaceCreated can replay them on a new surface. The post is skipped while
        // renderHandler is null.
        this.frameWidth = width
        this.frameHeight = height
        this.bayerPattern = pattern
        this.blackLevel = black
        this.whiteLevel = white
        this.wbR = r
        this.wbG = g
        this.wbB = b
        
        renderHandler?.post {
            renderer.setFrameParams(width, height, pattern, black, white, r, g, b)
        }
    }
    
    /**
     * Set color matrix
     */
    fun setColorMatrix(matrix: FloatArray) {
        // The array reference is kept, not copied, so later changes by the caller affect what
        // surfaceCreated replays.
        this.colorMatrix = matrix
        renderHandler?.post {
            renderer.setColorMatrix(matrix)
        }
    }
    
    /**
     * Enable/disable DCP tone mapper
     */
    fun setDcpEnabled(enabled: Boolean) {
        // Not cached, so a call made while renderHandler is null has no effect and is not replayed
        // on surface recreation. The same holds for the other post-only setters below.
        renderHandler?.post {
            renderer.setDcpEnabled(enabled)
        }
    }
    
    /**
     * Set DCP profile matrix
     */
    fun setDcpMatrix(matrix: FloatArray) {
        renderHandler?.post {
            renderer.setDcpMatrix(matrix)
        }
    }

    /**
     * Upload a pre-computed 3D HSV lookup table for DCP hue/sat correction.
     */
    fun uploadDcpHueSatMap(dims: IntArray, data: FloatArray, encoding: Int) {
        renderHandler?.post {
            renderer.uploadDcpHueSatMap(dims, data, encoding)
        }
    }

    /**
     * Upload a pre-computed 3D DCP Look Table (same format as HueSatMap).
     */
    fun uploadDcpLookTable(dims: IntArray, data: FloatArray, encoding: Int) {
        renderHandler?.post {
            renderer.uploadDcpLookTable(dims, data, encoding)
        }
    }

    /**
     * Upload a pre-computed DCP tone curve LUT.
     */
    fun uploadDcpToneCurve(curveData: FloatArray) {
        renderHandler?.post {
            renderer.uploadDcpToneCurve(curveData)
        }
    }

    /**
     * Clear all DCP data.
     */
    fun clearDcp() {
        renderHandler?.post {
            renderer.clearDcp()
        }
    }

    /**
     * Convenience method: compute interpolated data from a DcpData and upload everything.
     * All heavy work is done on the render thread.
     *
     * @param dcpData parsed DCP profile data
     * @param wbTemp white balance temperature
     * @param override which illuminant to use
     */
    fun uploadDcpProfile(dcpData: DcpData, wbTemp: Float, override: DcpIlluminantOverride = DcpIlluminantOverride.AUTO) {
        // Interpolation and LUT generation run inside the posted task, off the caller's thread.
        // The matrix targets ProPhoto when a HueSatMap or LookTable exists, and sRGB otherwise.
        renderHandler?.post {
            // With HueSatMap/LookTable data the matrix targets ProPhoto, otherwise sRGB
            val needsProPhotoMatrix = dcpData.hasHueSatMap() || dcpData.hasLookTable()

            val matrix = if (needsProPhotoMatrix) {
                dcpData.interpolateMatrixToProPhoto(wbTemp, override)
            } else {
                dcpData.interpolateMatrixToSrgb(wbTemp, override)
            }
            renderer.setDcpMatrix(matrix)

            // Upload base HueSatMap
            if (dcpData.hasHueSatMap()) {
                val hsm = dcpData.interpolateHueSatMap(wbTemp, override)
                // The map is uploaded only when interpolation returns data and dims are known.
                // Otherwise this call uploads no map.
                if (hsm != null && dcpData.hueSatMapDims != null) {
                    renderer.uploadDcpHueSatMap(
                        dcpData.hueSatMapDims!!, hsm, dcpData.hueSatMapEncoding
                    )
                }
            }

            // Upload Look Table
            if (dcpData.hasLookTable() && dcpData.lookTableDims != null && dcpData.lookTableData != null) {
                renderer.uploadDcpLookTable(
                    dcpData.lookTableDims!!, dcpData.lookTableData!!, dcpData.lookTableEncoding
                )
            }

            // Upload tone curve
            if (dcpData.hasToneCurve()) {
                val curveLut = dcpData.generateToneCurveLut()
                if (curveLut != null) renderer.uploadDcpToneCurve(curveLut)
            }
            // DCP is enabled even when only the matrix was uploaded.
            renderer.setDcpEnabled(true)
        }
    }

    /**
     * Set output resolution for GPU downscaling.
     */
    fun setOutputResolution(width: Int, height: Int) {
        renderHandler?.post {
            renderer.setOutputResolution(width, height)
        }
    }
    
    /**
     * Reapply stored crop/rotation/flip values on the render thread.
     * Called before each render so the stored crop transform is active.
     */
    private fun applyStoredCropTransformLocked() {
        renderer.setCropTransform(
            cropX, cropY, cropWidth, cropHeight,
            rotation90, rotationFine, flipHorizontal, flipVertical
        )
    }
    
    /**
     * Render a specific frame
     */
    fun renderFrame(frameIndex: Int) {
        renderFrameInternal(frameIndex, force = false)
    }

    /**
     * Tracks the most recently requested frame index from any render call.
     * Queued renders for an older index see a newer one and return immediately.
     */
    private val latestRequestedFrame = AtomicInteger(-1)

    // ── Cached-frame render ────────────────────────────────────────────
    //
    // Renders the given raw data on the GL thread via the renderer's cache path.
    fun renderFromCache(frameIndex: Int, rawData: ByteArray, width: Int, height: Int) {
        pendingFrame = frameIndex
        if (!surfaceReady || isSuperseded) return
        // There is no redundant-render check on this path, and failures do not change
        // consecutiveRenderFailures.
        latestRequestedFrame.set(frameIndex)
        renderHandler?.post {
            if (isSuperseded) return@post
            val lastRequested = latestRequestedFrame.get()
            if (lastRequested != frameIndex && lastRequested >= 0) return@post
            applyStoredCropTransformLocked()
            val success = renderer.renderFromCache(frameIndex, rawData, width, height)
            if (success) {
                lastRenderedFrameInternal = frameIndex
                onRenderComplete?.invoke(frameIndex)
                if (computeHistogramAfterRender) {
                    val histData = renderer.computeHistogram()
                    if (histData != null) post { onHistogramComputed?.invoke(histData) }
                }
                if (computeWaveformAfterRender) {
                    val waveData = renderer.readWaveformPixels()
                    if (waveData != null) post { onWaveformComputed?.invoke(waveData) }
                }
            }
        }
    }

    /**
     * Force re-render of the current frame.
     * Bypasses the skip-redundant-render check.
     */
    fun forceRenderFrame(frameIndex: Int) {
        renderFrameInternal(frameIndex, force = true)
    }

    private fun renderFrameInternal(frameIndex: Int, force: Boolean) {
        // Recorded even when the surface is not ready. A request made before surfaceCreated then
        // becomes the first frame drawn there, unless skipInitialRender is set.
        pendingFrame = frameIndex
        if (!surfaceReady || isSuperseded) return
        // The index is stored before posting, so when several requests queue up only the newest
        // one renders. Older tasks see a different value below and return. renderFromCache and
        // renderCrossfade write the same counter, so a newer request from any of them cancels this
        // one. A value of -1 means nothing is recorded and lets the task through.
        latestRequestedFrame.set(frameIndex)
        renderHandler?.post {
            if (isSuperseded) return@post
            // Check if a newer request has come in while this one was queued.
            // If so, skip this render — the newer one will handle it.
            val lastRequested = latestRequestedFrame.get()
            if (lastRequested != frameIndex && lastRequested >= 0) {
                // Superseded — skip this render
                return@post
            }
            
            // Skip if this frame is already rendered — avoids unnecessary re-render.
            // Can be bypassed by force=true.
            if (!force && frameIndex == lastRenderedFrameInternal) return@post
            
            applyStoredCropTransformLocked()
            val success = renderer.renderFrame(frameIndex)
            if (success) {
                lastRenderedFrameInternal = frameIndex
                consecutiveRenderFailures = 0
                // onRenderComplete runs on the render thread, not the main thread. Histogram and
                // waveform results are handed to the main thread with post.
                onRenderComplete?.invoke(frameIndex)
                if (computeHistogramAfterRender) {
                    val histData = renderer.computeHistogram()
                    if (histData != null) post { onHistogramComputed?.invoke(histData) }
                }
                if (computeWaveformAfterRender) {
                    val waveData = renderer.readWaveformPixels()
                    if (waveData != null) post { onWaveformComputed?.invoke(waveData) }
                }
            } else {
                // This path and setColorGradingAndRender count failures, and any success resets the count.
                // With a threshold of 3, failures one and two only log a warning. The third and
                // every later consecutive failure each post onRenderError to the main thread.
                countRenderFailure(frameIndex, "renderFrame")
            }
        }
    }

    /** Counts one failed render of [what]; from the threshold on, each failure posts onRenderError. */
    private fun countRenderFailure(frameIndex: Int, what: String) {
        consecutiveRenderFailures++
        if (consecutiveRenderFailures >= RENDER_FAILURE_THRESHOLD) {
            Log.e("GpuEditorSurfaceView", "$what failed $consecutiveRenderFailures times for frame $frameIndex - storage may be disconnected")
            post { onRenderError?.invoke(frameIndex, "Storage may be disconnected") }
        } else {
            Log.w("GpuEditorSurfaceView", "$what failed for frame $frameIndex (attempt $consecutiveRenderFailures/$RENDER_FAILURE_THRESHOLD)")
        }
    }
    
    /**
     * Enable/disable automatic histogram computation after each render.
     * When enabled, onHistogramComputed callback will be invoked with RGB+Luminance data.
     */
    fun setComputeHistogramAfterRender(enabled: Boolean) {
        this.computeHistogramAfterRender = enabled
    }
    
    /**
     * Enable/disable automatic waveform computation after each render.
     * When enabled, onWaveformComputed callback will be invoked with the waveform data.
     */
    fun setComputeWaveformAfterRender(enabled: Boolean) {
        this.computeWaveformAfterRender = enabled
    }
    
    /**
     * Clear frame cache
     */
    fun clearCache() {
        // Reset at once on the caller's thread so a render requested right after is not skipped.
        lastRenderedFrameInternal = -1
        renderHandler?.post {
            renderer.clearCache()
        }
    }
    
    /**
     * Set color grading parameters
     */
    fun setColorGrading(
        brightness: Float, contrast: Float, saturation: Float, vibrance: Float,
        temperature: Float, tint: Float,
        highlights: Float, midtones: Float, shadows: Float,
        whites: Float, blacks: Float,
        highlightRecovery: Float,
        vignetteAmount: Float, vignetteRadius: Float, vignetteSoftness: Float,
        gamma: Float,
        shadowsR: Float, shadowsG: Float, shadowsB: Float, shadowsI: Float,
        midtonesR: Float, midtonesG: Float, midtonesB: Float, midtonesI: Float,
        highlightsR: Float, highlightsG: Float, highlightsB: Float, highlightsI: Float,
        sharpenAmount: Float, sharpenRadius: Float, sharpenThreshold: Float,
        nlmDenoise: Float, chromaDenoise: Float,
        grainAmount: Float, grainSize: Float,
        caCorrection: Float,
        dehazeStrength: Float, localContrast: Float,
        hotPixelFilter: Float, toneMapStrength: Float
    ) {
        renderHandler?.post {
            renderer.setColorGrading(
                brightness, contrast, saturation, vibrance,
                temperature, tint,
                highlights, midtones, shadows,
                whites, blacks,
                highlightRecovery,
                vignetteAmount, vignetteRadius, vignetteSoftness,
                gamma,
                shadowsR, shadowsG, shadowsB, shadowsI,
                midtonesR, midtonesG, midtonesB, midtonesI,
                highlightsR, highlightsG, highlightsB, highlightsI,
                sharpenAmount, sharpenRadius, sharpenThreshold,
                nlmDenoise, chromaDenoise,
                grainAmount, grainSize,
                caCorrection,
                dehazeStrength, localContrast,
                hotPixelFilter, toneMapStrength
            )
        }
    }
    
    /**
     * Set color grading parameters AND render a frame on the GL thread
     * in a single post, so the render always uses these uniforms.
     */
    fun setColorGradingAndRender(
        brightness: Float, contrast: Float, saturation: Float, vibrance: Float,
        temperature: Float, tint: Float,
        highlights: Float, midtones: Float, shadows: Float,
        whites: Float, blacks: Float,
        highlightRecovery: Float,
        vignetteAmount: Float, vignetteRadius: Float, vignetteSoftness: Float,
        gamma: Float,
        shadowsR: Float, shadowsG: Float, shadowsB: Float, shadowsI: Float,
        midtonesR: Float, midtonesG: Float, midtonesB: Float, midtonesI: Float,
        highlightsR: Float, highlightsG: Float, highlightsB: Float, highlightsI: Float,
        sharpenAmount: Float, sharpenRadius: Float, sharpenThreshold: Float,
        nlmDenoise: Float, chromaDenoise: Float,
        grainAmount: Float, grainSize: Float,
        caCorrection: Float,
        dehazeStrength: Float, localContrast: Float,
        hotPixelFilter: Float, toneMapStrength: Float,
        frameIndex: Int
    ) {
        if (isSuperseded) return
        // Grading and render share one task, so no other posted task runs between them. This path
        // does not update pendingFrame, latestRequestedFrame or lastRenderedFrameInternal, and it
        // never skips a frame as redundant.
        renderHandler?.post {
            if (isSuperseded) return@post
            renderer.setColorGrading(
                brightness, contrast, saturation, vibrance,
                temperature, tint,
                highlights, midtones, shadows,
                whites, blacks,
                highlightRecovery,
                vignetteAmount, vignetteRadius, vignetteSoftness,
                gamma,
                shadowsR, shadowsG, shadowsB, shadowsI,
                midtonesR, midtonesG, midtonesB, midtonesI,
                highlightsR, highlightsG, highlightsB, highlightsI,
                sharpenAmount, sharpenRadius, sharpenThreshold,
                nlmDenoise, chromaDenoise,
                grainAmount, grainSize,
                caCorrection,
                dehazeStrength, localContrast,
                hotPixelFilter, toneMapStrength
            )
            applyStoredCropTransformLocked()
            if (!renderer.renderFrame(frameIndex)) {
                countRenderFailure(frameIndex, "setColorGradingAndRender")
                return@post
            }
            consecutiveRenderFailures = 0
            onRenderComplete?.invoke(frameIndex)
            if (computeHistogramAfterRender) {
                val histData = renderer.computeHistogram()
                // The callback is read on the render thread here. The other render paths read
                // onHistogramComputed on the main thread when the posted block runs.
                val callback = onHistogramComputed
                if (histData != null) post { callback?.invoke(histData) }
            }
            if (computeWaveformAfterRender) {
                val waveData = renderer.readWaveformPixels()
                val callback = onWaveformComputed
                if (waveData != null) post { callback?.invoke(waveData) }
            }
        }
    }

    /**
     * Upload 3D LUT
     */
    fun uploadLut(lutData: FloatArray, lutSize: Int) {
        renderHandler?.post {
            renderer.uploadLut(lutData, lutSize)
        }
    }
    
    /**
     * Clear LUT
     */
    fun clearLut() {
        renderHandler?.post {
            renderer.clearLut()
        }
    }
    
    /**
     * Set LUT strength
     */
    fun setLutStrength(strength: Float) {
        renderHandler?.post {
            renderer.setLutStrength(strength)
        }
    }
    
    /**
     * Set demosaic algorithm
     */
    fun setDemosaicAlgorithm(algorithm: Int) {
        renderHandler?.post {
            renderer.demosaicAlgorithm = algorithm
        }
    }
    
    /**
     * Upload curve LUT data
     */
    fun uploadCurves(curveData: FloatArray) {
        renderHandler?.post {
            renderer.uploadCurves(curveData)
        }
    }
    
    /**
     * Clear curve LUTs (disable curves)
     */
    fun clearCurves() {
        renderHandler?.post {
            renderer.clearCurves()
        }
    }
    
    /**
     * Set curve application mode
     */
    fun setCurveMode(mode: Int) {
        renderHandler?.post {
            renderer.setCurveMode(mode)
        }
    }
    
    /**
     * Set tonemap mode.
     */
    fun setTonemapMode(mode: Int) {
        renderHandler?.post { renderer.setTonemapMode(mode) }
    }
    
    /**
     * Set output color space for encoding shader.
     */
    fun setOutputColorSpace(colorSpace: Int) {
        renderHandler?.post { renderer.setOutputColorSpace(colorSpace) }
    }
    
    /**
     * Set HDR mode for display output.
     */
    fun setHdrMode(hdrMode: Int) {
        renderHandler?.post { renderer.setHdrMode(hdrMode) }
    }

    /**
     * Set transfer function for output encoding.
     */
    fun setTransferFunction(transferFunction: Int) {
        renderHandler?.post { renderer.setTransferFunction(transferFunction) }
    }

    /**
     * Show clipping warnings in the rendered output.
     */
    fun setShowClipping(show: Int) {
        renderHandler?.post { renderer.setShowClipping(show) }
    }
    
    /**
     * Set crop/rotation transform.
     * Stores the values for reapplying later, then forwards them to the renderer.
     */
    fun setCropTransform(
        cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float,
        rotation90: Int, rotationFine: Float,
        flipHorizontal: Boolean, flipVertical: Boolean
    ) {
        // Cache crop values for reapplying after surface recreation
        this.cropX = cropX
        this.cropY = cropY
        this.cropWidth = cropWidth
        this.cropHeight = cropHeight
        this.rotation90 = rotation90
        this.rotationFine = rotationFine
        this.flipHorizontal = flipHorizontal
        this.flipVertical = flipVertical
        
        // The stored crop is also reapplied before each render on the main render paths, so it
        // overrides a crop set by renderCrossfade.
        renderHandler?.post {
            renderer.setCropTransform(
                cropX, cropY, cropWidth, cropHeight,
                rotation90, rotationFine, flipHorizontal, flipVertical
            )
        }
    }
    
    /**
     * Enable/disable highlight recovery in render pipeline.
     */
    fun setHighlightRecoveryEnabled(enabled: Boolean) {
        renderHandler?.post {
            renderer.setHighlightRecoveryEnabled(enabled)
        }
    }
    
    /**
     * Compute histogram data for RGB and Luminance channels of the current frame.
     * The callback will be invoked on the main thread with the histogram data.
     */
    fun computeHistogram(callback: (HistogramData) -> Unit) {
        renderHandler?.post {
            val histData = renderer.computeHistogram()
            if (histData != null) post { callback(histData) }
        }
    }
    
    /**
     * Compute waveform data for the current frame.
     * The callback will be invoked on the main thread with the waveform data.
     */
    fun computeWaveform(callback: (WaveformBitmap) -> Unit) {
        renderHandler?.post {
            val waveData = renderer.readWaveformPixels()
            if (waveData != null) post { callback(waveData) }
        }
    }
    
    /**
     * Set whether the waveform is shown.
     * Delegates to GpuEditorRenderer on the render thread.
     */
    fun setShowWaveform(show: Boolean) {
        renderHandler?.post {
            renderer.setShowWaveform(show)
        }
    }
    
    /**
     * Reinitialize the renderer with a new file descriptor.
     */
    fun reinitFile(fd: Int, bayerPattern: Int, blackLevel: Int, whiteLevel: Int,
                   wbR: Float, wbG: Float, wbB: Float) {
        renderHandler?.post {
            if (isSuperseded) return@post
            renderer.reinitFile(fd, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
            // Cleared after the file switch so the same index draws again from the new file.
            lastRenderedFrameInternal = -1
        }
    }
    
    /**
     * Render a cross-dissolve blend between clip A and clip B.
     * Clip A is the current file — reinitFile is called internally to switch for clip B.
     * Everything runs on the render thread:
     *   1. Render clip A to FBO[0]
     *   2. Reinit to clip B, render to FBO[1]
     *   3. Blend FBO[0] + FBO[1]
     */
    fun renderCrossfade(
        frameA: Int, clipAFd: Int,
        clipAEditParams: EditParameters,
        clipBFd: Int,
        clipBBayerPattern: Int, clipBBlackLevel: Int, clipBWhiteLevel: Int,
        clipBWbR: Float, clipBWbG: Float, clipBWbB: Float,
        clipBWidth: Int, clipBHeight: Int,
        clipBSourceFrame: Int,
        clipBEditParams: EditParameters,
        progress: Float,
        fboWidth: Int, fboHeight: Int
    ) {
        pendingFrame = frameA
        if (!surfaceReady || isSuperseded) return
        latestRequestedFrame.set(frameA)
        renderHandler?.post {
            // All steps run in one task, so no other posted work can run between the two
            // reinitFile calls. onRenderComplete fires on the render thread once clip A is
            // restored.
            if (isSuperseded) return@post
            val lastRequested = latestRequestedFrame.get()
            if (lastRequested != frameA && lastRequested >= 0) return@post
            
            // Allocate FBOs
            renderer.initCrossfadeFbos(fboWidth, fboHeight)
            
            // 1. Render clip A to FBO[0]
            renderer.renderFrameToFbo(frameA, 0)
            
            // 2. Reinit to clip B and apply its color grading
            renderer.reinitFile(clipBFd, clipBBayerPattern, clipBBlackLevel, clipBWhiteLevel,
                clipBWbR, clipBWbG, clipBWbB)
            // Clip B's values go only to the renderer. The view's cached fields still hold clip
            // A's values, and step 5 and surfaceCreated use them to restore clip A.
            renderer.setFrameParams(clipBWidth, clipBHeight, clipBBayerPattern,
                clipBBlackLevel, clipBWhiteLevel, clipBWbR, clipBWbG, clipBWbB)
            renderer.clearCache()
            // Apply clip B's full edit parameters (color grading, curves, crop)
            applyEditParamsOnRenderThread(clipBEditParams)
            
            // 3. Render clip B to FBO[1]
            renderer.renderFrameToFbo(clipBSourceFrame, 1)
            
            // 4. Blend FBO[0] + FBO[1]
            renderer.blendFbos(0, 1, progress)
            
            // 5. Reinit to clip A state (so the main render path has the right file)
            renderer.reinitFile(clipAFd, bayerPattern, blackLevel, whiteLevel,
                wbR, wbG, wbB)
            // Clip A is restored from the view's cached fields. Only clipAFd and clipAEditParams
            // come from the caller.
            renderer.setFrameParams(frameWidth, frameHeight, bayerPattern,
                blackLevel, whiteLevel, wbR, wbG, wbB)
            renderer.clearCache()
            applyEditParamsOnRenderThread(clipAEditParams)
            
            // Marking frameA as drawn makes a following non-forced renderFrame(frameA) return
            // early, so the blended image stays until another index or a forced render is
            // requested.
            lastRenderedFrameInternal = frameA
            onRenderComplete?.invoke(frameA)
        }
    }
    
    /**
     * Apply EditParameters directly on the render thread.
     * Does not render a frame.
     */
    private fun applyEditParamsOnRenderThread(params: EditParameters) {
        // highlightRecovery is a Boolean here and reaches the renderer as 1.0f or 0.0f.
        renderer.setColorGrading(
            params.brightness, params.contrast,
            params.saturation, params.vibrance,
            params.temperature, params.tint,
            params.highlights, params.midtones,
            params.shadows, params.whites,
            params.blacks,
            if (params.highlightRecovery) 1.0f else 0.0f,
            params.vignetteAmount, params.vignetteRadius,
            params.vignetteSoftness,
            params.gamma,
            params.shadowsColor.red, params.shadowsColor.green,
            params.shadowsColor.blue, params.shadowsColor.intensity,
            params.midtonesColor.red, params.midtonesColor.green,
            params.midtonesColor.blue, params.midtonesColor.intensity,
            params.highlightsColor.red, params.highlightsColor.green,
            params.highlightsColor.blue, params.highlightsColor.intensity,
            params.sharpenAmount, params.sharpenRadius,
            params.sharpenThreshold,
            params.nlmDenoise, params.chromaDenoise,
            params.grainAmount, params.grainSize,
            params.caCorrection,
            params.dehazeStrength, params.localContrast,
            params.hotPixelFilter, params.toneMapStrength
        )
        // Null curve data clears curves, so one clip does not inherit the other clip's curves.
        params.toCurveData()?.let { curveData ->
            renderer.uploadCurves(curveData)
        } ?: renderer.clearCurves()
        renderer.setCurveMode(params.curveMode)
        // The crop set here is not stored in the view. renderFrame, renderFromCache,
        // setColorGradingAndRender and setExternalRawDataAndRender replace it with the stored crop
        // before they draw.
        if (params.hasCropOrTransform()) {
            renderer.setCropTransform(
                params.cropX, params.cropY, params.cropWidth, params.cropHeight,
                params.rotation90, params.rotationFine,
                params.flipHorizontal, params.flipVertical
            )
        } else {
            // Without a crop or transform the full frame (0, 0, 1, 1) is used, but rotation and
            // flip are still passed through.
            renderer.setCropTransform(0f, 0f, 1f, 1f, params.rotation90, params.rotationFine,
                params.flipHorizontal, params.flipVertical)
        }
    }
    
    /**
     * Set external RAW data for HD preview.
     * Caller should follow with renderFrame() to render the data.
     */
    fun setExternalRawData(rawData: ByteArray, width: Int, height: Int) {
        renderHandler?.post {
            // A following non-forced renderFrame for the index already drawn returns without
            // drawing. forceRenderFrame bypasses that check.
            renderer.setExternalRawData(rawData, width, height)
        }
    }
    
    /**
     * Set external RAW data AND render a frame in a single GL thread post.
     * This guarantees the render happens immediately after the RAW data is loaded.
     */
    fun setExternalRawDataAndRender(rawData: ByteArray, width: Int, height: Int, frameIndex: Int) {
        // Loading and rendering share one task, so the render uses this data. No surfaceReady,
        // isSuperseded, staleness or redundant-render check applies here.
        renderHandler?.post {
            renderer.setExternalRawData(rawData, width, height)
            applyStoredCropTransformLocked()
            val success = renderer.renderFrame(frameIndex)
            if (success) {
                lastRenderedFrameInternal = frameIndex
                onRenderComplete?.invoke(frameIndex)
                if (computeHistogramAfterRender) {
                    val histData = renderer.computeHistogram()
                    if (histData != null) post { onHistogramComputed?.invoke(histData) }
                }
                if (computeWaveformAfterRender) {
                    val waveData = renderer.readWaveformPixels()
                    if (waveData != null) post { onWaveformComputed?.invoke(waveData) }
                }
            }
        }
    }
    
    fun updateHdCache() {
        renderHandler?.post { renderer.updateHdCache() }
    }

    fun setTemporalDenoise(strength: Float, frameCount: Int) {
        renderHandler?.post { renderer.setTemporalDenoise(strength, frameCount) }
    }

    fun setTemporalMotionSensitivity(sensitivity: Float) {
        renderHandler?.post { renderer.setTemporalMotionSensitivity(sensitivity) }
    }

    fun enableTemporalDenoise(enable: Boolean) {
        renderHandler?.post { renderer.enableTemporalDenoise(enable) }
    }
}
