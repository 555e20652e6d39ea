package com.lanlavel.cache

import android.content.Context
import android.util.Log
import com.lanlavel.decoder.NativeDecoder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Disk-based cache for editor preview frames at a reduced resolution.
 *
 * Key features:
 * - Per-file cache identification (by filepath + size hash)
 * - Background generation with progress reporting
 * - Frame-by-frame access for efficient playback
 */
class EditorPreviewCache(private val context: Context) {

    companion object {
        private const val TAG = "EditorPreviewCache"
        private const val CACHE_DIR_NAME = "editor_preview"
        private const val FRAME_PREFIX = "frame_"
        private const val FRAME_EXTENSION = ".raw"  // Raw frame data
    }

    // Resolution of the cached frames
    private var targetWidth = 0
    private var targetHeight = 0

    private var cacheDir: File? = null
    private var currentFileHash: String? = null
    private var frameCount: Int = 0
    private var cachedFrameCount: Int = 0

    private var generationJob: Job? = null
    
    // Emergency stop flag for immediate halt (checked synchronously in decode thread)
    @Volatile
    private var emergencyStop: Boolean = false

    // Progress callback (invoked on Main)
    var onProgressUpdate: ((Float) -> Unit)? = null

    /**
     * Initialize cache for a specific video file.
     * Creates a unique cache directory based on file identity and resolution.
     * 
     * @param filePath Path to the video file
     * @param fileSize Size of the video file
     * @param frameCount Total number of frames in the video
     * @param targetWidth Width for cached frames
     * @param targetHeight Height for cached frames
     */
    fun initialize(filePath: String, fileSize: Long, frameCount: Int, 
                   targetWidth: Int, targetHeight: Int) {
        val hash = generateFileHash(filePath, fileSize)

        // Skip reinitialization if already initialized for this file, resolution and frame count
        // and its cache directory exists
        if (hash == currentFileHash && frameCount == this.frameCount &&
            cacheDir?.name == "${hash}_${targetWidth}x${targetHeight}" && cacheDir?.exists() == true) {
            return
        }

        // Otherwise clear the previous cache
        clearCache()

        currentFileHash = hash
        this.frameCount = frameCount
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        cachedFrameCount = 0
        // clearCache sets emergencyStop through stopGeneration, so it must be cleared here or the
        // next generation would stop at once.
        emergencyStop = false  // Reset for new file

        // Create unique cache directory: editor_preview/{hash}_{width}x{height}/
        val baseDir = File(context.cacheDir, CACHE_DIR_NAME)
        cacheDir = File(baseDir, "${hash}_${targetWidth}x${targetHeight}")
        cacheDir?.mkdirs()
    }

    /**
     * Start cache generation.
     * 
     * The first decoded frame sets targetWidth x targetHeight. Any later frame with
     * different dimensions or data size will NOT be cached (to prevent glitched preview).
     */
    fun startGeneration(decoder: NativeDecoder, scope: CoroutineScope): Job? {
        if (cacheDir == null) {
            Log.e(TAG, "Cache not initialized")
            return null
        }

        // Cancel any existing generation
        generationJob?.cancel()
        
        // Reset emergency stop flag for new generation
        emergencyStop = false

        generationJob = scope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            // The count is rebuilt from scratch because the loop recounts frames already on disk.
            cachedFrameCount = 0

            Log.d(TAG, "Cache generation started: $frameCount frames at ${targetWidth}x${targetHeight}")
            
            // Set once the first frame has been decoded and its dimensions adopted
            var actualDimensionsDetected = false

            for (i in 0 until frameCount) {
                // Stop on coroutine cancellation or emergency stop
                if (!isActive || emergencyStop) {
                    break
                }

                // Skip frame if already cached, once a decode has given the cached dimensions
                if (hasFrame(i) && actualDimensionsDetected) {
                    // Frames already on disk count toward progress but do not trigger a progress
                    // callback.
                    cachedFrameCount++
                    continue
                }
                
                // Double-check before decode (stop immediately, don't wait for next loop)
                if (emergencyStop) {
                    Log.w(TAG, "Emergency stop before decode at frame $i")
                    break
                }

                try {
                    // Decode this frame directly at target resolution
                    val frameResult = decoder.decodeFrameDownsampledWithDimsForCache(i, targetWidth, targetHeight)

                    // A job cancelled during the decode discards the frame
                    if (!isActive) break

                    if (frameResult != null && frameResult.rawData.isNotEmpty()) {
                        // Only the first frame decoded in this run sets the cached dimensions and
                        // is stored without validation. Frames on disk are decoded until then.
                        if (!actualDimensionsDetected) {
                            // First decoded frame defines the cached dimensions
                            targetWidth = frameResult.width
                            targetHeight = frameResult.height
                            actualDimensionsDetected = true
                        } else {
                            // Raw data is expected at 2 bytes per pixel
                            val expectedSize = targetWidth * targetHeight * 2
                            val actualSize = frameResult.rawData.size
                            
                            // STRICT VALIDATION: Check both size and dimensions match
                            val sizeMatches = actualSize == expectedSize
                            val dimensionsMatch = frameResult.width == targetWidth && frameResult.height == targetHeight
                            
                            if (!sizeMatches || !dimensionsMatch) {
                                Log.e(TAG, "FRAME SIZE MISMATCH at frame $i: " +
                                    "expected=${targetWidth}x${targetHeight} (${expectedSize} bytes), " +
                                    "got=${frameResult.width}x${frameResult.height} (${actualSize} bytes)")
                                Log.e(TAG, "This will cause glitched preview! Skipping frame.")
                                // Skipping here also skips the yield below.
                                continue  // Skip storing this mismatched frame
                            }
                        }
                        
                        writeFrame(i, frameResult.rawData)
                        cachedFrameCount++

                        // Report progress (on Main for UI updates)
                        val progress = cachedFrameCount.toFloat() / frameCount
                        withContext(Dispatchers.Main) {
                            onProgressUpdate?.invoke(progress)
                        }
                    } else {
                        Log.w(TAG, "Failed to decode frame $i for cache")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error caching frame $i: ${e.message}")
                }
                // Yield to allow other coroutines to run before the next frame
                yield()
            }

            val elapsed = System.currentTimeMillis() - startTime
            Log.d(TAG, "Cache generation ended: $cachedFrameCount/$frameCount frames in ${elapsed}ms" + 
                if (isComplete()) " (COMPLETE)" else " (interrupted)")
        }

        return generationJob
    }

