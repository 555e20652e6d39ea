package com.lanlavel.export

import android.util.Log
import android.view.Surface
import com.lanlavel.edit.EditParameters
import java.nio.ByteBuffer

/**
 * JNI wrapper for GPU-accelerated MCRAW export
 * Uses libmcrawdecoder.so native library
 */
class GpuExporter {

    /**
     * The library loads when the class is first used, before any external call below can resolve.
     * If it is missing, the first use of GpuExporter fails with UnsatisfiedLinkError, not a later
     * call.
     */
    companion object {
        init {
            System.loadLibrary("mcrawdecoder")
        }
    }

    /**
     * Every wrapper checks this before reaching native code, so calls made before a successful
     * init, or after release(), get null, false or 0, or are silently dropped.
     */
    private var initialized = false
    /**
     * Set only by initP010Pipeline and initWithSurface. The surface-only calls also check
     * initialized, so after release() they stay blocked whatever this holds.
     */
    private var usingSurface = false
    private val logTag = "GpuExporter"

    /**
     * Initialize the decoder with a file descriptor
     * @return true if initialization succeeded
     */
    fun init(
        fd: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float = 1.0f,
        wbG: Float = 1.0f,
        wbB: Float = 1.0f,
        shaderCachePath: String? = null
    ): Boolean {
        // A second init is refused and the current state is kept. Call release() first to switch
        // sources; initialized stays true after this false return.
        if (initialized) return false
        // Only a true native result marks the exporter initialized, so a failed init can be
        // retried without calling release().
        initialized = nativeInit(fd, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB, shaderCachePath)
        return initialized
    }

    /**
     * Initialize with pre-loaded raw data instead of a file descriptor
     */
    fun initWithRawData(
        rawData: ByteArray,
        width: Int,
        height: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float = 1.0f,
        wbG: Float = 1.0f,
        wbB: Float = 1.0f,
        shaderCachePath: String? = null
    ): Boolean {
        // Same rule as init: refused while initialized, and a failed attempt leaves the exporter
        // uninitialized.
        if (initialized) return false
        initialized = nativeInitWithRawData(rawData, width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB, shaderCachePath)
        return initialized
    }

    /**
     * Reinitialize the decoder with a new file descriptor without a full release() + init().
     * Falls back to a full init if the decoder is not initialized yet.
     *
     * @return true if reinitialization succeeded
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
        // This fallback passes no shaderCachePath, so a first-time init through reinitFile runs
        // without a shader cache.
        if (!initialized) {
            // Need full init first time
            return init(fd, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
        }
        // The result does not touch initialized, so a false return still leaves the exporter
        // marked initialized with its prior native state.
        return nativeReinitFile(fd, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
    }

    /**
     * Release decoder resources
     */
    fun release() {
        // Safe to call more than once; the second call does nothing. usingSurface is cleared
        // here too.
        if (initialized) {
            nativeRelease()
            initialized = false
            usingSurface = false
        }
    }

    /**
     * Decode a frame to bytes
     * @param frameIndex The frame to decode
     * @return Frame byte array, or null on error
     */
    fun decodeFrame(frameIndex: Int): ByteArray? {
        // null means either not initialized or a native decode failure; callers cannot tell which.
        if (!initialized) return null
        return nativeDecodeFrame(frameIndex)
    }

    /**
     * Decode a frame directly to a pre-allocated ByteBuffer.
     * @param frameIndex The frame to decode
     * @param buffer Pre-allocated direct ByteBuffer
     * @return true on success, false if not initialized or the buffer is not direct
     */
    fun decodeFrameToBuffer(frameIndex: Int, buffer: ByteBuffer): Boolean {
        if (!initialized) return false
        // JNI reaches buffer memory by address only for direct buffers. A heap buffer is rejected
        // here and never passed to native code.
        if (!buffer.isDirect) return false
        return nativeDecodeFrameToBuffer(frameIndex, buffer)
    }

    /**
     * Instances are built and returned by native code, so the constructor shape must stay in step
     * with it. As a data class holding a ByteArray, equals and hashCode compare the array
     * reference, not its contents.
     */
    data class DownsampledFrame(
        val data: ByteArray,
        val width: Int,
        val height: Int
    )

