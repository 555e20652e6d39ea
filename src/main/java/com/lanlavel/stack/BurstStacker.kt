package com.lanlavel.stack

import android.util.Log

/**
 * Kotlin interface for native burst stacking
 */
class BurstStacker {
    companion object {
        private const val TAG = "BurstStacker"

        init {
            // This runs in the class's static initializer, so the library is loaded before any
            // instance can reach a native method.
            System.loadLibrary("mcrawdecoder")
        }
    }

    /**
     * Zero means not initialized or already released; every public method checks it before passing
     * it to native code.
     */
    private var nativeHandle: Long = 0L

    // Callback for stacking progress
    private var progressListener: ((Float, String) -> Unit)? = null

    /**
     * Initialize the stacker native resources
     * @param maxFrames Maximum number of frames that can be stacked
     * @return true if initialization successful
     */
    fun init(maxFrames: Int = 30): Boolean {
        // A second call keeps the existing handle, so a different maxFrames is ignored until
        // release().
        if (nativeHandle != 0L) {
            Log.w(TAG, "Already initialized")
            return true
        }

        nativeHandle = nativeInit(maxFrames)
        // Native init signals failure with 0, which leaves the stacker uninitialized so later
        // calls are refused.
        if (nativeHandle == 0L) {
            Log.e(TAG, "Native initialization failed")
            return false
        }
        if (progressListener != null) {
            nativeSetProgressCallback(nativeHandle)
        }
        return true
    }

    /**
     * Set frame indices to stack.
     * @param indices Array of frame indices to include
     */
    fun setFrameIndices(indices: IntArray) {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Not initialized")
            return
        }
        nativeSetFrameIndices(nativeHandle, indices)
    }

    /**
     * Set stacking options.
     */
    fun setStackOptions(options: StackOptions) {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Not initialized")
            return
        }
    }

    /**
     * Enable/disable frame alignment
     */
    fun setAlignmentEnabled(enabled: Boolean) {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Not initialized")
            return
        }
        nativeSetAlignmentEnabled(nativeHandle, enabled)
    }

    /**
     * Set progress listener
     */
    fun setProgressListener(listener: (Float, String) -> Unit) {
        progressListener = listener
        // Pass the callback to native code
        if (nativeHandle != 0L) {
            nativeSetProgressCallback(nativeHandle)
        }
    }

    /**
     * Stack the frames and return the result
     * @return Stacked data, or null on error
     */
    fun stackFrames(): ByteArray? {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Not initialized")
            return null
        }

        val result = nativeStackFrames(nativeHandle)
        if (result == null) {
            Log.e(TAG, "Stacking failed")
        }
        return result
    }

    /**
     * Generate preview of stacked result using GPU.
     * @return Preview bytes, or null on error
     */
    fun generatePreview(): ByteArray? {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Not initialized")
            return null
        }

        val result = nativeGeneratePreview(nativeHandle)
        if (result == null) {
            Log.e(TAG, "GPU preview generation failed")
        }
        return result
    }

    /**
     * Get stacked GPU texture ID.
     * @return OpenGL texture ID, or 0 if not available
     */
    fun getStackedTextureId(): Int {
        // Zero means both "not initialized" and "no texture".
        if (nativeHandle == 0L) {
            return 0
        }
        return nativeGetStackedTextureId(nativeHandle)
    }

    /**
     * Get metadata about the stacked result
     * @return StackMetadata object, or null if not available
     */
    fun getMetadata(): StackMetadata? {
        if (nativeHandle == 0L) {
            return null
        }

        // Only the first four entries are required. A four-element array yields wasCropped false,
        // an original size equal to width and height, and zero crop offsets.
        val meta = nativeGetMetadata(nativeHandle) ?: return null
        // meta format: width, height, frameCount, wasAligned,
        // [wasCropped, originalWidth, originalHeight, cropLeft, cropTop]
        val width = meta[0]
        val height = meta[1]
        val frameCount = meta[2]
        val wasAligned = meta[3] != 0
        val wasCropped = meta.size > 4 && meta[4] != 0
        val originalWidth = if (meta.size > 5) meta[5] else meta[0]
        val originalHeight = if (meta.size > 6) meta[6] else meta[1]
        val cropLeft = if (meta.size > 7) meta[7] else 0
        val cropTop = if (meta.size > 8) meta[8] else 0
        return StackMetadata(width, height, frameCount, wasAligned, wasCropped, originalWidth, originalHeight, cropLeft, cropTop)
    }

    /**
     * Export stacked result to DNG file
     * @param stackedData Stacked data from stackFrames()
     * @param outputFd Open file descriptor for writing
     * @param fileName Name to embed in DNG
     * @return true if export successful
     */
    fun exportStackedDNG(stackedData: ByteArray, outputFd: Int, fileName: String): Boolean {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Not initialized")
            return false
        }

        val result = nativeExportStackedDNG(nativeHandle, stackedData, outputFd, fileName)
        if (!result) {
            Log.e(TAG, "Failed to export DNG")
        }
        return result
    }

    /**
     * Release native resources
     */
    fun release() {
        // Repeated calls do nothing once the handle is zero, and init() may be called again
        // afterwards.
        if (nativeHandle != 0L) {
            nativeRelease(nativeHandle)
            nativeHandle = 0L
            progressListener = null
        }
    }

    // Called from native code (JNI)
    private fun onProgress(progress: Float, status: String) {
        // Nothing happens when no listener is set or after release() has cleared it.
        progressListener?.invoke(progress, status)
    }

    // Native methods
    private external fun nativeInit(maxFrames: Int): Long
    private external fun nativeSetFrameIndices(handle: Long, indices: IntArray)
    private external fun nativeSetAlignmentEnabled(handle: Long, enabled: Boolean)
    private external fun nativeSetProgressCallback(handle: Long)
    private external fun nativeStackFrames(handle: Long): ByteArray?
    private external fun nativeGeneratePreview(handle: Long): ByteArray?
    private external fun nativeGetStackedTextureId(handle: Long): Int
    private external fun nativeGetMetadata(handle: Long): IntArray?
    private external fun nativeExportStackedDNG(handle: Long, stackedData: ByteArray, 
                                                outputFd: Int, fileName: String): Boolean
    private external fun nativeRelease(handle: Long)
}
