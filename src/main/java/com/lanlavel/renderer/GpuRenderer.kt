package com.lanlavel.renderer

import android.util.Log
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * GPU renderer with frame caching and prefetch
 *
 * Usage:
 * ```
 * val renderer = GpuRenderer()
 * renderer.initialize(surface)
 * renderer.setFrameParams(width, height, bayerPattern, blackLevel, whiteLevel)
 * renderer.startPlaybackPrefetch(totalFrames)
 * renderer.renderFrame(frameIndex)
 * renderer.setPlaybackFrame(frameIndex)
 * renderer.stopPlaybackPrefetch()
 * renderer.release()
 * ```
 */
class GpuRenderer {
    
    private var isInitialized = false
    
    // Preview mode management with debounce
    private var previewModeEnabled = false
    /**
     * Holds only the pending quality-restore timer. It is replaced on every interaction.
     */
    private var debounceJob: Job? = null
    private val debounceScope = CoroutineScope(Dispatchers.Main)
    /**
     * Null means nothing is notified when full quality returns.
     */
    private var onQualityModeRestore: (() -> Unit)? = null
    
    companion object {
        init {
            // Runs during class initialization, so the library is loaded before any instance or
            // static native method is used.
            System.loadLibrary("mcrawdecoder")
        }
        
        // Bayer pattern constants
        const val BAYER_RGGB = 0
        /**
         * These values are passed to native code unchanged, and setFrameParams documents the same
         * 0..3 mapping. Changing a value changes which pattern native code decodes.
         */
        const val BAYER_BGGR = 1
        const val BAYER_GRBG = 2
        const val BAYER_GBRG = 3
        
        // Shader mode constants
        /** Playback mode */
        const val SHADER_MODE_PLAYBACK = 0
        /** Edit mode (default) */
        const val SHADER_MODE_EDIT = 1
        
        /**
         * Pre-compile a shader for the given mode.
         * @param cachePath Directory to store/load shader files
         * @return true if compilation succeeded
         */
        @JvmStatic
        external fun nativePrecompileShader(cachePath: String, mode: Int): Boolean
        
        /**
         * Pre-compile all common shaders.
         */
        @JvmStatic
        external fun nativePrecompileShaders(cachePath: String): Boolean
    }
    
    /**
     * Initialize renderer with surface
     * @return true if successful
     */
    fun initialize(surface: Surface): Boolean {
        // Re-initializing tears down the previous native state first, so a failed re-init leaves
        // the renderer uninitialized rather than on the old surface.
        if (isInitialized) {
            release()
        }
        // Holds the native result. When initialization fails, every guarded method below becomes a
        // no-op or returns its default.
        isInitialized = nativeInit(surface)
        return isInitialized
    }
    
    /**
     * Initialize renderer with specific shader mode
     * @param surface The surface to render to
     * @param mode SHADER_MODE_PLAYBACK (0) or SHADER_MODE_EDIT (1, default)
     * @return true if successful
     */
    fun initializeWithMode(surface: Surface, mode: Int = SHADER_MODE_EDIT, cachePath: String? = null): Boolean {
        if (isInitialized) {
            release()
        }
        // cachePath may be null and is forwarded as is.
        isInitialized = nativeInitWithMode(surface, mode, cachePath)
        return isInitialized
    }
    
    /**
     * Set shader cache directory for binary shader storage.
     * @param path Directory path for shader cache files
     */
    fun setShaderCachePath(path: String) {
        // Not guarded by isInitialized, so the path reaches native code even before initialize.
        nativeSetShaderCachePath(path)
    }
    
    /**
     * Set shader mode at runtime
     * @param mode SHADER_MODE_PLAYBACK (0) for playback, SHADER_MODE_EDIT (1) for editing
     * @return true if mode was applied successfully
     */
    fun setShaderMode(mode: Int): Boolean {
        return if (isInitialized) nativeSetShaderMode(mode) else false
    }
    