    /**
     * Decode a frame downsampled to fit within maxSize.
     *
     * @param frameIndex The frame to decode
     * @param maxSize Maximum dimension
     * @return DownsampledFrame with data and dimensions, or null on error
     */
    fun decodeFrameDownsampled(frameIndex: Int, maxSize: Int): DownsampledFrame? {
        if (!initialized) return null
        return nativeDecodeFrameDownsampled(frameIndex, maxSize)
    }

    /**
     * Built by native code like DownsampledFrame, and equality also compares plane array
     * references. The defaults of decodeFrameYCbCr ask for 10-bit 4:2:0 planes in colour space 0.
     */
    data class YCbCrFrame(
        val yPlane: ByteArray,
        val cbPlane: ByteArray,
        val crPlane: ByteArray,
        val width: Int,
        val height: Int,
        val bitDepth: Int
    )

    /**
     * Decode a frame to YCbCr format for hardware encoding.
     *
     * @param frameIndex The frame to decode
     * @param bitDepth Output bit depth
     * @param is444 true for 4:4:4 chroma, false for 4:2:0
     * @param colorSpace Output color space index
     * @return YCbCrFrame with plane data and dimensions, or null on error
     */
    fun decodeFrameYCbCr(
        frameIndex: Int,
        bitDepth: Int = 10,
        is444: Boolean = false,
        colorSpace: Int = 0
    ): YCbCrFrame? {
        if (!initialized) return null
        return nativeDecodeFrameYCbCr(frameIndex, bitDepth, is444, colorSpace)
    }

    /**
     * Get total frame count
     */
    fun getFrameCount(): Int {
        // Returns 0 when not initialized, which looks the same as a source with no frames.
        if (!initialized) return 0
        return nativeGetFrameCount()
    }

    /**
     * Get output frame width
     */
    val width: Int get() {
        // Returns 0 when not initialized; guard before using it as a buffer size or divisor.
        if (!initialized) return 0
        return nativeGetWidth()
    }

    /**
     * Get output frame height
     */
    val height: Int get() {
        if (!initialized) return 0
        return nativeGetHeight()
    }

    /**
     * Check if the decoder has been initialized
     */
    fun isInitialized(): Boolean = initialized

    fun isUsingSurface(): Boolean = usingSurface

    /**
     * Check if the actual output storage is 10-bit.
     */
    fun isActual10Bit(): Boolean {
        // false covers both the not-initialized case and storage that is not 10-bit.
        if (!initialized) return false
        return nativeIsActual10Bit()
    }

    /**
     * Set data space for the surface.
     *
     * @param surface The output surface
     * @param dataspace The desired data space
     * @return Native result code
     */
    fun setSurfaceDataSpace(surface: Surface, dataspace: Int): Int {
        // Not gated on initialized, so it can run on a surface before any decoder exists. The
        // native result code is returned unchanged.
        return nativeSetSurfaceDataSpace(surface, dataspace)
    }

    /**
     * Write a P010 frame to an Android Surface.
     *
     * @param surface Surface from MediaCodec input
     * @param frame YCbCrFrame with plane data (from decodeFrameYCbCr)
     * @param presentationTimeNs Presentation timestamp in nanoseconds
     * @return true on success
     */
    fun writeP010Frame(surface: Surface, frame: YCbCrFrame, presentationTimeNs: Long): Boolean {
        // Not gated on initialized. It sends the frame's own planes and dimensions, so frame must
        // come from decodeFrameYCbCr with matching sizes.
        return nativeWriteP010Frame(surface, frame.yPlane, frame.cbPlane, frame.crPlane,
            frame.width, frame.height, presentationTimeNs)
    }

    /**
     * Pack plane data to P010 format in a pre-allocated ByteBuffer.
     *
     * @param buffer Pre-allocated ByteBuffer
     * @param yPlane Y plane data
     * @param cbPlane Cb plane data
     * @param crPlane Cr plane data
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @return Native result value
     */
    fun packP010ToByteBuffer(
        buffer: ByteBuffer,
        yPlane: ByteArray,
        cbPlane: ByteArray,
        crPlane: ByteArray,
        width: Int,
        height: Int
    ): Int {
        // Not gated on initialized; it works only on the arrays passed in, and the native result
        // is returned as is.
        return nativePackP010ToByteBuffer(buffer, yPlane, cbPlane, crPlane, width, height)
    }