    /**
     * Stop ongoing cache generation.
     * Frames already cached will be preserved.
     */
    fun stopGeneration() {
        // The flag is read before each decode, so the loop stops without waiting for a
        // cancellation point.
        emergencyStop = true
        generationJob?.cancel()
    }
    
    /**
     * EMERGENCY STOP - Immediately halt all cache operations.
     * Call this when UI needs to stop caching immediately (e.g., leaving editor).
     */
    fun emergencyStopNow() {
        Log.w(TAG, "EMERGENCY STOP - halting all cache operations immediately")
        emergencyStop = true
        generationJob?.cancel()
        // Dropping the job makes isGenerating return false and awaitGenerationComplete return at
        // once, even if the old coroutine is still finishing.
        generationJob = null
    }

    /**
     * Check if a specific frame is cached.
     */
    fun hasFrame(frameIndex: Int): Boolean {
        val file = getFrameFile(frameIndex)
        // A zero-length file counts as not cached, so generation writes it again.
        return file.exists() && file.length() > 0
    }

    /**
     * Get cached frame raw data.
     * Returns null if frame is not cached.
     */
    fun getFrame(frameIndex: Int): ByteArray? {
        val file = getFrameFile(frameIndex)
        // Only existence is checked, so a zero-length file returns an empty array rather than
        // null.
        if (!file.exists()) return null

        return try {
            FileInputStream(file).use { it.readBytes() }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading cached frame $frameIndex: ${e.message}")
            null
        }
    }

    /**
     * Get the file path for a cached frame.
     * Useful for memory-mapped access.
     */
    fun getFramePath(frameIndex: Int): String? {
        val file = getFrameFile(frameIndex)
        return if (file.exists()) file.absolutePath else null
    }

    /**
     * Get current cache progress (0.0 to 1.0).
     */
    fun getProgress(): Float {
        // Returns 0 before initialization or after a clear.
        return if (frameCount > 0) cachedFrameCount.toFloat() / frameCount else 0f
    }

    /**
     * Check if all frames are cached.
     */
    fun isComplete(): Boolean {
        return frameCount > 0 && cachedFrameCount >= frameCount
    }

    /**
     * Check if generation is currently running.
     */
    fun isGenerating(): Boolean {
        return generationJob?.isActive == true
    }

    /**
     * Wait for generation to complete.
     * This is a suspend function to properly coordinate with the coroutine.
     */
    suspend fun awaitGenerationComplete() {
        // NonCancellable keeps the wait going even if the caller is cancelled, so the caller
        // resumes only after the job finishes.
        withContext(NonCancellable) {
            generationJob?.join()
        }
    }

    /**
     * Clear the cache for current file.
     */
    fun clearCache() {
        // Generation is stopped before the directory is deleted.
        stopGeneration()
        cacheDir?.let { dir ->
            if (dir.exists()) {
                dir.deleteRecursively()
            }
        }
        cacheDir = null
        currentFileHash = null
        cachedFrameCount = 0
        frameCount = 0
    }

    /**
     * Clear all cached previews (all files).
     */
    fun clearAllCaches() {
        stopGeneration()
        val baseDir = File(context.cacheDir, CACHE_DIR_NAME)
        if (baseDir.exists()) {
            baseDir.deleteRecursively()
        }
        cacheDir = null
        currentFileHash = null
        cachedFrameCount = 0
        frameCount = 0
    }

    /**
     * Get the total disk space used by the cache.
     */
    fun getCacheSize(): Long {
        val dir = cacheDir ?: return 0
        var size = 0L
        dir.walkTopDown().forEach { file ->
            if (file.isFile) {
                size += file.length()
            }
        }
        return size
    }

    /**
     * Get the current cache dimensions.
     */
    fun getCachedDimensions(): Pair<Int, Int> {
        return Pair(targetWidth, targetHeight)
    }

    private fun getFrameFile(frameIndex: Int): File {
        // Indices are zero-padded to six digits, so frame 42 becomes frame_000042.raw. Names sort
        // in frame order up to 999999.
        val fileName = "$FRAME_PREFIX${frameIndex.toString().padStart(6, '0')}$FRAME_EXTENSION"
        return File(cacheDir, fileName)
    }

    private fun writeFrame(frameIndex: Int, data: ByteArray) {
        val file = getFrameFile(frameIndex)
        // An existing file for this index is overwritten. Data goes to a temporary file that is
        // then renamed into place.
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use { it.write(data) }
        if (!tmp.renameTo(file)) {
            tmp.delete()
        }
    }

    /**
     * Generate a short hash for the file based on path and size.
     * This allows quick identification without reading file contents.
     */
    private fun generateFileHash(filePath: String, fileSize: Long): String {
        val input = "$filePath:$fileSize"
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray())
        // Keeps the first 16 hex characters, which is 64 bits of MD5. A file changed in place with
        // the same path and size maps to the same cache.
        return bytes.joinToString("") { "%02x".format(it) }.take(16)
    }
}
