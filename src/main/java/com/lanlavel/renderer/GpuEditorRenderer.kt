/*
 * Forwards photo-editing commands from Kotlin to a native GPU pipeline in the mcrawdecoder
 * library. A single flag, isInitialized, gates the calls: before a successful initialize, after a
 * failed one, or after release, setters do nothing and queries return false, null or 0. The usual
 * order is initialize with a Surface, then push frame params, output size, grading, LUTs, curves
 * and DCP data, then draw with renderFrame, renderFromCache or the FBO crossfade calls. Histogram
 * and waveform results come back as flat native arrays, which are checked for size and unpacked
 * into HistogramData, WaveformData and WaveformBitmap, with null on any mismatch.
 */
package com.lanlavel.renderer

import android.view.Surface

/**
 * JNI wrapper for the GPU editor pipeline.
 * Handles rendering decoded RAW frames with color grading.
 */
class GpuEditorRenderer {

    /**
     * These values are what bayerPattern in setFrameParams and reinitFile expects; each name gives
     * the colour order of the 2x2 Bayer cell, and RGGB (0) is the default.
     */
    companion object {
        const val BAYER_RGGB = 0
        const val BAYER_BGGR = 1
        const val BAYER_GRBG = 2
        const val BAYER_GBRG = 3

        /**
         * The library loads when the companion object is first initialized, so every external
         * function below resolves against it. A missing library fails at class initialization, not
         * at the first native call.
         */
        init {
            System.loadLibrary("mcrawdecoder")
        }
    }

    /**
     * Set only from the result of nativeEditorInit and cleared only in release. Every public
     * method except hasContext reads it before touching native code.
     */
    private var isInitialized = false

    fun initialize(surface: Surface, cachePath: String? = null): Boolean {
        // Calling initialize again tears down the current native session before creating one on
        // the new surface, so only one session is live at a time.
        if (isInitialized) {
            release()
        }
        // A false result leaves the wrapper uninitialized, so later setters stay no-ops. cachePath
        // is passed through as null when the caller omits it.
        isInitialized = nativeEditorInit(surface, cachePath)
        return isInitialized
    }

    fun release() {
        // This guard makes release idempotent: a second call, or a call after a failed init, never
        // reaches native code.
        if (isInitialized) {
            nativeEditorRelease()
            isInitialized = false
        }
    }

    /**
     * The defaults describe 10-bit data: black 64 and white 1023 leave 1023 - 64 = 959 usable code
     * values, with unity white-balance gains on all three channels.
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
        // Before init the values are dropped, not queued, so they must be sent again after
        // initialize succeeds.
        if (isInitialized) {
            nativeEditorSetFrameParams(
                width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB
            )
        }
    }

    fun setOutputResolution(width: Int, height: Int) {
        if (isInitialized) {
            nativeEditorSetOutputResolution(width, height)
        }
    }

    /**
     * False means either that the renderer is not initialized or that the native render failed;
     * the return value does not say which.
     */
    fun renderFrame(frameIndex: Int): Boolean {
        if (!isInitialized) return false
        return nativeEditorRenderFrame(frameIndex)
    }

    /**
     * Render from cached decoded RAW frame data.
     */
    fun renderFromCache(frameIndex: Int, rawData: ByteArray, width: Int, height: Int): Boolean {
        // The buffer comes with its own width and height, which are passed alongside the frame
        // index rather than taken from setFrameParams.
        if (!isInitialized) return false
        return nativeEditorRenderFromCache(frameIndex, rawData, width, height)
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        if (isInitialized) {
            nativeEditorSurfaceChanged(width, height)
        }
    }

    fun clearCache() {
        if (isInitialized) {
            nativeEditorClearCache()
        }
    }

    fun isReady(): Boolean = isInitialized

    /**
     * The active demosaic algorithm.
     * Reads 0 if editor is not initialized.
     */
    var demosaicAlgorithm: Int
        get() = if (isInitialized) nativeEditorGetDemosaicAlgorithm() else 0
        set(value) {
            // A value set before init is dropped, and the getter reads 0 until init, so an early
            // write does not read back.
            if (isInitialized) {
                nativeEditorSetDemosaicAlgorithm(value)
            }
        }