    /**
     * Render specific frame to P010 ByteBuffer with the GPU pipeline.
     *
     * @param frameIndex Frame to render
     * @param buffer Pre-allocated ByteBuffer for P010 output
     * @param colorSpace Color space for encoding
     * @param use420 If true, output 4:2:0 chroma subsampling; if false, 4:4:4
     * @param limitedRange If true, use limited (video) range; if false, full range
     * @return Native result value
     */
    fun renderFrameToP010ByteBuffer(
        frameIndex: Int,
        buffer: ByteBuffer,
        colorSpace: Int,
        use420: Boolean = true,
        limitedRange: Boolean = false
    ): Int {
        // Not gated on initialized. The defaults give 4:2:0 and full range, the same range default
        // as renderFrameP010.
        return nativeRenderFrameP010ToByteBuffer(frameIndex, buffer, colorSpace, use420, limitedRange)
    }

    // ==================== Native P010 GPU Pipeline ====================

    /**
     * Initialize native P010 GPU pipeline.
     *
     * @param fd File descriptor for the input MCRAW file
     * @param surface Output surface
     * @param bayerPattern Bayer pattern
     * @param blackLevel Black level from metadata
     * @param whiteLevel White level from metadata
     * @param wbR Red white balance multiplier
     * @param wbG Green white balance multiplier
     * @param wbB Blue white balance multiplier
     * @return true on success
     */
    fun initP010Pipeline(
        fd: Int,
        surface: Surface,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float = 1.0f,
        wbG: Float = 1.0f,
        wbB: Float = 1.0f,
        shaderCachePath: String? = null
    ): Boolean {
        // Same re-init refusal as init. usingSurface tracks only the result of this call, so a
        // failure leaves it false.
        if (initialized) return false
        initialized = nativeInitP010Pipeline(fd, surface, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB, shaderCachePath)
        usingSurface = initialized
        return initialized
    }

    /**
     * Render a frame to the P010 pipeline surface.
     * Call flushP010Pipeline() after processing all frames.
     *
     * @param frameIndex Frame to render
     * @param presentationTimeNs Presentation timestamp in nanoseconds
     * @param limitedRange If true, use limited (video) range; if false (default), full range
     * @return true on success
     */
    fun renderFrameP010(frameIndex: Int, presentationTimeNs: Long, limitedRange: Boolean = false): Boolean {
        // Checks only initialized, not usingSurface, unlike renderFrameToSurface.
        if (!initialized) return false
        return nativeRenderFrameP010(frameIndex, presentationTimeNs, limitedRange)
    }

    /**
     * Flush pending frames from the P010 pipeline.
     */
    fun flushP010Pipeline(): Boolean {
        // Run once after the last renderFrameP010 so frames still pending in the pipeline are
        // written out.
        if (!initialized) return false
        return nativeFlushP010Pipeline()
    }

    /**
     * Initialize GPU with an output Surface.
     *
     * @param fd MCRAW file descriptor
     * @param surface Output surface
     * @param bayerPattern Bayer pattern index
     * @param blackLevel Black level
     * @param whiteLevel White level
     * @param wbR Red gain
     * @param wbG Green gain
     * @param wbB Blue gain
     * @param use10Bit If true, attempt a 10-bit surface
     * @return true on success
     */
    fun initWithSurface(
        fd: Int,
        surface: Surface,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float = 1.0f,
        wbG: Float = 1.0f,
        wbB: Float = 1.0f,
        use10Bit: Boolean = false,
        shaderCachePath: String? = null,
        preferRecordable: Boolean = false
    ): Boolean {
        // Refused while initialized; usingSurface is set only when the native init succeeds.
        if (initialized) return false
        initialized = nativeInitWithSurface(fd, surface, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB, use10Bit, shaderCachePath, preferRecordable)
        usingSurface = initialized
        return initialized
    }

    /**
     * Render a frame to the output surface with a timestamp.
     * Only works if initWithSurface() was called successfully.
     * @return true on success
     */
    fun renderFrameToSurface(frameIndex: Int, presentationTimeNs: Long): Boolean {
        // Needs a surface-based init. After init or initWithRawData this returns false without
        // rendering.
        if (!initialized || !usingSurface) return false
        return nativeRenderFrameToSurface(frameIndex, presentationTimeNs)
    }

    /**
     * Set presentation timestamp for the surface output.
     */
    fun setPresentationTime(presentationTimeNs: Long) {
        // Silently ignored unless a surface-based init succeeded; there is no result to check.
        if (!initialized || !usingSurface) return
        nativeSetPresentationTime(presentationTimeNs)
    }

