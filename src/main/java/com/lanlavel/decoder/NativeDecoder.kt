package com.lanlavel.decoder

import android.graphics.Bitmap

/**
 * Wrapper over native decoder state. Every getter and call goes through JNI, and no value is
 * cached on the Kotlin side.
 */
class NativeDecoder {

    companion object {
        init {
            // Load native dependency libraries first; failures are ignored
            try {
                // These load before mcrawdecoder so its dependencies are already present. All six
                // share one try, so the first failure silently skips the rest.
                System.loadLibrary("avutil")
                System.loadLibrary("swresample")
                System.loadLibrary("oapv")
                System.loadLibrary("avcodec")
                System.loadLibrary("swscale")
                System.loadLibrary("avformat")
            } catch (_: UnsatisfiedLinkError) {
            }
            // This call is outside the try, so a failure here propagates and the class cannot be
            // initialized.
            System.loadLibrary("mcrawdecoder")
        }
    }

    private external fun nativeOpen(filePath: String): Boolean
    private external fun nativeOpenFd(fd: Int): Boolean
    private external fun nativeClose()
    private external fun nativeIsOpen(): Boolean
    private external fun nativeIsFileAccessible(): Boolean
    private external fun nativeIsBurstFile(): Boolean
    private external fun nativeIsTimelapse(): Boolean
    private external fun nativeGetWidth(): Int
    private external fun nativeGetHeight(): Int
    private external fun nativeGetFrameCount(): Int
    private external fun nativeGetFps(): Double
    private external fun nativeGetDurationUs(): Long
    private external fun nativeGetCameraModel(): String?
    private external fun nativeGetIso(): Int
    private external fun nativeGetExposureTime(): Double
    private external fun nativeGetSensorArrangement(): String?
    private external fun nativeGetBlackLevel(): Int
    private external fun nativeGetWhiteLevel(): Int
    private external fun nativeGetAsShotNeutral(): FloatArray?
    private external fun nativeHasAudio(): Boolean
    private external fun nativeGetAudioSampleRate(): Int
    private external fun nativeGetAudioChannels(): Int
    private external fun nativeGetColorMatrix(colorSpace: Int): FloatArray?
    private external fun nativeLoadAudio(): AudioData?
    private external fun nativeDecodeFrameToBitmap(index: Int, bitmap: Bitmap): Boolean
    private external fun nativeDecodeFrameRaw(index: Int): ByteArray?
    private external fun nativeDecodeFrameDownsampled(index: Int, targetWidth: Int, targetHeight: Int): ByteArray?
    private external fun nativeDecodeFrameDownsampledWithDims(index: Int, targetWidth: Int, targetHeight: Int, outDims: IntArray): ByteArray?
    private external fun nativeDecodeFramePreview(index: Int, subsampleFactor: Int, outDims: IntArray): ByteArray?

    // Separate cache decoder methods
    private external fun nativeCacheOpenFd(fd: Int): Boolean
    private external fun nativeCacheClose()
    private external fun nativeCacheDecodeFrameDownsampledWithDims(index: Int, targetWidth: Int, targetHeight: Int, outDims: IntArray): ByteArray?

    private external fun nativeSeekToFrame(index: Int): Boolean

    // Frame extraction
    private external fun nativeExtractFrameToDng(index: Int, outputFd: Int): Boolean

    fun open(filePath: String): Boolean {
        return nativeOpen(filePath)
    }

    fun openFd(fd: Int): Boolean {
        return nativeOpenFd(fd)
    }

    fun close() {
        nativeClose()
    }

    /**
     * Check if decoder is open
     */
    fun isOpen(): Boolean {
        return nativeIsOpen()
    }

    /**
     * Check if file is accessible
     */
    fun isFileAccessible(): Boolean {
        return nativeIsFileAccessible()
    }

    /**
     * Check if this is a burst mode video
     */
    fun isBurstFile(): Boolean {
        return nativeIsBurstFile()
    }