    /**
     * Get current shader mode
     * @return SHADER_MODE_PLAYBACK (0) or SHADER_MODE_EDIT (1)
     */
    fun getShaderMode(): Int {
        // Reports edit mode when uninitialized, matching the default of initializeWithMode.
        return if (isInitialized) nativeGetShaderMode() else SHADER_MODE_EDIT
    }
    
    /**
     * Release GPU resources
     */
    fun release() {
        // Calling release twice, or before initialize, does nothing.
        if (isInitialized) {
            debounceJob?.cancel()
            debounceJob = null
            previewModeEnabled = false
            nativeRelease()
            isInitialized = false
        }
    }
    
    /**
     * Set frame parameters for rendering
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @param bayerPattern Bayer pattern (0=RGGB, 1=BGGR, 2=GRBG, 3=GBRG)
     * @param blackLevel Black level offset
     * @param whiteLevel White level maximum value
     * @param wbR White balance red gain
     * @param wbG White balance green gain
     * @param wbB White balance blue gain
     */
    fun setFrameParams(
        width: Int, 
        height: Int, 
        bayerPattern: Int = BAYER_RGGB,
        blackLevel: Int = 64, 
        whiteLevel: Int = 1023,
        wbR: Float = 1.0f, 
        wbG: Float = 1.0f, 
        wbB: Float = 1.0f
    ) {
        // Calls made before initialize are dropped, not queued. Because initialize releases any
        // previous state, parameters must be sent again after every successful initialize.
        if (isInitialized) {
            nativeSetFrameParams(width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
        }
    }
    
    /**
     * Set output resolution for preview.
     * @param width Maximum output width (e.g., screen width)
     * @param height Maximum output height (e.g., screen height)
     */
    fun setOutputResolution(width: Int, height: Int) {
        if (isInitialized) {
            nativeSetOutputResolution(width, height)
        }
    }
    
    /**
     * Render a frame by index
     * @return true if frame rendered successfully
     */
    fun renderFrame(frameIndex: Int): Boolean {
        // Returns false both when uninitialized and when the native render fails. Callers cannot
        // tell the two apart.
        if (!isInitialized) return false
        return nativeRenderFrame(frameIndex)
    }
    
    /**
     * Notify renderer of surface size change
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        if (isInitialized) {
            nativeSurfaceChanged(width, height)
        }
    }
    
    /**
     * Trigger prefetch for current playback position
     * in the given playback direction
     */
    fun prefetchFrames(currentFrame: Int, totalFrames: Int, forward: Boolean = true) {
        if (isInitialized) {
            nativePrefetchFrames(currentFrame, totalFrames, forward)
        }
    }
    
    /**
     * Clear the frame cache
     */
    fun clearCache() {
        if (isInitialized) {
            nativeClearCache()
        }
    }
    
    /**
     * Get cache hit rate for statistics
     * @return Hit rate (0.0 - 1.0)
     */
    fun getCacheHitRate(): Float {
        // Reports 0 rather than a stale rate while uninitialized.
        return if (isInitialized) nativeGetCacheHitRate() else 0f
    }
    
    /**
     * Check if renderer is initialized
     */
    fun isReady(): Boolean = isInitialized

    private external fun nativeInit(surface: Surface): Boolean
    private external fun nativeInitWithMode(surface: Surface, mode: Int, cachePath: String?): Boolean
    private external fun nativeSetShaderCachePath(path: String)
    private external fun nativeSetShaderMode(mode: Int): Boolean
    private external fun nativeGetShaderMode(): Int
    private external fun nativeRelease()

    private external fun nativeSetFrameParams(
        width: Int, height: Int, bayerPattern: Int,
        blackLevel: Int, whiteLevel: Int,
        wbR: Float, wbG: Float, wbB: Float
    )
    
    private external fun nativeSetOutputResolution(width: Int, height: Int)
    private external fun nativeRenderFrame(frameIndex: Int): Boolean

    private external fun nativeSurfaceChanged(width: Int, height: Int)
    private external fun nativePrefetchFrames(currentFrame: Int, totalFrames: Int, forward: Boolean)
    private external fun nativeClearCache()
    private external fun nativeGetCacheHitRate(): Float

    // ========== Playback Methods ==========
    
    /**
     * Start playback prefetch pipeline.
     * @param totalFrameCount Total frames in the video
     */
    fun startPlaybackPrefetch(totalFrameCount: Int) {
        if (isInitialized) {
            // Ignored before initialize, so playback prefetch must be started after a successful
            // initialize.
            nativeStartPlayback(totalFrameCount)
        }
    }
    
    /**
     * Stop playback prefetch pipeline.
     */
    fun stopPlaybackPrefetch() {
        if (isInitialized) {
            nativeStopPlayback()
        }
    }
    
    /**
     * Update current frame position for playback mode.
     * @param frameIndex Current playback position
     */
    fun setPlaybackFrame(frameIndex: Int) {
        if (isInitialized) {
            nativeSetPlaybackFrame(frameIndex)
        }
    }
    
    // JNI PLAYBACK METHODS
    private external fun nativeStartPlayback(totalFrameCount: Int)
    private external fun nativeStopPlayback()
    private external fun nativeSetPlaybackFrame(frameIndex: Int)

    // ========== GPU Color Grading Methods ==========
    
    /**
     * Set color grading parameters for GPU post-processing.
     */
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
        // === Color Wheels (RGB + Master) ===
        shadowsR: Float = 0f, shadowsG: Float = 0f, shadowsB: Float = 0f, shadowsI: Float = 0f,
        midtonesR: Float = 0f, midtonesG: Float = 0f, midtonesB: Float = 0f, midtonesI: Float = 0f,
        highlightsR: Float = 0f, highlightsG: Float = 0f, highlightsB: Float = 0f, highlightsI: Float = 0f,
        // === Sharpening ===
        sharpenAmount: Float = 0f,
        sharpenRadius: Float = 2f,
        sharpenThreshold: Float = 0f,
        // === Denoise ===
        nlmDenoise: Float = 0f,
        chromaDenoise: Float = 0f,
        // === Effects ===
        grainAmount: Float = 0f,
        grainSize: Float = 0.5f,
        caCorrection: Float = 0f,
        dehazeStrength: Float = 0f,
        localContrast: Float = 0f,
        hotPixelFilter: Float = 0f,
        toneMapStrength: Float = 0f
    ) {
        // All grading values are sent in one call. Omitted arguments fall back to the defaults
        // above, so a partial call resets every other setting.
        if (isInitialized) {
            nativeSetColorGrading(
                brightness, contrast, saturation, vibrance, temperature,
                tint, highlights, midtones, shadows, whites, blacks, highlightRecovery,
                vignetteAmount, vignetteRadius, vignetteSoftness, gamma,
                shadowsR, shadowsG, shadowsB, shadowsI,
                midtonesR, midtonesG, midtonesB, midtonesI,
                highlightsR, highlightsG, highlightsB, highlightsI,
                sharpenAmount, sharpenRadius, sharpenThreshold,
                nlmDenoise, chromaDenoise,
                grainAmount, grainSize, caCorrection,
                dehazeStrength, localContrast, hotPixelFilter, toneMapStrength
            )
        }
    }
    