    /**
     * All 40 values are sent on every call, so an omitted argument overwrites the current setting
     * with its default. Every default is 0 except vignetteRadius and vignetteSoftness (0.5),
     * sharpenRadius (2) and grainSize (0.5). A call that sets only contrast therefore also resets
     * every other value to these defaults.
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
        if (isInitialized) {
            // Arguments are matched by position against the native signature, so swapping two
            // Float arguments still compiles but sends each value to the wrong control.
            nativeEditorSetColorGrading(
                brightness, contrast, saturation, vibrance, temperature, tint,
                highlights, midtones, shadows, whites, blacks, highlightRecovery, vignetteAmount, vignetteRadius, vignetteSoftness,
                gamma,
                shadowsR, shadowsG, shadowsB, shadowsI,
                midtonesR, midtonesG, midtonesB, midtonesI,
                highlightsR, highlightsG, highlightsB, highlightsI,
                sharpenAmount, sharpenRadius, sharpenThreshold,
                nlmDenoise, chromaDenoise,
                grainAmount, grainSize,
                caCorrection,
                dehazeStrength,
                localContrast,
                hotPixelFilter,
                toneMapStrength
            )
        }
    }

    /**
     * False covers both the uninitialized case and a failed native upload. The LUT dimension is
     * passed separately from the flat data array.
     */
    fun uploadLut(lutData: FloatArray, lutSize: Int): Boolean {
        return if (isInitialized) nativeEditorUploadLut(lutData, lutSize) else false
    }

    fun clearLut() {
        if (isInitialized) nativeEditorClearLut()
    }

    fun setLutStrength(strength: Float) {
        if (isInitialized) nativeEditorSetLutStrength(strength)
    }

    /**
     * As with uploadLut, false is returned both when uninitialized and when the native upload
     * fails.
     */
    fun uploadCurves(curveData: FloatArray): Boolean {
        return if (isInitialized) nativeEditorUploadCurves(curveData) else false
    }

    fun clearCurves() {
        if (isInitialized) nativeEditorClearCurves()
    }

    fun setCurveMode(mode: Int) {
        if (isInitialized) nativeEditorSetCurveMode(mode)
    }

    /**
     * Set tonemap mode.
     */
    fun setTonemapMode(mode: Int) {
        if (isInitialized) nativeEditorSetTonemapMode(mode)
    }

    /**
     * Set output color space.
     */
    fun setOutputColorSpace(colorSpace: Int) {
        if (isInitialized) nativeEditorSetOutputColorSpace(colorSpace)
    }

    /**
     * Set HDR mode.
     */
    fun setHdrMode(hdrMode: Int) {
        if (isInitialized) nativeEditorSetHdrMode(hdrMode)
    }

    /**
     * Set HDR transfer function.
     */
    fun setTransferFunction(transferFunction: Int) {
        if (isInitialized) nativeEditorSetTransferFunction(transferFunction)
    }

    /**
     * Show clipping indicators.
     */
    fun setShowClipping(show: Int) {
        if (isInitialized) nativeEditorSetShowClipping(show)
    }

    /** Set crop/rotate/flip transform. */
    fun setCropTransform(cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float, rotation90: Int, rotationFine: Float, flipHorizontal: Boolean, flipVertical: Boolean) {
        // All eight values go in one call, so changing only the rotation still means passing the
        // current crop and flip values.
        if (isInitialized) nativeEditorSetCropTransform(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical)
    }

    /** Enable or disable highlight recovery. */
    fun setHighlightRecoveryEnabled(enabled: Boolean) {
        if (isInitialized) nativeEditorSetHighlightRecoveryEnabled(enabled)
    }

    /**
     * Set the color correction matrix.
     */
    fun setColorMatrix(colorMatrix: FloatArray?) {
        // The matrix may be null and is forwarded as is; how null is treated is decided on the
        // native side.
        if (isInitialized) nativeEditorSetColorMatrix(colorMatrix)
    }

    // DCP calibration methods

    /** Enable or disable DCP calibration. */
    fun setDcpEnabled(enabled: Boolean) {
        if (isInitialized) nativeEditorSetDcpEnabled(enabled)
    }

    /**
     * Set the DCP calibrated color matrix.
     */
    fun setDcpMatrix(matrix: FloatArray?): Boolean {
        // This is nullable like setColorMatrix, but it reports success, and it returns false when
        // uninitialized.
        return if (isInitialized) nativeEditorSetDcpMatrix(matrix) else false
    }

