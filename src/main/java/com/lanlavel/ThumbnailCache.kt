package com.lanlavel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import com.lanlavel.data.GalleryVideo
import com.lanlavel.decoder.NativeDecoder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object ThumbnailCache {
    private const val TAG = "ThumbnailCache"
    /**
     * LruCache counts entries here, so each cache holds 100 items whatever their byte size.
     */
    private const val MEMORY_CACHE_SIZE = 100
    private const val THUMBNAIL_SIZE = 256
    private const val FRAME_THUMBNAIL_SIZE = 128  // Default size for frame thumbnails
    /**
     * .meta files with any other version are deleted when read.
     */
    private const val METADATA_VERSION = 2  // Increment to invalidate old caches

    // In-memory LRU cache
    private val memoryCache = LruCache<String, Bitmap>(MEMORY_CACHE_SIZE)

    // Metadata cache (LRU)
    private val metadataCache = LruCache<String, CachedVideoMetadata>(MEMORY_CACHE_SIZE)

    // Disk cache directory
    private var diskCacheDir: File? = null
    private var initialized = false

    // Mutex for loading (prevents duplicate loading)
    private val loadingMutex = Mutex()
    /**
     * Holds cache keys, not URIs, and is only touched under loadingMutex.
     */
    private val loadingKeys = mutableSetOf<String>()

    // Semaphore to limit concurrent expensive decode operations
    private val generationSemaphore = Semaphore(1)

    // Semaphore to limit concurrent disk reads (prevents disk saturation)
    private val diskReadSemaphore = Semaphore(3)

    /**
     * Generate cache key for a URI
     */
    private fun getCacheKey(uri: Uri): String {
        // Use filename from URI for readability, sanitized
        val filename = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.substringAfterLast(':')
            ?: uri.toString()
        // Every character outside [a-zA-Z0-9._-] becomes '_', so "my clip(1).mp4" becomes
        // "my_clip_1_.mp4". The hash of the whole URI follows, so files of one name in two folders
        // keep their own entries.
        return filename.replace(Regex("[^a-zA-Z0-9._-]"), "_") + "_" + Integer.toHexString(uri.toString().hashCode())
    }

    /**
     * Generate cache key for a frame thumbnail
     */
    private fun getFrameCacheKey(uri: Uri, frameIndex: Int, maxSize: Int): String {
        // For "clip.mp4", frame 42 and size 128 the key is "clip.mp4_<hash>_f000042_s128". It shares
        // memoryCache and the disk directory with whole-video keys.
        val baseKey = getCacheKey(uri)
        // Include frame index and size in key
        return "${baseKey}_f${frameIndex.toString().padStart(6, '0')}_s$maxSize"
    }

    /**
     * Generate cache key for a filename (for favorites which store name, not URI)
     */
    fun getCacheKeyForName(name: String): String {
        // The result matches no getCacheKey key, since a name has no URI to hash.
        return name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /**
     * Initialize the cache with the app's cache directory.
     */
    fun init(context: Context) {
        // Only the first call counts. Until it runs, diskCacheDir is null.
        if (initialized) return
        initialized = true

        val cacheDir = File(context.cacheDir, "thumbnails")
        if (!cacheDir.exists()) {
            // A failed mkdirs is not reported; later writes then fail and are swallowed.
            cacheDir.mkdirs()
        }
        diskCacheDir = cacheDir
    }

    /**
     * Get thumbnail from the memory cache only.
     */
    fun getFromMemoryCache(uri: Uri): Bitmap? {
        val cacheKey = getCacheKey(uri)
        return memoryCache.get(cacheKey)
    }

    /**
     * Get thumbnail for a video, checking memory cache first, then disk cache.
     * Uses double-check locking to prevent duplicate loading.
     */
    suspend fun getThumbnail(context: Context, uri: Uri): Bitmap? {
        val cacheKey = getCacheKey(uri)

        // Check memory cache first (fast, no lock needed)
        memoryCache.get(cacheKey)?.let { return it }

        // Checks again after switching dispatchers, because another coroutine may have filled the
        // entry meanwhile.
        return withContext(Dispatchers.IO) {
            // Double-check memory cache
            memoryCache.get(cacheKey)?.let { return@withContext it }

            // Check disk cache; without metadata, regenerate so the .meta file is rewritten
            if (getMetadata(uri) != null) getDiskCached(cacheKey)?.let { diskBitmap ->
                memoryCache.put(cacheKey, diskBitmap)
                return@withContext diskBitmap
            }

            // Use mutex to ensure only one coroutine loads each video
            var generatedBitmap: Bitmap? = null

            // A coroutine claims the key in loadingKeys under the mutex and generates; the others
            // poll every 50 ms for a memory or disk hit. If generation returns null, no result
            // ever appears, so a waiter claims the freed key on a later pass and generates itself.
            while (true) {
                var shouldGenerate = false

                // The mutex guards only set membership, so generation of different keys is limited
                // by generationSemaphore alone.
                loadingMutex.withLock {
                    if (!loadingKeys.contains(cacheKey)) {
                        loadingKeys.add(cacheKey)
                        shouldGenerate = true
                    }
                }

                if (shouldGenerate) {
                    try {
                        // Generate thumbnail, falling back to an existing disk thumbnail
                        generatedBitmap = generateThumbnail(context, uri) ?: getDiskCached(cacheKey)
                        generatedBitmap?.let { bitmap ->
                            memoryCache.put(cacheKey, bitmap)
                            // Memory is filled before the disk write, so a poller usually hits
                            // memory without a disk decode.
                            saveToDiskCache(cacheKey, bitmap)
                        }
                    } finally {
                        // Releasing in finally frees the key even when generation throws; a key
                        // left in the set would keep its waiters polling forever.
                        loadingMutex.withLock {
                            loadingKeys.remove(cacheKey)
                        }
                    }
                    break
                }

                // Another coroutine is loading, wait and then check cache again
                delay(50)
                memoryCache.get(cacheKey)?.let { return@withContext it }
                getDiskCached(cacheKey)?.let { diskBitmap ->
                    memoryCache.put(cacheKey, diskBitmap)
                    return@withContext diskBitmap
                }
            }

            generatedBitmap
        }
    }

    /**
     * The existence check runs outside the permit. Only the decode takes one of the three
     * diskReadSemaphore permits. A file that does not decode yields null, so the caller
     * regenerates and overwrites it.
     */
    private suspend fun getDiskCached(cacheKey: String): Bitmap? {
        // Limit concurrent disk reads to prevent I/O saturation
        val file = File(diskCacheDir, "$cacheKey.jpg")
        if (!file.exists()) return null

        diskReadSemaphore.withPermit {
            return try {
                // RGB_565 takes 2 bytes per pixel instead of 4: a 256x144 thumbnail uses 73,728
                // bytes rather than 147,456. JPEG stores no alpha, so nothing is lost.
                BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565  // Use less memory for thumbnails
                })
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Disk writes are best-effort; a failure only means regenerating later.
     */
    private fun saveToDiskCache(cacheKey: String, bitmap: Bitmap) {
        val file = File(diskCacheDir, "$cacheKey.jpg")
        try {
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
        } catch (e: Exception) {
            // Ignore cache write errors
        }
    }

    /**
     * generationSemaphore has one permit, shared with generateFrameThumbnail, so at most one
     * NativeDecoder decodes at a time across both kinds.
     */
    private suspend fun generateThumbnail(context: Context, uri: Uri): Bitmap? {
        val cacheKey = getCacheKey(uri)
        Log.d(TAG, "generateThumbnail START (CPU): key=$cacheKey")

        // Use semaphore to ensure only one decoder runs at a time
        return generationSemaphore.withPermit {
            val decoder = NativeDecoder()
            var fd: ParcelFileDescriptor? = null

            try {
                fd = context.contentResolver.openFileDescriptor(uri, "r") ?: return@withPermit null
                if (!decoder.openFd(fd.fd)) {
                    Log.e(TAG, "generateThumbnail FAILED to open: key=$cacheKey")
                    return@withPermit null
                }

                val width = decoder.width
                val height = decoder.height
                val durationMs = decoder.durationMs
                val fpsValue = decoder.fps.toFloat()
                val frameCountValue = decoder.frameCount

                // Detect timelapse video
                val isTimelapse = decoder.isTimelapse

                // Cache metadata
                val metadata = CachedVideoMetadata(
                    width = width,
                    height = height,
                    durationMs = durationMs,
                    fps = fpsValue,
                    frameCount = frameCountValue,
                    isTimelapse = isTimelapse
                )
                // Metadata is stored before the size check and the frame decode, so it is cached
                // even when no thumbnail comes out.
                metadataCache.put(cacheKey, metadata)
                saveMetadataToDiskCache(cacheKey, metadata)

                if (width <= 0 || height <= 0) return@withPermit null

                // Create bitmap and decode first frame
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                if (!decoder.decodeFrame(0, bitmap)) {
                    Log.e(TAG, "generateThumbnail CPU decode failed: key=$cacheKey")
                    bitmap.recycle()
                    return@withPermit null
                }

                // Scale to thumbnail size
                val scale = THUMBNAIL_SIZE.toFloat() / maxOf(width, height)
                // coerceAtLeast(1) keeps very thin videos valid for createScaledBitmap, which
                // rejects a zero size. 1920x1080 scales by 256/1920 to 256x144; 4000x10 gives
                // 0.64, which becomes 1.
                val scaledWidth = (width * scale).toInt().coerceAtLeast(1)
                val scaledHeight = (height * scale).toInt().coerceAtLeast(1)

                val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                // createScaledBitmap can return the source itself, and recycling it then would
                // destroy the result.
                if (scaled !== bitmap) bitmap.recycle()

                Log.d(TAG, "generateThumbnail DONE (CPU): key=$cacheKey ${scaledWidth}x${scaledHeight}")
                scaled
            } catch (e: Exception) {
                Log.e(TAG, "generateThumbnail ERROR: key=$cacheKey", e)
                null
            } finally {
                // Runs on every exit, early null returns included. fd stays null when
                // openFileDescriptor returned null, so nothing is closed then.
                decoder.close()
                fd?.close()
            }
        }
    }

    /**
     * Generate a small thumbnail for a specific frame.
     * Always uses CPU decoder.
     */
    private suspend fun generateFrameThumbnail(context: Context, uri: Uri, frameIndex: Int, maxSize: Int): Bitmap? {
        val cacheKey = getFrameCacheKey(uri, frameIndex, maxSize)
        Log.d(TAG, "generateFrameThumbnail START (CPU): key=$cacheKey frame=$frameIndex")

        return generationSemaphore.withPermit {
            val decoder = NativeDecoder()
            var fd: ParcelFileDescriptor? = null

            try {
                fd = context.contentResolver.openFileDescriptor(uri, "r") ?: return@withPermit null
                if (!decoder.openFd(fd.fd)) {
                    Log.e(TAG, "generateFrameThumbnail FAILED to open: key=$cacheKey")
                    return@withPermit null
                }

                val width = decoder.width
                val height = decoder.height
                val frameCount = decoder.frameCount

                // frameCount <= 0 is rejected so that coerceIn gets a non-empty range; coerceIn
                // throws when max < min. With 300 frames, a request for frame 500 decodes frame
                // 299, but the result is cached under the key for 500.
                if (width <= 0 || height <= 0 || frameCount <= 0) return@withPermit null

                // Clamp frame index to valid range
                val clampedIndex = frameIndex.coerceIn(0, frameCount - 1)

                // Create bitmap and decode frame
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                if (!decoder.decodeFrame(clampedIndex, bitmap)) {
                    Log.e(TAG, "generateFrameThumbnail CPU decode failed: key=$cacheKey")
                    bitmap.recycle()
                    return@withPermit null
                }

                // Scale to max size
                val scale = maxSize.toFloat() / maxOf(width, height)
                // A maxSize above the larger side upscales. 1920x1080 at 128 gives 128x72.
                val scaledWidth = (width * scale).toInt().coerceAtLeast(1)
                val scaledHeight = (height * scale).toInt().coerceAtLeast(1)

                val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                if (scaled !== bitmap) bitmap.recycle()

                Log.d(TAG, "generateFrameThumbnail DONE (CPU): key=$cacheKey ${scaledWidth}x${scaledHeight}")
                scaled
            } catch (e: Exception) {
                Log.e(TAG, "generateFrameThumbnail ERROR: key=$cacheKey", e)
                null
            } finally {
                decoder.close()
                fd?.close()
            }
        }
    }

    /**
     * Get cached metadata for a video URI.
     * Returns null if not cached.
     */
    fun getMetadata(uri: Uri): CachedVideoMetadata? {
        // This reads the disk on the caller's thread. It returns null until generateThumbnail has
        // run for this key.
        val cacheKey = getCacheKey(uri)

        // Check memory cache first
        metadataCache.get(cacheKey)?.let { return it }

        // Check disk cache
        getDiskCachedMetadata(cacheKey)?.let { metadata ->
            metadataCache.put(cacheKey, metadata)
            return metadata
        }

        return null
    }

    private fun saveMetadataToDiskCache(cacheKey: String, metadata: CachedVideoMetadata) {
        // A line looks like "2,1920,1080,60000,29.97,1798,0".
        val file = File(diskCacheDir, "$cacheKey.meta")
        try {
            // Simple text format: version,width,height,durationMs,fps,frameCount,isTimelapse
            file.writeText("${METADATA_VERSION},${metadata.width},${metadata.height},${metadata.durationMs},${metadata.fps},${metadata.frameCount},${if (metadata.isTimelapse) 1 else 0}")
        } catch (e: Exception) {
            // Ignore cache write errors
        }
    }

    private fun getDiskCachedMetadata(cacheKey: String): CachedVideoMetadata? {
        val file = File(diskCacheDir, "$cacheKey.meta")
        if (!file.exists()) return null

        return try {
            val parts = file.readText().split(",")
            // A missing or unparsable version counts as 0 and is deleted as stale.
            val version = parts.getOrNull(0)?.toIntOrNull() ?: 0

            // Invalidate old cache versions
            if (version != METADATA_VERSION) {
                file.delete()
                return null
            }

            // At least six fields are needed. frameCount falls back to 0, and isTimelapse is false
            // when the seventh field is absent. A bad number in fields 1–4 throws, is caught and
            // returns null without deleting the file.
            if (parts.size >= 6) {
                CachedVideoMetadata(
                    width = parts[1].toInt(),
                    height = parts[2].toInt(),
                    durationMs = parts[3].toLong(),
                    fps = parts[4].toFloat(),
                    frameCount = parts.getOrNull(5)?.toIntOrNull() ?: 0,
                    isTimelapse = parts.getOrNull(6)?.toIntOrNull() == 1
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get cached thumbnail file path for a video.
     * Returns the file path if thumbnail is cached on disk, null otherwise.
     */
    fun getThumbnailPath(uri: Uri): String? {
        // Reports existence only; the file is not checked for being decodable.
        val cacheKey = getCacheKey(uri)
        val file = File(diskCacheDir, "$cacheKey.jpg")
        return if (file.exists()) file.absolutePath else null
    }

    /**
     * Get cached frame thumbnail file path.
     * Returns the file path if frame thumbnail is cached on disk, null otherwise.
     */
    fun getFrameThumbnailPath(uri: Uri, frameIndex: Int, maxSize: Int = FRAME_THUMBNAIL_SIZE): String? {
        val cacheKey = getFrameCacheKey(uri, frameIndex, maxSize)
        val file = File(diskCacheDir, "$cacheKey.jpg")
        return if (file.exists()) file.absolutePath else null
    }

    /**
     * Get or generate a small frame thumbnail.
     * Uses memory and disk caching for performance.
     */
    suspend fun getFrameThumbnail(context: Context, uri: Uri, frameIndex: Int, maxSize: Int = FRAME_THUMBNAIL_SIZE): Bitmap? {
        val cacheKey = getFrameCacheKey(uri, frameIndex, maxSize)

        // Check memory cache first
        memoryCache.get(cacheKey)?.let { return it }

        return withContext(Dispatchers.IO) {
            // Double-check memory cache
            memoryCache.get(cacheKey)?.let { return@withContext it }

            // Check disk cache
            getDiskCached(cacheKey)?.let { diskBitmap ->
                memoryCache.put(cacheKey, diskBitmap)
                return@withContext diskBitmap
            }

            // Use mutex to prevent duplicate generation
            var generatedBitmap: Bitmap? = null

            while (true) {
                var shouldGenerate = false

                loadingMutex.withLock {
                    if (!loadingKeys.contains(cacheKey)) {
                        loadingKeys.add(cacheKey)
                        shouldGenerate = true
                    }
                }

                if (shouldGenerate) {
                    try {
                        generatedBitmap = generateFrameThumbnail(context, uri, frameIndex, maxSize)
                        generatedBitmap?.let { bitmap ->
                            memoryCache.put(cacheKey, bitmap)
                            saveToDiskCache(cacheKey, bitmap)
                        }
                    } finally {
                        loadingMutex.withLock {
                            loadingKeys.remove(cacheKey)
                        }
                    }
                    break
                }

                // Wait and check cache again
                delay(50)
                memoryCache.get(cacheKey)?.let { return@withContext it }
                getDiskCached(cacheKey)?.let { diskBitmap ->
                    memoryCache.put(cacheKey, diskBitmap)
                    return@withContext diskBitmap
                }
            }

            generatedBitmap
        }
    }

    /**
     * Clear memory cache
     */
    fun clearMemoryCache() {
        // Only bitmaps are evicted; metadataCache keeps its entries.
        memoryCache.evictAll()
    }

    /**
     * Clear disk cache
     */
    fun clearDiskCache() {
        // Removes both .jpg and .meta files. Does nothing before init.
        diskCacheDir?.listFiles()?.forEach { it.delete() }
    }

    /**
     * Create a GalleryVideo with all cached metadata applied.
     */
    fun createGalleryVideo(
        uri: Uri,
        name: String,
        size: Long,
        lastModified: Long,
        isFavorite: Boolean = false,
        lastOpenedAt: Long? = null
    ): GalleryVideo {
        // Without metadata, the numeric fields are 0 and isTimelapse is false.
        val metadata = getMetadata(uri)
        val thumbnailPath = getThumbnailPath(uri)

        return GalleryVideo(
            uri = uri,
            name = name,
            size = size,
            dateModified = lastModified,
            width = metadata?.width ?: 0,
            height = metadata?.height ?: 0,
            durationMs = metadata?.durationMs ?: 0,
            fps = metadata?.fps?.toDouble() ?: 0.0,
            frameCount = metadata?.frameCount ?: 0,
            thumbnailPath = thumbnailPath,
            isFavorite = isFavorite,
            lastOpenedAt = lastOpenedAt,
            isTimelapse = metadata?.isTimelapse ?: false
        )
    }

    /**
     * Update an existing GalleryVideo with cached metadata.
     */
    fun enrichWithMetadata(video: GalleryVideo): GalleryVideo {
        // With no metadata the video is returned as is. Otherwise thumbnailPath is replaced, and
        // becomes null if no .jpg exists.
        val metadata = getMetadata(video.uri) ?: return video
        val thumbnailPath = getThumbnailPath(video.uri)

        return video.copy(
            width = metadata.width,
            height = metadata.height,
            durationMs = metadata.durationMs,
            fps = metadata.fps.toDouble(),
            frameCount = metadata.frameCount,
            thumbnailPath = thumbnailPath,
            isTimelapse = metadata.isTimelapse
        )
    }
}