    /**
     * Upload 3D LUT for color grading.
     * @param lutData Float array of LUT values
     * @param lutSize Dimension of the LUT cube
     * @return true if upload succeeded
     */
    fun uploadLut(lutData: FloatArray, lutSize: Int): Boolean {
        // Returns false without uploading when uninitialized. lutSize is passed on unchecked
        // against the array length.
        return if (isInitialized) nativeUploadLut(lutData, lutSize) else false
    }
    
    /**
     * Clear the currently loaded LUT.
     */
    fun clearLut() {
        if (isInitialized) nativeClearLut()
    }
    
    /**
     * Set LUT blend strength.
     */
    fun setLutStrength(strength: Float) {
        if (isInitialized) nativeSetLutStrength(strength)
    }
    
    /**
     * Upload tone curves.
     * @param curveData Float array of curve values
     * @return true if upload succeeded
     */
    fun uploadCurves(curveData: FloatArray): Boolean {
        // Returns false without uploading when uninitialized.
        return if (isInitialized) nativeUploadCurves(curveData) else false
    }
    
    /**
     * Clear tone curves (reset to identity).
     */
    fun clearCurves() {
        if (isInitialized) nativeClearCurves()
    }
    
    /**
     * Set curve channel mode.
     */
    fun setCurveMode(mode: Int) {
        if (isInitialized) nativeSetCurveMode(mode)
    }
    