    val isTimelapse: Boolean
        get() = nativeIsTimelapse()

    val width: Int
        get() = nativeGetWidth()

    val height: Int
        get() = nativeGetHeight()

    val frameCount: Int
        get() = nativeGetFrameCount()

    val fps: Double
        get() = nativeGetFps()

    val durationUs: Long
        get() = nativeGetDurationUs()

    /**
     * Truncates: 2_500_999 µs gives 2500 ms.
     */
    val durationMs: Long
        get() = durationUs / 1000

    /**
     * 2_500_000 µs gives 2.5.
     */
    val durationSeconds: Double
        get() = durationUs / 1_000_000.0

    val cameraModel: String?
        get() = nativeGetCameraModel()

    val iso: Int
        get() = nativeGetIso()

    val exposureTime: Double
        get() = nativeGetExposureTime()

    val sensorArrangement: String?
        get() = nativeGetSensorArrangement()

    val blackLevel: Int
        get() = nativeGetBlackLevel()

    val whiteLevel: Int
        get() = nativeGetWhiteLevel()

    val asShotNeutral: FloatArray?
        get() = nativeGetAsShotNeutral()

    val hasAudio: Boolean
        get() = nativeHasAudio()

    val audioSampleRate: Int
        get() = nativeGetAudioSampleRate()

    val audioChannels: Int
        get() = nativeGetAudioChannels()

    /**
     * Get color matrix for the given color space
     * @param colorSpace Color space selector, 0 by default
     */
    @JvmOverloads
    fun getColorMatrix(colorSpace: Int = 0): FloatArray? {
        // colorSpace is passed through unchecked. @JvmOverloads gives Java callers a no-argument
        // overload that uses 0.
        return nativeGetColorMatrix(colorSpace)
    }


    /**
     * Load and decode audio track from MCRAW file (synchronous)
     * @return AudioData with decoded PCM samples, or null if no audio or error
     */
    fun loadAudio(): AudioData? {
        // A result with valid false is dropped, so callers get null both for no audio and for a
        // failed decode.
        val result = nativeLoadAudio()
        return if (result != null && result.valid) result else null
    }

    /**
     * createFrameBitmap produces an ARGB_8888 bitmap sized width × height for this call.
     */
    fun decodeFrame(frameIndex: Int, bitmap: Bitmap): Boolean {
        return nativeDecodeFrameToBitmap(frameIndex, bitmap)
    }

    /**
     * Decode a frame to raw Bayer data
     */
    fun decodeFrameRaw(frameIndex: Int): ByteArray? {
        return nativeDecodeFrameRaw(frameIndex)
    }

    /**
     * Decode a frame downsampled to target dimensions.
     *
     * @param frameIndex Frame number to decode
     * @param targetWidth Desired output width
     * @param targetHeight Desired output height
     * @return Downsampled frame data, or null on error
     */
    fun decodeFrameDownsampled(frameIndex: Int, targetWidth: Int, targetHeight: Int): ByteArray? {
        return nativeDecodeFrameDownsampled(frameIndex, targetWidth, targetHeight)
    }

    /**
     * Decode a frame with downsampling and get actual output dimensions.
     *
     * @param frameIndex Frame number to decode
     * @param targetWidth Desired output width
     * @param targetHeight Desired output height
     * @return DownsampledFrameData containing byte array and actual dimensions, or null on error
     */
    fun decodeFrameDownsampledWithDims(frameIndex: Int, targetWidth: Int, targetHeight: Int): DownsampledFrameData? {
        // Native code writes the output width into outDims[0] and the height into outDims[1]. The
        // returned dimensions come from there, not from the targets.
        val outDims = IntArray(2)
        val rawData = nativeDecodeFrameDownsampledWithDims(frameIndex, targetWidth, targetHeight, outDims)
        return if (rawData != null) {
            DownsampledFrameData(rawData, outDims[0], outDims[1])
        } else null
    }