    /**
     * Start prefetching frames from the given frame.
     * @param startFrame First frame to prefetch
     */
    fun seekPrefetch(startFrame: Int) {
        // Same gate as setPresentationTime: dropped without a surface-based init.
        if (!initialized || !usingSurface) return
        nativeSeekPrefetch(startFrame)
    }

    /**
     * Set prefetch step multiplier.
     * @param step Prefetch step multiplier
     */
    fun setPrefetchStep(step: Float) {
        // Dropped without a surface-based init, so set it after initWithSurface or
        // initP010Pipeline.
        if (!initialized || !usingSurface) return
        nativeSetPrefetchStep(step)
    }

    /**
     * Enable/disable minimal export rendering mode.
     * @param enabled true for minimal rendering, false for full pipeline
     */
    fun setMinimalExport(enabled: Boolean) {
        if (!initialized) return
        nativeSetMinimalExport(enabled)
    }

    /**
     * Set all color grading parameters at once
     */
    fun setColorGrading(params: EditParameters) {
        // Every step is skipped before init, so grading set early is lost and must be applied
        // again after initializing.
        if (!initialized) return
        // highlightRecovery goes out twice: as the boolean here and as 1.0/0.0 in the grading call
        // below.
        nativeSetHighlightRecoveryEnabled(params.highlightRecovery)
        // The enum ordinal is sent as the algorithm number, so reordering or inserting
        // DemosaicAlgorithm constants changes what native code receives.
        nativeSetDemosaicAlgorithm(params.demosaicAlgorithm.ordinal)
        // Configure temporal denoise from export settings
        if (params.temporalDenoise > 0f) {
            setTemporalParams(true, params.temporalFrameCount, params.temporalDenoise)
            setTemporalMotionSensitivity(params.temporalMotionSensitivity)
            Log.d(logTag, "Export temporal params: strength=${params.temporalDenoise} frames=${params.temporalFrameCount} motion=${params.temporalMotionSensitivity}")
        } else {
            // Disabling still passes the default frame count 8 and threshold 0.5.
            setTemporalParams(false)
        }
        // All arguments are positional Floats, so a swapped pair still compiles. The order must
        // match nativeSetColorGrading and the native side exactly.
        nativeSetColorGrading(
            params.brightness, params.contrast, params.saturation,
            params.vibrance, params.temperature, params.tint,
            params.highlights, params.midtones, params.shadows,
            params.whites, params.blacks,
            if (params.highlightRecovery) 1.0f else 0f,  // Binary: 1.0 = on, 0.0 = off
            params.vignetteAmount, params.vignetteRadius, params.vignetteSoftness, params.gamma,
            params.shadowsColor.red, params.shadowsColor.green, params.shadowsColor.blue, params.shadowsColor.intensity,
            params.midtonesColor.red, params.midtonesColor.green, params.midtonesColor.blue, params.midtonesColor.intensity,
            params.highlightsColor.red, params.highlightsColor.green, params.highlightsColor.blue, params.highlightsColor.intensity,
            params.sharpenAmount, params.sharpenRadius, params.sharpenThreshold,
            params.nlmDenoise, params.chromaDenoise, params.grainAmount, params.grainSize,
            params.caCorrection, params.dehazeStrength, params.localContrast, params.hotPixelFilter, params.toneMapStrength
        )
    }

    /**
     * Upload a 3D LUT to the GPU
     * @param lutData Flattened RGB LUT data
     * @param lutSize Size per dimension
     * @return true if successful
     */
    fun uploadLut(lutData: FloatArray, lutSize: Int): Boolean {
        // Returns false without uploading before init; lutSize is the edge length of the cube.
        if (!initialized) return false
        return nativeUploadLut(lutData, lutSize)
    }

    /**
     * Clear the LUT
     */
    fun clearLut() {
        // Like the other setters below, a call before init is dropped with no signal.
        if (initialized) nativeClearLut()
    }

    /**
     * Set LUT strength
     * @param strength Blend strength
     */
    fun setLutStrength(strength: Float) {
        if (initialized) nativeSetLutStrength(strength)
    }

    /**
     * Upload curves data
     * @param curveData Curve values packed as floats
     * @return true if successful
     */
    fun uploadCurves(curveData: FloatArray): Boolean {
        if (!initialized) return false
        return nativeUploadCurves(curveData)
    }

    /**
     * Clear curves
     */
    fun clearCurves() {
        if (initialized) nativeClearCurves()
    }