    /**
     * @deprecated Temporal denoise removed. Use nlmDenoise/chromaDenoise instead.
     */
    @Deprecated("Temporal denoise removed. Use nlmDenoise/chromaDenoise instead.")
    fun setTemporalParams(enabled: Boolean, frameCount: Int = 8, motionThreshold: Float = 0.1f) {
        // No-op
    }
    
    /**
     * @deprecated Spatial denoise removed. Use nlmDenoise/chromaDenoise instead.
     */
    @Deprecated("Spatial denoise removed. Use nlmDenoise/chromaDenoise instead.")
    fun setSpatialDenoiseStrength(strength: Float) {
        // No-op
    }
    
    // === Temporal Denoise ===
    
    /**
     * Set temporal denoise strength and frame count.
     * @param strength Denoise amount
     * @param frameCount Number of frames to sample
     */
    fun setTemporalDenoise(strength: Float, frameCount: Int) {
        if (isInitialized) nativeSetTemporalDenoise(strength, frameCount)
    }
    
    /**
     * Set motion detection sensitivity for temporal denoise.
     */
    fun setTemporalMotionSensitivity(sensitivity: Float) {
        if (isInitialized) nativeSetTemporalMotionSensitivity(sensitivity)
    }
    
    /**
     * Enable or disable temporal denoise.
     */
    fun enableTemporalDenoise(enable: Boolean) {
        if (isInitialized) nativeEnableTemporalDenoise(enable)
    }
    
    // === Tone Mapping & HDR ===
    
    /**
     * Set tone mapping mode.
     */
    fun setTonemapMode(mode: Int) {
        if (isInitialized) nativeSetTonemapMode(mode)
    }
    
    /**
     * Set output color space.
     */
    fun setOutputColorSpace(colorSpace: Int) {
        if (isInitialized) nativeSetOutputColorSpace(colorSpace)
    }
    
    /**
     * Set HDR mode.
     */
    fun setHdrMode(hdrMode: Int) {
        if (isInitialized) nativeSetHdrMode(hdrMode)
    }
    
    /**
     * Set transfer function for output encoding.
     */
    fun setTransferFunction(transferFunction: Int) {
        if (isInitialized) nativeSetTransferFunction(transferFunction)
    }
    
    /**
     * Show clipping warning.
     */
    fun setShowClipping(show: Int) {
        if (isInitialized) nativeSetShowClipping(show)
    }
    
    // === GPU Crop/Rotate/Flip ===
    
    /**
     * Set crop, rotation, and flip transform.
     * @param cropX Crop rect X
     * @param cropY Crop rect Y
     * @param cropWidth Crop rect width
     * @param cropHeight Crop rect height
     * @param rotation90 Number of 90-degree rotations
     * @param rotationFine Fine rotation angle
     * @param flipHorizontal Flip horizontally
     * @param flipVertical Flip vertically
     */
    fun setCropTransform(
        cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float,
        rotation90: Int, rotationFine: Float,
        flipHorizontal: Boolean, flipVertical: Boolean
    ) {
        if (isInitialized) nativeSetCropTransform(
            cropX, cropY, cropWidth, cropHeight,
            rotation90, rotationFine, flipHorizontal, flipVertical
        )
    }
    