    /**
     * Preview decode with subsampling.
     *
     * The returned data is subsampled and does not keep the original Bayer pattern.
     * For actual image processing, use decodeFrameRaw().
     *
     * @param frameIndex Frame number to decode
     * @param subsampleFactor Subsampling factor, 8 by default
     * @return PreviewFrameData with byte array and actual dimensions, or null on error
     */
    @Deprecated(
        message = "Subsampling corrupts Bayer pattern. Use decodeFrameRaw() instead.",
        replaceWith = ReplaceWith("decodeFrameRaw(frameIndex)")
    )
    /**
     * The default subsampleFactor of 8 is passed straight to native code. The dimensions again
     * come back through outDims.
     */
    fun decodeFramePreview(frameIndex: Int, subsampleFactor: Int = 8): PreviewFrameData? {
        val outDims = IntArray(2)
        val rawData = nativeDecodeFramePreview(frameIndex, subsampleFactor, outDims)
        return if (rawData != null) {
            PreviewFrameData(rawData, outDims[0], outDims[1])
        } else null
    }

    /**
     * Get raw frame data with metadata for DNG export
     * Returns null if decoding fails
     */
    fun getRawFrameData(frameIndex: Int): RawFrameData? {
        // Checks that a file is open before decoding. Metadata is read only after a successful
        // decode, each value through its own native call.
        if (!isOpen()) return null

        val rawData = decodeFrameRaw(frameIndex) ?: return null

        return RawFrameData(
            rawData = rawData,
            width = width,
            height = height,
            iso = iso,
            exposureTime = exposureTime,
            asShotNeutral = asShotNeutral,
            sensorArrangement = sensorArrangement,
            blackLevel = blackLevel,
            whiteLevel = whiteLevel,
            frameIndex = frameIndex
        )
    }

    /**
     * Create a Bitmap suitable for frame decoding
     */
    fun createFrameBitmap(): Bitmap? {
        if (!isOpen()) return null

        // Width and height are read once into locals, so the check and createBitmap use the same
        // values.
        val w = width
        val h = height

        if (w <= 0 || h <= 0) return null

        // ARGB_8888 takes 4 bytes per pixel, so 4000 × 3000 needs 48,000,000 bytes.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    // =========================================================================
    // Separate cache decoder
    // =========================================================================

    /**
     * Open MCRAW file for cache decoding
     */
    fun cacheOpenFd(fd: Int): Boolean {
        // The cache decoder is opened and closed through its own native functions, apart from
        // open/openFd/close.
        return nativeCacheOpenFd(fd)
    }

    /**
     * Close cache decoder
     */
    fun cacheClose() {
        nativeCacheClose()
    }

    /**
     * Decode a downsampled frame with the cache decoder
     */
    fun decodeFrameDownsampledWithDimsForCache(frameIndex: Int, targetWidth: Int, targetHeight: Int): DownsampledFrameData? {
        // Same outDims contract as decodeFrameDownsampledWithDims, but decoded through the cache
        // decoder.
        val outDims = IntArray(2)
        val rawData = nativeCacheDecodeFrameDownsampledWithDims(frameIndex, targetWidth, targetHeight, outDims)
        return if (rawData != null) {
            DownsampledFrameData(rawData, outDims[0], outDims[1])
        } else null
    }

    /**
     * Seek to the given frame.
     * @param frameIndex Target frame
     * @return true if seek successful
     */
    fun seekToFrame(frameIndex: Int): Boolean {
        return nativeSeekToFrame(frameIndex)
    }

    /**
     * Extract a frame to DNG format.
     *
     * @param frameIndex Frame number to extract
     * @param outputFd File descriptor to write DNG data to
     * @return true if successful
     */
    fun extractFrameToDng(frameIndex: Int, outputFd: Int): Boolean {
        // Returns false without passing outputFd to native code when no file is open.
        if (!isOpen()) return false
        return nativeExtractFrameToDng(frameIndex, outputFd)
    }
}