    /**
     * Upload DCP HueSatMap 3D LUT.
     */
    fun uploadDcpHueSatMap(dims: IntArray, data: FloatArray, encoding: Int): Boolean {
        // HueSatMap and LookTable uploads share this shape: table dimensions in dims, flat values
        // in data, and an encoding selector forwarded unchanged.
        return if (isInitialized) nativeEditorUploadDcpHueSatMap(dims, data, encoding) else false
    }

    /**
     * Upload DCP LookTable 3D LUT.
     */
    fun uploadDcpLookTable(dims: IntArray, data: FloatArray, encoding: Int): Boolean {
        return if (isInitialized) nativeEditorUploadDcpLookTable(dims, data, encoding) else false
    }

    /**
     * Upload DCP ProfileToneCurve LUT.
     */
    fun uploadDcpToneCurve(curveData: FloatArray): Boolean {
        return if (isInitialized) nativeEditorUploadDcpToneCurve(curveData) else false
    }

    /** Clear all DCP GPU resources. */
    fun clearDcp() {
        if (isInitialized) nativeEditorClearDcp()
    }

    private external fun nativeEditorInit(surface: Surface, cachePath: String?): Boolean
    private external fun nativeEditorRelease()
    private external fun nativeEditorSetFrameParams(
        width: Int, height: Int, bayerPattern: Int,
        blackLevel: Int, whiteLevel: Int,
        wbR: Float, wbG: Float, wbB: Float
    )
    private external fun nativeEditorSetOutputResolution(width: Int, height: Int)
    private external fun nativeEditorRenderFrame(frameIndex: Int): Boolean
    private external fun nativeEditorRenderFromCache(frameIndex: Int, rawData: ByteArray, width: Int, height: Int): Boolean
    private external fun nativeEditorSurfaceChanged(width: Int, height: Int)
    private external fun nativeEditorClearCache()
    private external fun nativeEditorGetDemosaicAlgorithm(): Int
    private external fun nativeEditorSetDemosaicAlgorithm(algorithm: Int)
    private external fun nativeEditorSetColorGrading(
        brightness: Float, contrast: Float, saturation: Float, vibrance: Float,
        temperature: Float, tint: Float,
        highlights: Float, midtones: Float, shadows: Float, whites: Float, blacks: Float, highlightRecovery: Float,
        vignetteAmount: Float, vignetteRadius: Float, vignetteSoftness: Float,
        gamma: Float,
        shadowsR: Float, shadowsG: Float, shadowsB: Float, shadowsI: Float,
        midtonesR: Float, midtonesG: Float, midtonesB: Float, midtonesI: Float,
        highlightsR: Float, highlightsG: Float, highlightsB: Float, highlightsI: Float,
        sharpenAmount: Float, sharpenRadius: Float, sharpenThreshold: Float,
        nlmDenoise: Float, chromaDenoise: Float,
        grainAmount: Float, grainSize: Float,
        caCorrection: Float,
        dehazeStrength: Float,
        localContrast: Float,
        hotPixelFilter: Float,
        toneMapStrength: Float
    )
    private external fun nativeEditorSetColorMatrix(colorMatrix: FloatArray?)
    private external fun nativeEditorUploadLut(lutData: FloatArray, lutSize: Int): Boolean
    private external fun nativeEditorClearLut()
    private external fun nativeEditorSetLutStrength(strength: Float)
    private external fun nativeEditorUploadCurves(curveData: FloatArray): Boolean
    private external fun nativeEditorClearCurves()
    private external fun nativeEditorSetCurveMode(mode: Int)
    private external fun nativeEditorSetTonemapMode(mode: Int)
    private external fun nativeEditorSetOutputColorSpace(colorSpace: Int)
    private external fun nativeEditorSetHdrMode(hdrMode: Int)
    private external fun nativeEditorSetTransferFunction(transferFunction: Int)
    private external fun nativeEditorSetShowClipping(show: Int)
    private external fun nativeEditorSetCropTransform(cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float, rotation90: Int, rotationFine: Float, flipHorizontal: Boolean, flipVertical: Boolean)
    private external fun nativeEditorSetHighlightRecoveryEnabled(enabled: Boolean)