    /**
     * Clear crop/rotate/flip transform (reset to full frame).
     */
    fun clearCropTransform() {
        if (isInitialized) nativeClearCropTransform()
    }
    
    // === Highlight Recovery Control ===
    
    /**
     * Enable or disable highlight recovery.
     * @param enabled true to enable, false to disable
     */
    fun setHighlightRecoveryEnabled(enabled: Boolean) {
        if (isInitialized) nativeSetHighlightRecoveryEnabled(enabled)
    }
    
    /**
     * Set the color matrix.
     * @param colorMatrix Matrix values
     */
    fun setColorMatrix(colorMatrix: FloatArray?) {
        // A null matrix is forwarded to native code unchanged.
        if (isInitialized) nativeSetColorMatrix(colorMatrix)
    }
    
    /**
     * Set highlight recovery strength.
     */
    fun setHighlightRecovery(strength: Float) {
        if (isInitialized) nativeSetHighlightRecovery(strength)
    }
    
    /**
     * Compute histogram for current rendered frame.
     * @return HistogramData with R, G, B, L histograms (256 bins each) and percentiles
     */
    fun computeHistogram(): HistogramData? {
        if (!isInitialized) return null
        val rawData = nativeComputeHistogram() ?: return null
        // The native side returns 256 bins each for red, green, blue and luma, then 8 scalars:
        // 256*4 + 8 = 1032. Any other length is treated as no histogram rather than being partly
        // sliced.
        if (rawData.size != 1032) return null  // 256*4 + 8 values
        
        // Slices are inclusive ranges: red 0..255, green 256..511, blue 512..767, luma 768..1023.
        // The scalars follow at 1024..1031 as low/high clip pairs in the same channel order.
        // The native layout must keep this order.
        return HistogramData(
            red = rawData.sliceArray(0..255),
            green = rawData.sliceArray(256..511),
            blue = rawData.sliceArray(512..767),
            luma = rawData.sliceArray(768..1023),
            clipLowR = rawData[1024],
            clipHighR = rawData[1025],
            clipLowG = rawData[1026],
            clipHighG = rawData[1027],
            clipLowB = rawData[1028],
            clipHighB = rawData[1029],
            clipLowL = rawData[1030],
            clipHighL = rawData[1031]
        )
    }
    
    // =========================================================================
    // QUALITY ADAPTIVITY: Auto-quality switching for performance
    // =========================================================================
    
    /**
     * Notify renderer of user interaction for adaptive quality.
     * 
     * - Immediately switches to preview mode
     * - Starts debounce timer (200ms)
     * - If no more interaction for 200ms, restores full quality
     */
    fun notifyInteraction() {
        // Before initialize, interactions are ignored entirely: no preview switch and no timer is
        // started.
        if (!isInitialized) return
        
        // Enter preview mode immediately if not already
        if (!previewModeEnabled) {
            // The native preview switch is sent only when entering preview mode, not on every
            // interaction. Repeated calls only restart the timer.
            previewModeEnabled = true
            nativeSetPreviewMode(true)
        }
        
        // Cancel existing debounce
        debounceJob?.cancel()
        
        // Start debounce timer (200ms)
        debounceJob = debounceScope.launch {
            // Each new interaction cancels the previous job, which interrupts this delay. So full
            // quality comes back only after 200 ms with no further notifyInteraction calls. The
            // body runs on the main thread because debounceScope uses Dispatchers.Main.
            delay(200)
            // After 200ms of no interaction, restore quality
            if (previewModeEnabled) {
                previewModeEnabled = false
                nativeSetPreviewMode(false)
                onQualityModeRestore?.invoke()
            }
        }
    }
    
    /**
     * Set callback to be invoked when quality mode is restored.
     * @param callback Function to call when full quality is restored
     */
    fun setOnQualityModeRestore(callback: () -> Unit) {
        // Only one callback is kept, and a new one replaces the previous one. It is invoked on the
        // main thread after the debounce, or on the caller's thread from forceQualityMode.
        onQualityModeRestore = callback
    }
    
