package com.lanlavel.decoder

import android.util.Log

/**
 * DNG (Digital Negative) file decoder via JNI
 *
 * Provides access to metadata and raw pixel data of a DNG file.
 */
class DngDecoder {

    /**
     * The native library loads when the class is first initialized. A missing library surfaces as
     * UnsatisfiedLinkError at that point, not at a later call.
     */
    companion object {
        private const val TAG = "DngDecoder"

        init {
            System.loadLibrary("mcrawdecoder")
        }
    }

    // JNI native methods
    private external fun nativeOpenFd(fd: Int): Boolean
    private external fun nativeClose()
    private external fun nativeIsOpen(): Boolean
    private external fun nativeGetWidth(): Int
    private external fun nativeGetHeight(): Int
    private external fun nativeGetSensorArrangement(): String
    private external fun nativeGetBlackLevel(): Int
    private external fun nativeGetWhiteLevel(): Int
    private external fun nativeGetAsShotNeutral(): FloatArray?
    private external fun nativeGetColorMatrix(): FloatArray?
    private external fun nativeGetCameraModel(): String?
    private external fun nativeGetIso(): Int
    private external fun nativeGetExposureTime(): Double
    private external fun nativeGetRawData(): ByteArray?

    // Public API
    val width: Int get() = nativeGetWidth()
    /**
     * Each getter calls into native code on every read and nothing is cached here, so values
     * follow the decoder's current state.
     */
    val height: Int get() = nativeGetHeight()
    val sensorArrangement: String get() = nativeGetSensorArrangement()
    val blackLevel: Int get() = nativeGetBlackLevel()
    val whiteLevel: Int get() = nativeGetWhiteLevel()
    val asShotNeutral: FloatArray? get() = nativeGetAsShotNeutral()
    val colorMatrix: FloatArray? get() = nativeGetColorMatrix()
    val cameraModel: String? get() = nativeGetCameraModel()
    val iso: Int get() = nativeGetIso()
    val exposureTime: Double get() = nativeGetExposureTime()

    val isOpen: Boolean get() = nativeIsOpen()

    /**
     * Open a DNG file from a file descriptor
     * @param fd File descriptor
     * @return true if successful
     */
    fun openFd(fd: Int): Boolean {
        // Only the descriptor number is logged.
        Log.i(TAG, "Opening DNG from fd: $fd")
        return nativeOpenFd(fd)
    }

    /**
     * Close the decoder and release resources
     */
    fun close() {
        Log.i(TAG, "Closing DNG")
        nativeClose()
    }

    /**
     * Get the raw Bayer data
     */
    val rawData: ByteArray? get() = nativeGetRawData()

    /**
     * Get metadata in VideoMetadata format for compatibility with MCRAW conversion
     */
    fun getMetadata(): VideoMetadata? {
        // Returns null before any native getter runs when no file is open.
        if (!isOpen) return null

        // The single DNG black level fills all four blackLevel entries. frameCount 1, fps 1.0 and
        // durationMs 0 describe one still image.
        return VideoMetadata(
            width = width,
            height = height,
            frameCount = 1,  // DNG is single frame
            fps = 1.0,       // No FPS for single frame
            durationMs = 0,
            cameraModel = cameraModel ?: "",
            iso = iso,
            exposureTime = exposureTime,
            sensorArrangement = sensorArrangement,
            blackLevel = listOf(blackLevel, blackLevel, blackLevel, blackLevel),
            whiteLevel = whiteLevel,
            asShotNeutral = asShotNeutral ?: floatArrayOf(1f, 1f, 1f),
            colorMatrix = colorMatrix
        )
    }
}