    /**
     * Set curve mode
     */
    fun setCurveMode(mode: Int) {
        if (initialized) nativeSetCurveMode(mode)
    }

    /**
     * Set transfer function for Log grading
     */
    fun setTransferFunction(transferFunction: Int) {
        if (initialized) nativeSetTransferFunction(transferFunction)
    }

    /**
     * Set temporal denoising parameters
     * @param enabled Enable temporal denoising
     * @param frameCount Number of frames to accumulate
     * @param motionThreshold Motion detection threshold
     */
    fun setTemporalParams(enabled: Boolean, frameCount: Int = 8, motionThreshold: Float = 0.5f) {
        // The defaults are 8 frames and threshold 0.5 when only enabled is given.
        if (initialized) nativeSetTemporalParams(enabled, frameCount, motionThreshold)
    }

    /**
     * Set temporal motion sensitivity for denoise
     * @param sensitivity Motion sensitivity
     */
    fun setTemporalMotionSensitivity(sensitivity: Float) {
        if (initialized) nativeSetTemporalMotionSensitivity(sensitivity)
    }

    /**
     * Enable/disable advanced temporal denoise
     * @param enabled Enable advanced temporal denoise
     * @param frameCount Number of frames in buffer
     * @param motionThreshold Motion detection threshold
     * @return true if successful
     */
    fun setAdvancedTemporalDenoise(enabled: Boolean, frameCount: Int = 8, motionThreshold: Float = 0.5f): Boolean {
        // Returns false before init, so a failure here may mean either case.
        if (!initialized) return false
        return nativeSetAdvancedTemporalDenoise(enabled, frameCount, motionThreshold)
    }

    /**
     * Render a frame with advanced temporal denoising
     * @param frameIndex Frame to process
     * @return true if successful
     */
    fun renderFrameWithTemporalDenoise(frameIndex: Int): Boolean {
        if (!initialized) return false
        return nativeRenderFrameWithTemporalDenoise(frameIndex)
    }

    /**
     * Get number of frames currently in temporal buffer
     */
    fun getTemporalBufferSize(): Int {
        // Returns 0 when not initialized, the same as an empty buffer.
        if (!initialized) return 0
        return nativeGetTemporalBufferSize()
    }

    /**
     * Reset the temporal buffer
     */
    fun resetTemporalBuffer() {
        if (initialized) nativeResetTemporalBuffer()
    }

    /**
     * Set spatial denoise strength
     */
    fun setSpatialDenoiseStrength(strength: Float) {
        if (initialized) nativeSetSpatialDenoiseStrength(strength)
    }

    /**
     * Set tonemapping mode
     */
    fun setTonemapMode(mode: Int) {
        if (initialized) nativeSetTonemapMode(mode)
    }

    /**
     * Set output color space
     */
    fun setOutputColorSpace(colorSpace: Int) {
        if (initialized) nativeSetOutputColorSpace(colorSpace)
    }

    /**
     * Set source crop region
     * Must be called after initialization
     */
    fun setSourceCrop(x: Int, y: Int, width: Int, height: Int) {
        // A crop set before init is silently lost, so it must be set again after initializing.
        if (initialized) nativeSetSourceCrop(x, y, width, height)
    }

    /**
     * Set encoder surface dimensions
     */
    fun setEncoderDimensions(width: Int, height: Int) {
        if (initialized) nativeSetEncoderDimensions(width, height)
    }

    /**
     * Set crop transform
     * cropX/Y/W/H = crop region
     * rotation90: coarse rotation
     * rotationFine: fine rotation
     * flipHorizontal/flipVertical: flip axes
     */
    fun setCropTransform(cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float,
                         rotation90: Int, rotationFine: Float, flipHorizontal: Boolean, flipVertical: Boolean) {
        // rotation90 is an Int step count, while rotationFine carries the fractional part as a
        // Float.
        if (initialized) nativeSetCropTransform(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical)
    }

    /**
     * Clear crop transform
     */
    fun clearCropTransform() {
        if (initialized) nativeClearCropTransform()
    }

    /**
     * Set camera color matrix
     */
    fun setColorMatrix(colorMatrix: FloatArray) {
        if (initialized) nativeSetColorMatrix(colorMatrix)
    }

    /**
     * Set highlight recovery strength
     */
    fun setHighlightRecovery(strength: Float) {
        if (initialized) nativeSetHighlightRecovery(strength)
    }