    // DCP native methods
    private external fun nativeEditorSetDcpEnabled(enabled: Boolean)
    private external fun nativeEditorSetDcpMatrix(matrix: FloatArray?): Boolean
    private external fun nativeEditorUploadDcpHueSatMap(dims: IntArray, data: FloatArray, encoding: Int): Boolean
    private external fun nativeEditorUploadDcpLookTable(dims: IntArray, data: FloatArray, encoding: Int): Boolean
    private external fun nativeEditorUploadDcpToneCurve(curveData: FloatArray): Boolean
    private external fun nativeEditorClearDcp()

    // File source mode
    private external fun nativeEditorReinitFile(fd: Int, bayerPattern: Int, blackLevel: Int, whiteLevel: Int,
                                                 wbR: Float, wbG: Float, wbB: Float): Boolean

    // Crossfade / FBO blending
    private external fun nativeEditorInitCrossfadeFbos(width: Int, height: Int): Boolean
    /**
     * fboIndex selects one of the buffers allocated by nativeEditorInitCrossfadeFbos, and the
     * indices passed to nativeEditorBlendFbos refer to the same buffers.
     */
    private external fun nativeEditorRenderFrameToFbo(frameIndex: Int, fboIndex: Int): Boolean
    private external fun nativeEditorBlendFbos(fboA: Int, fboB: Int, alpha: Float): Boolean

    // External RAW data rendering
    private external fun nativeEditorSetExternalRawData(rawData: ByteArray, width: Int, height: Int): Boolean