    /**
     * Force immediate return to full quality rendering.
     */
    fun forceQualityMode() {
        // The pending timer is cancelled first so it cannot fire a second restore after this one.
        // Unlike most methods here, this has no isInitialized guard.
        debounceJob?.cancel()
        if (previewModeEnabled) {
            previewModeEnabled = false
            nativeSetPreviewMode(false)
            onQualityModeRestore?.invoke()
        }
    }
    
    /**
     * Enable or disable use of the HD cache.
     */
    fun setUseHdCache(enabled: Boolean) {
        if (!isInitialized) return
        nativeSetUseHdCache(enabled)
    }
    
    /**
     * Update the HD cache.
     */
    fun updateHdCache() {
        if (!isInitialized) return
        nativeUpdateHdCache()
    }
    
    /**
     * Enable/disable editor mode.
     */
    fun setEditorMode(enabled: Boolean) {
        if (!isInitialized) return
        nativeSetEditorMode(enabled)
    }
    
    /**
     * Enable or disable high quality mode for player.
     */
    fun setPlayerHighQuality(enabled: Boolean) {
        if (!isInitialized) return
        nativeSetPlayerHighQuality(enabled)
    }
    
    /**
     * Set playback mode directly.
     * true = Video mode, false = Edit mode.
     */
    fun setPlaybackMode(enabled: Boolean) {
        if (!isInitialized) return
        nativeSetPlaybackMode(enabled)
    }
    
    /**
     * @deprecated Preview mode is broken - subsampling corrupts Bayer pattern.
     * Always use setPreviewMode(false).
     */
    @Deprecated("Preview mode is broken - always use setPreviewMode(false)")
    fun setPreviewMode(enabled: Boolean, subsample: Int = 8) {
        // The warning is logged even when uninitialized, and the request still reaches native code
        // when initialized.
        if (enabled) {
            // Warn but still pass the request on
            Log.w("GpuRenderer", "setPreviewMode(true) is broken! Subsampling corrupts Bayer pattern.")
        }
        if (!isInitialized) return
        // Uses the two-argument native overload. notifyInteraction uses the one-argument one.
        nativeSetPreviewMode(enabled, subsample)
    }
    
    /**
     * Set external RAW data and upload it to the GPU for rendering.
     * 
     * @param rawData RAW Bayer data
     * @param width Frame width
     * @param height Frame height
     * @return true if upload succeeded
     */
    fun setExternalRawData(rawData: ByteArray, width: Int, height: Int): Boolean {
        if (!isInitialized) return false
        // Width and height are not checked against the array size here.
        return nativeSetExternalRawData(rawData, width, height)
    }
    
    /**
     * Set demosaic algorithm.
     * 
     * @param algorithm Demosaic algorithm ID
     */
    fun setDemosaicAlgorithm(algorithm: Int) {
        if (isInitialized) nativeSetDemosaicAlgorithm(algorithm)
    }
    
    /**
     * Get current demosaic algorithm.
     * @return Current algorithm ID, 0 when not initialized
     */
    fun getDemosaicAlgorithm(): Int {
        // Returns 0 while uninitialized, which cannot be told apart from an algorithm ID of 0.
        return if (isInitialized) nativeGetDemosaicAlgorithm() else 0
    }

    // Enhanced option natives
    private external fun nativeSetTemporalParams(enabled: Boolean, frameCount: Int, motionThreshold: Float)
    private external fun nativeSetSpatialDenoiseStrength(strength: Float)