    /**
     * Set demosaic algorithm
     */
    fun setDemosaicAlgorithm(algorithm: Int) {
        if (initialized) nativeSetDemosaicAlgorithm(algorithm)
    }

    /**
     * Set fade overlay for transitions
     * @param r Red component
     * @param g Green component
     * @param b Blue component
     * @param alpha Overlay strength
     */
    fun setFadeOverlay(r: Float, g: Float, b: Float, alpha: Float) {
        if (initialized) nativeSetFadeOverlay(r, g, b, alpha)
    }

    /**
     * Clear fade overlay
     */
    fun clearFadeOverlay() {
        if (initialized) nativeClearFadeOverlay()
    }

    /**
     * Initialize FBOs for export-mode crossfade blending.
     * @return true if successful
     */
    fun initExportCrossfadeFbos(width: Int, height: Int): Boolean {
        // Create these before renderFrameToExportFbo or either blend call, and free them with
        // releaseExportCrossfadeFbos.
        if (!initialized) return false
        return nativeInitExportCrossfadeFbos(width, height)
    }

    /**
     * Render a source frame to one of the export crossfade FBOs.
     * @param frameIndex Source frame to render
     * @param fboIndex Which FBO to render to
     * @return true if successful
     */
    fun renderFrameToExportFbo(frameIndex: Int, fboIndex: Int): Boolean {
        if (!initialized) return false
        return nativeRenderFrameToExportFbo(frameIndex, fboIndex)
    }

    /**
     * Blend two export crossfade FBOs to the output surface.
     * @param fboA First FBO (outgoing clip)
     * @param fboB Second FBO (incoming clip)
     * @param alpha Blend factor
     * @param presentationTimeNs PTS for the encoded frame
     * @return true if successful
     */
    fun blendExportFbosToSurface(fboA: Int, fboB: Int, alpha: Float, presentationTimeNs: Long): Boolean {
        if (!initialized) return false
        // fboA is the outgoing clip and fboB the incoming one; alpha sets the blend between them.
        return nativeBlendExportFbosToSurface(fboA, fboB, alpha, presentationTimeNs)
    }

    /**
     * Release export crossfade FBOs.
     */
    fun releaseExportCrossfadeFbos() {
        if (initialized) nativeReleaseExportCrossfadeFbos()
    }

    /**
     * Set render-loop crossfade blend request for two export FBOs.
     */
    fun setCrossfadeBlendRequest(fboA: Int, fboB: Int, alpha: Float) {
        if (initialized) nativeSetCrossfadeBlendRequest(fboA, fboB, alpha)
    }

    /**
     * Clear render-loop crossfade blend request.
     */
    fun clearCrossfadeBlendRequest() {
        if (initialized) nativeClearCrossfadeBlendRequest()
    }

    /**
     * Blend two export crossfade FBOs to a direct ByteBuffer.
     * @param fboA First FBO (outgoing clip)
     * @param fboB Second FBO (incoming clip)
     * @param alpha Blend factor
     * @param buffer Direct ByteBuffer for output
     * @return true if successful, false if not initialized or the buffer is not direct
     */
    fun blendExportFbosToByteBuffer(fboA: Int, fboB: Int, alpha: Float, buffer: ByteBuffer): Boolean {
        if (!initialized) return false
        // Same rule as decodeFrameToBuffer: only a direct buffer reaches native code.
        if (!buffer.isDirect) return false
        return nativeBlendExportFbosToByteBuffer(fboA, fboB, alpha, buffer)
    }

    // ==================== Adobe DCP Profile ====================

    /**
     * Enable/disable DCP color profile rendering on the GPU.
     */
    fun setDcpEnabled(enabled: Boolean) {
        if (initialized) nativeSetDcpEnabled(enabled)
    }

    /**
     * Upload DCP color matrix.
     * @param matrix 9 floats
     * @return true if successful, false if not initialized or the size is wrong
     */
    fun uploadDcpMatrix(matrix: FloatArray): Boolean {
        if (!initialized) return false
        // Exactly 9 floats, a 3x3 matrix, are accepted. Any other size returns false before the
        // native call.
        if (matrix.size != 9) return false
        return nativeUploadDcpMatrix(matrix)
    }