    /**
     * Reinitialize the GPU editor for file-based decoding from the given file descriptor.
     */
    fun reinitFile(
        fd: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float = 1.0f,
        wbG: Float = 1.0f,
        wbB: Float = 1.0f
    ): Boolean {
        // This needs an already initialized renderer and never changes isInitialized, so a failed
        // reinit returns false while the wrapper still reports ready.
        if (!isInitialized) return false
        return nativeEditorReinitFile(fd, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
    }

    /**
     * Initialize FBO A and B for crossfade blending.
     */
    fun initCrossfadeFbos(width: Int, height: Int): Boolean {
        // Call order for a crossfade: allocate both buffers at the target size here, fill each
        // with renderFrameToFbo, then combine them with blendFbos.
        if (!isInitialized) return false
        return nativeEditorInitCrossfadeFbos(width, height)
    }

    /**
     * Render a frame to the FBO with the given index.
     */
    fun renderFrameToFbo(frameIndex: Int, fboIndex: Int): Boolean {
        if (!isInitialized) return false
        return nativeEditorRenderFrameToFbo(frameIndex, fboIndex)
    }

    /**
     * Blend FBO A and B with the given alpha.
     */
    fun blendFbos(fboA: Int, fboB: Int, alpha: Float): Boolean {
        // alpha is forwarded without clamping; any range handling happens natively.
        if (!isInitialized) return false
        return nativeEditorBlendFbos(fboA, fboB, alpha)
    }

    // Analysis methods
    private external fun nativeEditorComputeHistogram(): FloatArray?
    private external fun nativeEditorComputeWaveform(): IntArray?
    private external fun nativeEditorReadWaveformPixels(): ByteArray?
    private external fun nativeEditorSetShowWaveform(show: Boolean)

    // Temporal denoise methods
    private external fun nativeEditorUpdateHdCache()
    /**
     * Strength and frameCount are forwarded unchanged. This only sets parameters;
     * enableTemporalDenoise switches the effect on or off separately.
     */
    private external fun nativeEditorSetTemporalDenoise(strength: Float, frameCount: Int)
    private external fun nativeEditorSetTemporalMotionSensitivity(sensitivity: Float)
    private external fun nativeEditorEnableTemporalDenoise(enable: Boolean)

    // Surface lifecycle methods
    private external fun nativeEditorReleaseSurface()
    private external fun nativeEditorRecreateSurface(surface: Surface): Boolean
    /**
     * This is the only native function reached through a public method (hasContext) without the
     * isInitialized guard, so it can run before initialize or after release.
     */
    private external fun nativeEditorHasContext(): Boolean

    /**
     * Update HD resized cache.
     */
    fun updateHdCache() {
        // This is a no-op when uninitialized, like the other setters; it takes no arguments and
        // returns nothing.
        if (isInitialized) nativeEditorUpdateHdCache()
    }

    /**
     * Set temporal denoise parameters.
     */
    fun setTemporalDenoise(strength: Float, frameCount: Int) {
        if (isInitialized) nativeEditorSetTemporalDenoise(strength, frameCount)
    }

    /**
     * Set motion sensitivity for temporal denoise.
     */
    fun setTemporalMotionSensitivity(sensitivity: Float) {
        if (isInitialized) nativeEditorSetTemporalMotionSensitivity(sensitivity)
    }

    /**
     * Enable or disable temporal denoise.
     */
    fun enableTemporalDenoise(enable: Boolean) {
        if (isInitialized) nativeEditorEnableTemporalDenoise(enable)
    }

    /**
     * Release the current EGL window surface.
     */
    fun releaseSurface() {
        // Unlike release, this keeps isInitialized true, so the session survives and
        // recreateSurface can later attach a new Surface.
        if (isInitialized) nativeEditorReleaseSurface()
    }

    /**
     * Recreate the EGL surface on a new window surface.
     * Returns true on success.
     */
    fun recreateSurface(surface: Surface): Boolean {
        // This works only while initialized; after release a new session must be created through
        // initialize instead.
        if (!isInitialized) return false
        return nativeEditorRecreateSurface(surface)
    }

    /**
     * Check if the renderer has a valid EGL context.
     */
    fun hasContext(): Boolean = nativeEditorHasContext()

    /**
     * Compute RGB+luma histogram from the current rendered frame.
     * Returns null if computation fails.
     */
    fun computeHistogram(): HistogramData? {
        if (!isInitialized) return null
        val raw = nativeEditorComputeHistogram() ?: return null
        // The native side packs the histogram as 1032 floats: four 256-bin channels (red 0..255,
        // green 256..511, blue 512..767, luma 768..1023), then the low/high clip pairs at
        // 1024..1031 in the same channel order. Any other size yields null rather than a partial
        // result.
        if (raw.size != 1032) return null
        // sliceArray copies each 256-bin range into a new array, so the four channel arrays in
        // HistogramData do not share storage with raw.
        return HistogramData(
            red = raw.sliceArray(0 until 256),
            green = raw.sliceArray(256 until 512),
            blue = raw.sliceArray(512 until 768),
            luma = raw.sliceArray(768 until 1024),
            clipLowR = raw[1024],
            clipHighR = raw[1025],
            clipLowG = raw[1026],
            clipHighG = raw[1027],
            clipLowB = raw[1028],
            clipHighB = raw[1029],
            clipLowL = raw[1030],
            clipHighL = raw[1031]
        )
    }

    /**
     * Compute waveform data from the current rendered frame.
     * Returns null if computation fails.
     */
    fun computeWaveform(): WaveformData? {
        if (!isInitialized) return null
        val raw = nativeEditorComputeWaveform() ?: return null
        // The native result must be exactly three ints, read as width, height and stride; any
        // other length gives null.
        if (raw.size != 3) return null
        return WaveformData(width = raw[0], height = raw[1], stride = raw[2])
    }

    /**
     * Read waveform pixels as RGBA byte array for visualization.
     * Returns null if computation fails.
     */
    fun readWaveformPixels(): WaveformBitmap? {
        if (!isInitialized) return null
        // Dimensions come from a fresh computeWaveform call, so each pixel read also runs a native
        // waveform computation first.
        val info = computeWaveform() ?: return null
        val pixels = nativeEditorReadWaveformPixels() ?: return null
        val expectedSize = info.width * info.height * 4
        // The buffer must hold exactly four bytes per pixel; for example a 256x128 waveform needs
        // 256 * 128 * 4 = 131072 bytes, and any other size gives null.
        if (pixels.size != expectedSize) return null
        return WaveformBitmap(pixels, info.width, info.height)
    }

    /**
     * Show or hide the waveform overlay.
     */
    fun setShowWaveform(show: Boolean) {
        if (isInitialized) nativeEditorSetShowWaveform(show)
    }

    /**
     * Set RAW data directly for rendering.
     *
     * @param rawData Raw Bayer data
     * @param width Data width in pixels
     * @param height Data height in pixels
     * @return true if successful
     */
    fun setExternalRawData(rawData: ByteArray, width: Int, height: Int): Boolean {
        // This has the same guard as renderFromCache: false means either uninitialized or a native
        // failure.
        if (!isInitialized) return false
        return nativeEditorSetExternalRawData(rawData, width, height)
    }
}
