/*
 * Opens a burst recording through a native decoder and publishes everything the screen needs as
 * one StateFlow of BurstStackState. Opening a file selects every frame and starts a background
 * thumbnail job. Selection, preview and alignment calls then edit that state. stackFrames first
 * cancels and waits for the thumbnail job, builds a fresh stacker from the sorted selection, and
 * stores its little-endian raw output plus an optional preview. exportStackedDNG works only after
 * a successful stack, since it reads both the kept stacker and the stored raw bytes. closeFile,
 * also run from onCleared, releases the decoder, stacker and thumbnails and resets the state.
 */
package com.lanlavel.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavel.FileDescriptorHolder
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.renderer.GpuRenderer
import com.lanlavel.stack.BurstStacker
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds at most one decoder at a time. Every public call except exportStackedDNG reports its
 * outcome through state rather than through a return value.
 */
class BurstStackViewModel : ViewModel() {
    
    companion object {
        private const val TAG = "BurstStackViewModel"
        /**
         * Pixel length of the longer side of each thumbnail; the shorter side is scaled by the
         * frame's aspect ratio.
         */
        private const val THUMBNAIL_SIZE = 128
    }
    
    /**
     * Null until openFile succeeds, and set back to null by releaseDecoder before the old instance
     * is closed. Background code therefore captures it in a local first.
     */
    private var decoder: NativeDecoder? = null
    private var renderer: GpuRenderer? = null
    /**
     * Replaced on every stackFrames run and kept afterwards, because exportStackedDNG needs the
     * instance that produced the stored data.
     */
    private var stacker: BurstStacker? = null
    
    private val _state = MutableStateFlow(BurstStackState())
    val state: StateFlow<BurstStackState> = _state.asStateFlow()
    
    /**
     * Compared only in openFile, to skip reopening the same file while a decoder is live.
     */
    private var uri: Uri? = null
    private var fileName: String = ""
    
    /**
     * Kept so that stackFrames and releaseDecoder can cancel the thumbnail workers and wait for
     * them.
     */
    private var thumbnailJob: Job? = null
    