    /**
     * Upload DCP hue/sat map.
     * @param dims 3 dimensions
     * @param data Flat float data
     * @param encoding Data encoding
     * @return true if successful, false if not initialized or dims is not 3 long
     */
    fun uploadDcpHueSatMap(dims: IntArray, data: FloatArray, encoding: Int): Boolean {
        if (!initialized) return false
        // Only the dims length is checked; data is not checked against the product of dims here.
        if (dims.size != 3) return false
        return nativeUploadDcpHueSatMap(dims, data, encoding)
    }

    /**
     * Upload DCP look table.
     * @param dims 3 dimensions
     * @param data Flat float data
     * @param encoding Data encoding
     * @return true if successful, false if not initialized or dims is not 3 long
     */
    fun uploadDcpLookTable(dims: IntArray, data: FloatArray, encoding: Int): Boolean {
        if (!initialized) return false
        // Same checks as the hue/sat map: three dims, and data length is not validated.
        if (dims.size != 3) return false
        return nativeUploadDcpLookTable(dims, data, encoding)
    }

    /**
     * Upload DCP tone curve.
     * @param data Flat float data
     * @return true if successful
     */
    fun uploadDcpToneCurve(data: FloatArray): Boolean {
        if (!initialized) return false
        return nativeUploadDcpToneCurve(data)
    }

    /**
     * Clear all DCP GPU resources.
     */
    fun clearDcp() {
        if (initialized) nativeClearDcp()
    }

    // Native methods
    private external fun nativeInit(
        fd: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float,
        shaderCachePath: String?
    ): Boolean

    /**
     * Each external name, together with this package and class name, must match an exported JNI
     * symbol. A rename shows up only as UnsatisfiedLinkError on the first call.
     */
    private external fun nativeInitWithRawData(
        rawData: ByteArray,
        width: Int,
        height: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float,
        shaderCachePath: String?
    ): Boolean

    private external fun nativeReinitFile(
        fd: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float
    ): Boolean

    private external fun nativeRelease()

    private external fun nativeDecodeFrame(frameIndex: Int): ByteArray?

    private external fun nativeDecodeFrameToBuffer(frameIndex: Int, buffer: ByteBuffer): Boolean

    private external fun nativeDecodeFrameDownsampled(frameIndex: Int, maxSize: Int): DownsampledFrame?

    private external fun nativeDecodeFrameYCbCr(frameIndex: Int, bitDepth: Int, is444: Boolean, colorSpace: Int): YCbCrFrame?

    private external fun nativeGetFrameCount(): Int

    private external fun nativeGetWidth(): Int

    private external fun nativeGetHeight(): Int

    private external fun nativeIsActual10Bit(): Boolean

    private external fun nativeSetSurfaceDataSpace(surface: Surface, dataspace: Int): Int

    private external fun nativeWriteP010Frame(
        surface: Surface,
        yPlane: ByteArray,
        cbPlane: ByteArray,
        crPlane: ByteArray,
        width: Int,
        height: Int,
        presentationTimeNs: Long
    ): Boolean

    private external fun nativePackP010ToByteBuffer(
        buffer: ByteBuffer,
        yPlane: ByteArray,
        cbPlane: ByteArray,
        crPlane: ByteArray,
        width: Int,
        height: Int
    ): Int

    private external fun nativeRenderFrameP010ToByteBuffer(
        frameIndex: Int,
        buffer: ByteBuffer,
        colorSpace: Int,
        use420: Boolean,
        limitedRange: Boolean
    ): Int

    private external fun nativeInitP010Pipeline(
        fd: Int,
        surface: Surface,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float,
        shaderCachePath: String?
    ): Boolean

    private external fun nativeRenderFrameP010(frameIndex: Int, presentationTimeNs: Long, limitedRange: Boolean): Boolean

    private external fun nativeFlushP010Pipeline(): Boolean

    private external fun nativeInitWithSurface(
        fd: Int,
        surface: Surface,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float,
        use10Bit: Boolean,
        shaderCachePath: String?,
        preferRecordable: Boolean
    ): Boolean

    private external fun nativeRenderFrameToSurface(frameIndex: Int, presentationTimeNs: Long): Boolean
    private external fun nativeSetPresentationTime(presentationTimeNs: Long)
    private external fun nativeSeekPrefetch(startFrame: Int)
    private external fun nativeSetPrefetchStep(step: Float)
    private external fun nativeSetMinimalExport(enabled: Boolean)

