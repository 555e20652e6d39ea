/*
 * Keeps up to maxDecoders native decoders open, keyed by clip id, each with the file descriptor it
 * reads from and the metadata read when it was opened. getDecoder returns a pooled decoder or
 * opens a new one through the content resolver, evicting the least recently accessed entries
 * first. The lookup methods only read existing entries and never open anything. All pool access
 * goes through one lock, and releaseAll closes every decoder and descriptor.
 */
package com.lanlavel.timeline

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.decoder.getMetadata
import com.lanlavel.timeline.model.VideoClip

class DecoderPool(
    private val context: Context,
    private val maxDecoders: Int = 3
) {
    companion object {
        private const val TAG = "DecoderPool"
    }
    
    data class DecoderEntry(
        val clipId: String,
        val sourceUri: String,
        val decoder: NativeDecoder,
        val pfd: ParcelFileDescriptor,
        val metadata: VideoMetadata?,
        var lastAccessTime: Long = System.currentTimeMillis()
    )
    
    /**
     * Each entry owns both its decoder and its descriptor, so removing an entry without closing
     * them would leave them open.
     */
    private val pool = mutableMapOf<String, DecoderEntry>()  // clipId -> entry
    private val lock = Any()
    
    fun getDecoder(clip: VideoClip): NativeDecoder? {
        synchronized(lock) {
            // Check if already in pool
            pool[clip.id]?.let { entry ->
                entry.lastAccessTime = System.currentTimeMillis()
                return entry.decoder
            }
            
            // Evict if necessary
            while (pool.size >= maxDecoders) {
                val lruEntry = pool.entries.minByOrNull { it.value.lastAccessTime }
                if (lruEntry != null) {
                    evict(lruEntry.key)
                } else {
                    break
                }
            }
            
            // Open new decoder
            return try {
                val uri = Uri.parse(clip.sourceUri)
                val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                    ?: return null.also { Log.e(TAG, "Failed to open fd for ${clip.sourceFileName}") }
                val decoder = NativeDecoder()
                
                // Both the decoder and the descriptor are closed here because neither has been
                // placed in the pool yet.
                if (!decoder.openFd(pfd.fd)) {
                    Log.e(TAG, "Failed to open decoder for ${clip.sourceFileName}")
                    try { decoder.close() } catch (e: Exception) { }
                    pfd.close()
                    return null
                }
                
                val metadata = decoder.getMetadata()
                pool[clip.id] = DecoderEntry(
                    clipId = clip.id,
                    sourceUri = clip.sourceUri,
                    decoder = decoder,
                    pfd = pfd,
                    metadata = metadata
                )
                
                Log.d(TAG, "Opened decoder for ${clip.sourceFileName} (pool size: ${pool.size})")
                decoder
            } catch (e: Exception) {
                Log.e(TAG, "Exception opening decoder for ${clip.sourceFileName}", e)
                null
            }
        }
    }
    
    /**
     * The raw descriptor number stays valid only while the entry remains pooled, because eviction
     * or releaseAll closes it.
     */
    fun getFileDescriptor(clipId: String): Int? {
        synchronized(lock) {
            return pool[clipId]?.pfd?.fd
        }
    }
    
    fun getMetadata(clipId: String): VideoMetadata? {
        synchronized(lock) {
            return pool[clipId]?.metadata
        }
    }
    
    fun getColorMatrix(clipId: String, colorSpace: Int): FloatArray? {
        synchronized(lock) {
            return pool[clipId]?.decoder?.getColorMatrix(colorSpace)
        }
    }
    
    fun preloadAdjacent(clips: List<VideoClip>, currentIndex: Int) {
        // Indices are clamped and then deduplicated, e.g. currentIndex 0 of 5 clips gives 0, 0, 1,
        // then 0, 1. For an empty list the upper bound becomes -1, which the indices check skips.
        // Preloading three clips can evict earlier ones when maxDecoders is below three.
        val indicesToPreload = listOf(
            currentIndex,
            (currentIndex - 1).coerceAtLeast(0),
            (currentIndex + 1).coerceAtMost(clips.size - 1)
        ).distinct()
        
        for (index in indicesToPreload) {
            if (index in clips.indices) {
                getDecoder(clips[index])
            }
        }
    }
    
    /**
     * Callers must already hold lock, because this method does not synchronize on it.
     */
    private fun evict(clipId: String) {
        pool.remove(clipId)?.let { entry ->
            Log.d(TAG, "Evicting decoder for clip ${clipId}")
            try { entry.decoder.close() } catch (e: Exception) { }
            try { entry.pfd.close() } catch (e: Exception) { }
        }
    }
    
    /**
     * The Int result is whatever the final log call returns.
     */
    fun releaseAll(): Int = synchronized(lock) {
        pool.forEach { (_, entry) ->
            try { entry.decoder.close() } catch (e: Exception) { }
            try { entry.pfd.close() } catch (e: Exception) { }
        }
        pool.clear()
        Log.d(TAG, "Released all decoders")
    }
}