    fun openFile(context: Context, fileUri: Uri, name: String) {
        // Only a live decoder for the same uri counts as already open. After a failed open the
        // decoder is null, so the same uri is retried.
        if (decoder != null && uri == fileUri) {
            Log.i(TAG, "File already open, skipping reopen")
            return
        }
        
        // Runs before the new launch, so the previous file's thumbnail workers are cancelled and
        // its decoder closes once they stop.
        releaseDecoder()
        uri = fileUri
        fileName = name
        
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            
            try {
                // A descriptor from FileDescriptorHolder takes precedence; the content resolver is
                // asked only when that returns null. If neither yields one, the exception lands in
                // the catch below as an error state.
                val fd = FileDescriptorHolder.get()
                    ?: context.contentResolver.openFileDescriptor(fileUri, "r")
                    ?: throw Exception("Failed to open file")
                
                withContext(Dispatchers.IO) {
                    val newDecoder = NativeDecoder()
                    if (!newDecoder.openFd(fd.fd)) {
                        throw Exception("Failed to open MCRAW file")
                    }
                    // Assigned only after openFd succeeds, so a failed open never leaves a
                    // half-opened decoder in the field.
                    decoder = newDecoder
                    
                    val totalFrames = decoder?.frameCount ?: 0
                    Log.i(TAG, "Opened burst file: $totalFrames frames")
                    
                    // Every frame starts selected; for 12 frames this is {0, 1, …, 11}.
                    val selectedFrames = (0 until totalFrames).toSet()
                    
                    _state.value = _state.value.copy(
                        isLoading = false,
                        totalFrames = totalFrames,
                        selectedFrames = selectedFrames,
                    )
                }
                
                // Launched separately and not awaited, so isLoading clears before any thumbnail
                // exists.
                thumbnailJob = viewModelScope.launch(Dispatchers.IO) {
                    generateThumbnails()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open file", e)
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Failed to open file: ${e.message}"
                )
            }
        }
    }

    /**
     * Returns at once if no decoder is open. Otherwise it decodes each frame at full size, scales
     * it down, and collects the results in a lock-guarded map. Partial copies are published while
     * work runs, and one full copy at the end.
     */
    private suspend fun generateThumbnails() {
        val dec = decoder ?: return
        val totalFrames = dec.frameCount
        val thumbnails = mutableMapOf<Int, Bitmap>()
        
        val numCores = Runtime.getRuntime().availableProcessors()
        // Hands out indices in ascending order, so thumbnails fill in roughly chronologically and
        // each index goes to exactly one worker.
        val nextFrameIndex = AtomicInteger(0)
        
        Log.i(TAG, "Generating thumbnails using $numCores cores (chronological order)")
        
        coroutineScope {
            // One worker per core; each pulls the next frame index from the shared counter
            val jobs = List(numCores) {
                launch(Dispatchers.IO) {
                    while (true) {
                        val frameIndex = nextFrameIndex.getAndIncrement()
                        // A worker ends when the counter passes the last frame; with 8 cores and 5
                        // frames, three workers exit on their first pass.
                        if (frameIndex >= totalFrames) break
                        
                        // Cancellation is checked once per frame, so a decode already in progress
                        // runs to completion.
                        if (!isActive) {
                            Log.i(TAG, "Thumbnail generation cancelled at frame $frameIndex")
                            break
                        }
                        
                        try {
                            // A null bitmap skips this index for good, because the counter has
                            // already moved past it.
                            val frameBitmap = dec.createFrameBitmap()
                            if (frameBitmap == null) continue
                            
                            if (dec.decodeFrame(frameIndex, frameBitmap)) {
                                // Example: 4000x3000 gives 1.333 and a 128x96 thumbnail; 3000x4000
                                // gives 0.75 and 96x128; a square frame takes the else branch and
                                // becomes 128x128.
                                val aspectRatio = frameBitmap.width.toFloat() / frameBitmap.height
                                val thumbWidth: Int
                                val thumbHeight: Int
                                
                                if (aspectRatio > 1) {
                                    thumbWidth = THUMBNAIL_SIZE
                                    thumbHeight = (THUMBNAIL_SIZE / aspectRatio).toInt()
                                } else {
                                    thumbWidth = (THUMBNAIL_SIZE * aspectRatio).toInt()
                                    thumbHeight = THUMBNAIL_SIZE
                                }
                                
                                val thumbnail = Bitmap.createScaledBitmap(frameBitmap, thumbWidth, thumbHeight, true)
                                // Only the small scaled copy is kept; the full-size frame bitmap
                                // is recycled immediately.
                                frameBitmap.recycle()
                                
                                synchronized(thumbnails) {
                                    thumbnails[frameIndex] = thumbnail
                                }
                                
                                // Publishes a copy at every third index and at the last index, to
                                // limit state updates; other thumbnails appear with the next copy
                                // published, or with the full copy once all workers are done.
                                if (isActive && (frameIndex % 3 == 0 || frameIndex == totalFrames - 1)) {
                                    // Publishes a copy so the state never shares the map that
                                    // workers are still writing.
                                    val snapshot = synchronized(thumbnails) { thumbnails.toMap() }
                                    _state.update { it.copy(frameThumbnails = snapshot) }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to generate thumbnail for frame $frameIndex", e)
                        }
                    }
                }
            }
            // Waits for every worker before the final copy below is taken.
            jobs.forEach { it.join() }
        }
        // Workers finish out of order, so a thumbnail done after the last index's copy shows only now
        _state.update { it.copy(frameThumbnails = synchronized(thumbnails) { thumbnails.toMap() }) }
        
        Log.i(TAG, "Generated ${thumbnails.size} thumbnails")
    }
    
    /**
     * Uses update so the read-modify-write on the selection stays atomic. The index is not
     * range-checked, so any int can be toggled.
     */
    fun toggleFrameSelection(frameIndex: Int) {
        _state.update { s ->
            val current = s.selectedFrames.toMutableSet()
            if (frameIndex in current) {
                current.remove(frameIndex)
            } else {
                current.add(frameIndex)
            }
            s.copy(selectedFrames = current)
        }
    }
    
    fun selectAllFrames() {
        // Rebuilds the selection from totalFrames; with no file open, totalFrames is 0 and the
        // result is empty.
        _state.value = _state.value.copy(
            selectedFrames = (0 until _state.value.totalFrames).toSet()
        )
    }
    
    fun unselectAllFrames() {
        _state.value = _state.value.copy(selectedFrames = emptySet())
    }
    
    fun previewFrame(frameIndex: Int) {
        // Skips the work only if this frame is both the current index and already decoded; a
        // request still loading is started again.
        if (frameIndex == _state.value.previewFrameIndex && _state.value.framePreview != null) {
            return
        }
        
        val dec = decoder ?: return
        
        // The index is set before decoding, so a result that arrives after a newer request can be
        // recognised as stale.
        _state.value = _state.value.copy(
            previewFrameIndex = frameIndex,
            isLoadingPreview = true
        )
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val bitmap = dec.createFrameBitmap()
                if (bitmap == null) {
                    Log.e(TAG, "Failed to create bitmap for frame preview")
                    _state.value = _state.value.copy(isLoadingPreview = false)
                    return@launch
                }
                if (dec.decodeFrame(frameIndex, bitmap)) {
                    // A newer previewFrame call has changed the index meanwhile, so this result is
                    // dropped and the newer call owns isLoadingPreview.
                    if (_state.value.previewFrameIndex != frameIndex) {
                        bitmap.recycle()
                        return@launch
                    }
                    _state.value = _state.value.copy(
                        framePreview = bitmap,
                        isLoadingPreview = false
                    )
                    Log.i(TAG, "Frame $frameIndex preview loaded: ${bitmap.width}x${bitmap.height}")
                } else {
                    bitmap.recycle()
                    Log.e(TAG, "Failed to decode frame $frameIndex for preview")
                    _state.value = _state.value.copy(isLoadingPreview = false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to generate frame preview", e)
                _state.value = _state.value.copy(isLoadingPreview = false)
            }
        }
    }
    
    fun clearFramePreview() {
        // Recycles the shown preview before clearing it. The index -1 ensures the next
        // previewFrame for any valid frame decodes again.
        _state.value.framePreview?.recycle()
        _state.value = _state.value.copy(
            framePreview = null,
            previewFrameIndex = -1
        )
    }
    
    fun setAlignmentEnabled(enabled: Boolean) {
        _state.value = _state.value.copy(alignmentEnabled = enabled)
    }
    
    /**
     * Synchronous. Returns false when no stack has run, when no stacked data is stored, or when
     * the stacker throws.
     */
    fun exportStackedDNG(outputFd: Int, fileName: String): Boolean {
        val stacker = stacker ?: run {
            Log.e(TAG, "Stacker not initialized for DNG export")
            return false
        }
        
        val stackedRawData = _state.value.stackedRawData ?: run {
            Log.e(TAG, "No stacked data available for DNG export")
            return false
        }
        
        // Diagnostic statistics over every 100th 16-bit sample
        val buffer = java.nio.ByteBuffer.wrap(stackedRawData).order(ByteOrder.LITTLE_ENDIAN)
        val shortBuffer = buffer.asShortBuffer()
        var minVal = UShort.MAX_VALUE
        var maxVal = UShort.MIN_VALUE
        var sum = 0L
        var count = 0
        for (i in 0 until stackedRawData.size / 2 step 100) {
            // Reading the value as unsigned makes 0xFFFF count as 65535, not -1.
            val v = shortBuffer.get(i).toUShort()
            if (v < minVal) minVal = v
            if (v > maxVal) maxVal = v
            sum += v.toLong()
            count++
        }
        // Empty data gives a count of 0, so the average falls back to 0.0 instead of dividing by
        // zero.
        val avg = if (count > 0) sum.toDouble() / count else 0.0
        Log.i(TAG, "KOTLIN exportStackedDNG: data size=${stackedRawData.size}, min=$minVal, max=$maxVal, avg=${String.format("%.1f", avg)}, samples=$count")
        
        return try {
            stacker.exportStackedDNG(stackedRawData, outputFd, fileName)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to export stacked DNG", e)
            false
        }
    }
    
    fun stackFrames() {
        viewModelScope.launch {
            val dec = decoder ?: run {
                _state.value = _state.value.copy(error = "Decoder not initialized")
                return@launch
            }
            
            // Sorted, so the stacker receives ascending frame indices whatever order they were
            // toggled in.
            val selectedFrames = _state.value.selectedFrames.sorted().toIntArray()
            if (selectedFrames.isEmpty()) {
                _state.value = _state.value.copy(error = "No frames selected")
                return@launch
            }
            
            _state.value = _state.value.copy(
                error = null,
                stackProgress = 0f,
                stackStatus = "Initializing...",
                isStacking = true
            )
            
            try {
                // Cancel followed by join ensures no thumbnail worker is still using the decoder
                // when stacking begins.
                thumbnailJob?.cancel()
                thumbnailJob?.join()
                Log.i(TAG, "Thumbnail generation cancelled, starting stacking")
                
                withContext(Dispatchers.Default) {
                    // The new stacker replaces the field before init runs, so the field holds the
                    // new one even when init fails.
                    val currentStacker = BurstStacker().also { stacker?.release(); stacker = it }
                    if (!currentStacker.init(selectedFrames.size)) {
                        throw Exception("Failed to initialize stacker")
                    }
                    
                    // Progress can arrive while other updates are in flight; update merges each
                    // one atomically.
                    currentStacker.setProgressListener { progress, message ->
                        _state.update {
                            it.copy(
                                stackProgress = progress,
                                stackStatus = message
                            )
                        }
                    }
                    
                    currentStacker.setFrameIndices(selectedFrames)
                    
                    // Options and the alignment flag are read once here, so changes made during
                    // the run do not affect it.
                    currentStacker.setStackOptions(_state.value.stackOptions)
                    currentStacker.setAlignmentEnabled(_state.value.alignmentEnabled)
                    
                    val stackedRawDataLE = currentStacker.stackFrames()
                        ?: throw Exception("Stacking failed")
                    
                    // Diagnostic statistics over every 100th 16-bit sample
                    val buffer = java.nio.ByteBuffer.wrap(stackedRawDataLE).order(ByteOrder.LITTLE_ENDIAN)
                    val shortBuffer = buffer.asShortBuffer()
                    var minVal = UShort.MAX_VALUE
                    var maxVal = UShort.MIN_VALUE
                    var sum = 0L
                    var count = 0
                    // Same sampling as in exportStackedDNG, applied to the fresh result; only
                    // logged.
                    for (i in 0 until stackedRawDataLE.size / 2 step 100) {
                        val v = shortBuffer.get(i).toUShort()
                        if (v < minVal) minVal = v
                        if (v > maxVal) maxVal = v
                        sum += v.toLong()
                        count++
                    }
                    val avg = if (count > 0) sum.toDouble() / count else 0.0
                    Log.i(TAG, "KOTLIN stackFrames result: size=${stackedRawDataLE.size}, min=$minVal, max=$maxVal, avg=${String.format("%.1f", avg)}, samples=$count")
                    
                    // Expects 4 bytes per pixel for the decoder's width and height. A shorter
                    // buffer makes copyPixelsFromBuffer throw, which the catch reports as a
                    // stacking failure.
                    val previewBitmap = currentStacker.generatePreview()?.let {
                        Bitmap.createBitmap(dec.width, dec.height, Bitmap.Config.ARGB_8888).also { bmp ->
                            bmp.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(it))
                        }
                    } ?: run {
                        Log.w(TAG, "GPU preview failed, no preview available")
                        null
                    }
                    
                    // Setting canExport together with stackedRawData marks the point from which
                    // exportStackedDNG can succeed.
                    _state.value = _state.value.copy(
                        stackProgress = 1f,
                        stackStatus = "Complete!",
                        isStacking = false,
                        stackedRawData = stackedRawDataLE,
                        stackedPreview = previewBitmap,
                        canExport = true
                    )
                    
                    Log.i(TAG, "Stacking complete: ${stackedRawDataLE.size} bytes")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Stacking failed", e)
                // Leaves stackProgress and stackStatus at their last values; only error and
                // isStacking change.
                _state.value = _state.value.copy(
                    error = "Stacking failed: ${e.message}",
                    isStacking = false
                )
            }
        }
    }
    
    fun closeFile() {
        // The decoder goes first, so thumbnail workers are cancelled before their bitmaps are
        // recycled below.
        releaseDecoder()
        
        renderer?.release()
        renderer = null
        
        stacker?.release()
        stacker = null
        
        _state.value.frameThumbnails.values.forEach { it.recycle() }
        // Resets every field to the BurstStackState defaults, including the selection, the preview
        // and the stacked data.
        _state.value = BurstStackState()
    }
    
    override fun onCleared() {
        super.onCleared()
        closeFile()
    }
    
    // Cancels the thumbnail workers and closes the decoder once they have stopped.
    private fun releaseDecoder() {
        // Cleared first, so calls made after this point see no decoder, while running workers keep
        // their own captured reference.
        val oldDecoder = decoder
        decoder = null
        val oldJob = thumbnailJob
        thumbnailJob = null
        if (oldJob == null) {
            oldDecoder?.close()
        } else {
            oldJob.cancel()
            // Closing waits for the cancelled workers to finish. If the job has already completed,
            // the handler runs immediately.
            oldJob.invokeOnCompletion { oldDecoder?.close() }
        }
    }
}