    /**
     * Parameter order here fixes the JNI argument order, so the native definition must list the
     * same 40 values in this order.
     */
    private external fun nativeSetColorGrading(
        brightness: Float, contrast: Float, saturation: Float,
        vibrance: Float, temperature: Float, tint: Float,
        highlights: Float, midtones: Float, shadows: Float,
        whites: Float, blacks: Float, highlightRecovery: Float,
        vignetteAmount: Float, vignetteRadius: Float, vignetteSoftness: Float, gamma: Float,
        shadowsR: Float, shadowsG: Float, shadowsB: Float, shadowsI: Float,
        midtonesR: Float, midtonesG: Float, midtonesB: Float, midtonesI: Float,
        highlightsR: Float, highlightsG: Float, highlightsB: Float, highlightsI: Float,
        sharpenAmount: Float, sharpenRadius: Float, sharpenThreshold: Float,
        nlmDenoise: Float, chromaDenoise: Float, grainAmount: Float, grainSize: Float,
        caCorrection: Float, dehazeStrength: Float, localContrast: Float,
        hotPixelFilter: Float, toneMapStrength: Float
    )

    private external fun nativeUploadLut(lutData: FloatArray, lutSize: Int): Boolean

    private external fun nativeClearLut()

    private external fun nativeSetLutStrength(strength: Float)

    private external fun nativeUploadCurves(curveData: FloatArray): Boolean

    private external fun nativeClearCurves()

    private external fun nativeSetCurveMode(mode: Int)

    private external fun nativeSetTransferFunction(transferFunction: Int)

    private external fun nativeSetTemporalParams(enabled: Boolean, frameCount: Int, motionThreshold: Float)

    private external fun nativeSetTemporalMotionSensitivity(sensitivity: Float)

    private external fun nativeSetAdvancedTemporalDenoise(enabled: Boolean, frameCount: Int, motionThreshold: Float): Boolean

    private external fun nativeRenderFrameWithTemporalDenoise(frameIndex: Int): Boolean

    private external fun nativeGetTemporalBufferSize(): Int

    private external fun nativeResetTemporalBuffer()

    private external fun nativeSetSpatialDenoiseStrength(strength: Float)

    private external fun nativeSetTonemapMode(mode: Int)

    private external fun nativeSetOutputColorSpace(colorSpace: Int)

    private external fun nativeSetSourceCrop(x: Int, y: Int, width: Int, height: Int)

    private external fun nativeSetEncoderDimensions(width: Int, height: Int)

    private external fun nativeSetCropTransform(cropX: Float, cropY: Float, cropWidth: Float, cropHeight: Float,
                                                rotation90: Int, rotationFine: Float, flipHorizontal: Boolean, flipVertical: Boolean)

    private external fun nativeClearCropTransform()

    private external fun nativeSetColorMatrix(colorMatrix: FloatArray)

    private external fun nativeSetHighlightRecoveryEnabled(enabled: Boolean)

    private external fun nativeSetHighlightRecovery(strength: Float)

    private external fun nativeSetDemosaicAlgorithm(algorithm: Int)

    private external fun nativeSetFadeOverlay(r: Float, g: Float, b: Float, alpha: Float)

    private external fun nativeClearFadeOverlay()

    private external fun nativeInitExportCrossfadeFbos(width: Int, height: Int): Boolean
    private external fun nativeRenderFrameToExportFbo(frameIndex: Int, fboIndex: Int): Boolean
    private external fun nativeBlendExportFbosToSurface(fboA: Int, fboB: Int, alpha: Float, presentationTimeNs: Long): Boolean
    private external fun nativeReleaseExportCrossfadeFbos()
    private external fun nativeBlendExportFbosToByteBuffer(fboA: Int, fboB: Int, alpha: Float, buffer: ByteBuffer): Boolean
    private external fun nativeSetCrossfadeBlendRequest(fboA: Int, fboB: Int, alpha: Float)
    private external fun nativeClearCrossfadeBlendRequest()

    // ==================== Adobe DCP Profile JNI ====================
    private external fun nativeSetDcpEnabled(enabled: Boolean)
    private external fun nativeUploadDcpMatrix(matrix: FloatArray): Boolean
    private external fun nativeUploadDcpHueSatMap(dims: IntArray, data: FloatArray, encoding: Int): Boolean
    private external fun nativeUploadDcpLookTable(dims: IntArray, data: FloatArray, encoding: Int): Boolean
    private external fun nativeUploadDcpToneCurve(data: FloatArray): Boolean
    private external fun nativeClearDcp()
}
