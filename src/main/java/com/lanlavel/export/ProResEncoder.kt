/*
 * Kotlin binding to a native ProRes encoder in the mcrawdecoder library. nativeInit takes the
 * frame size, frame rate, profile, output path and colour tags, with BT.709 as the default tags.
 * Frames are passed in as RGBA byte arrays or as ByteBuffers, and nativeRelease is the teardown
 * call.
 */
package com.lanlavel.export

import java.nio.ByteBuffer

class ProResEncoder {

    companion object {
        // ProRes profiles
        const val PROFILE_PROXY = 0
        const val PROFILE_LT = 1
        const val PROFILE_422 = 2
        const val PROFILE_HQ = 3
        const val PROFILE_4444 = 4

        // Color primaries
        const val COLOR_PRIMARIES_BT709 = 1
        const val COLOR_PRIMARIES_BT2020 = 9

        // Transfer characteristics
        const val COLOR_TRC_BT709 = 1
        const val COLOR_TRC_PQ = 16      // Perceptual Quantizer (HDR)
        const val COLOR_TRC_HLG = 18     // Hybrid Log-Gamma (HDR)

        // Color space (matrix coefficients)
        const val COLOR_SPACE_BT709 = 1
        const val COLOR_SPACE_BT2020_NCL = 9

        /**
         * This block runs when ProResEncoder is first loaded, so the native library is bound
         * before any external method can be called.
         */
        init {
            System.loadLibrary("mcrawdecoder")
        }
    }

    /**
     * Initialize the native encoder writing to [outputPath].
     */
    external fun nativeInit(
        width: Int, height: Int, fps: Float,
        profile: Int, outputPath: String,
        colorPrimaries: Int = COLOR_PRIMARIES_BT709,
        colorTrc: Int = COLOR_TRC_BT709,
        colorSpace: Int = COLOR_SPACE_BT709
    ): Boolean

    /**
     * There are two ways to pass a frame: a heap byte array, or a ByteBuffer.
     */
    external fun nativeEncodeFrame(rgbaData: ByteArray): Boolean
    external fun nativeEncodeFrameFromBuffer(buffer: ByteBuffer): Boolean
    external fun nativeRelease()
}