    private external fun nativeSetShowClipping(show: Int)
    private external fun nativeSetCropTransform(
        cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float,
        rotation90: Int, rotationFine: Float,
        flipHorizontal: Boolean, flipVertical: Boolean
    )
    private external fun nativeClearCropTransform()
    private external fun nativeSetHighlightRecoveryEnabled(enabled: Boolean)
    private external fun nativeSetColorMatrix(colorMatrix: FloatArray?)
    private external fun nativeComputeHistogram(): FloatArray?
    private external fun nativeSetPreviewMode(enabled: Boolean)
    /**
     * Overload taking a subsample factor. setPreviewMode defaults it to 8.
     */
    private external fun nativeSetPreviewMode(enabled: Boolean, subsample: Int)
    private external fun nativeSetUseHdCache(enabled: Boolean)
    private external fun nativeUpdateHdCache()
    // Editor Mode Native
    private external fun nativeSetEditorMode(enabled: Boolean)
    // Player Mode Natives
    private external fun nativeSetPlayerHighQuality(enabled: Boolean)
    private external fun nativeSetPlaybackMode(enabled: Boolean)
    private external fun nativeSetExternalRawData(rawData: ByteArray, width: Int, height: Int): Boolean
    private external fun nativeSetDemosaicAlgorithm(algorithm: Int)
    private external fun nativeGetDemosaicAlgorithm(): Int

    // GPU Color grading natives
    private external fun nativeSetColorGrading(
        brightness: Float, contrast: Float, saturation: Float, vibrance: Float,
        temperature: Float, tint: Float, highlights: Float, midtones: Float,
        shadows: Float, whites: Float, blacks: Float, highlightRecovery: Float,
        vignetteAmount: Float, vignetteRadius: Float, vignetteSoftness: Float, gamma: Float,
        // Color Wheels
        shadowsR: Float, shadowsG: Float, shadowsB: Float, shadowsI: Float,
        midtonesR: Float, midtonesG: Float, midtonesB: Float, midtonesI: Float,
        highlightsR: Float, highlightsG: Float, highlightsB: Float, highlightsI: Float,
        // Sharpening
        sharpenAmount: Float, sharpenRadius: Float, sharpenThreshold: Float,
        // Denoise
        nlmDenoise: Float, chromaDenoise: Float,
        // Effects
        grainAmount: Float, grainSize: Float, caCorrection: Float,
        dehazeStrength: Float, localContrast: Float, hotPixelFilter: Float, toneMapStrength: Float
    )
    private external fun nativeUploadLut(lutData: FloatArray, lutSize: Int): Boolean
    private external fun nativeClearLut()
    private external fun nativeSetLutStrength(strength: Float)
    private external fun nativeUploadCurves(curveData: FloatArray): Boolean
    private external fun nativeClearCurves()
    private external fun nativeSetCurveMode(mode: Int)
    
    // Effects natives
    private external fun nativeSetTemporalDenoise(strength: Float, frameCount: Int)
    private external fun nativeSetTemporalMotionSensitivity(sensitivity: Float)
    private external fun nativeEnableTemporalDenoise(enable: Boolean)

    private external fun nativeSetTonemapMode(mode: Int)
    private external fun nativeSetOutputColorSpace(colorSpace: Int)
    private external fun nativeSetHdrMode(hdrMode: Int)
    private external fun nativeSetTransferFunction(transferFunction: Int)

    // Highlight recovery native
    private external fun nativeSetHighlightRecovery(strength: Float)
}

/**
 * Map a sensor arrangement name (e.g. "rggb") to a Bayer pattern constant.
 * Unknown arrangements map to BAYER_RGGB.
 */
fun sensorArrangementToBayerPattern(arrangement: String): Int {
    // The match ignores case, so "RGGB" and "rggb" both match. Empty or unknown names return
    // BAYER_RGGB, the same as an explicit "rggb".
    return when (arrangement.lowercase()) {
        "bggr" -> GpuRenderer.BAYER_BGGR
        "gbrg" -> GpuRenderer.BAYER_GBRG
        "grbg" -> GpuRenderer.BAYER_GRBG
        "rggb" -> GpuRenderer.BAYER_RGGB
        else -> GpuRenderer.BAYER_RGGB
    }
}
