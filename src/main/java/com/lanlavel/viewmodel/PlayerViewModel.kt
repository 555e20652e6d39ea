package com.lanlavel.viewmodel

import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavel.audio.AudioPlayer
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.getMetadata
import com.lanlavel.export.GpuExporter
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ViewModel for MCRAW player state management
 * 
 * Handles:
 * - File state (open/close)
 * - Playback state (play/pause/seek)
 * - Frame display (bitmap)
 * - UI state (loading, errors)
 */
class PlayerViewModel : ViewModel() {
    
    internal val decoder = NativeDecoder()
    
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()
    
    
    // Audio player
    private val audioPlayer = AudioPlayer()
    private var audioJob: Job? = null

    // File descriptor for the opened file
    internal var fileDescriptor: ParcelFileDescriptor? = null

    // Reusable bitmap for CPU frame decoding
    private var frameBitmap: Bitmap? = null
    
    // Playback coroutine
    private var playbackJob: Job? = null

    // Instance-level guard against concurrent openFile() calls.
    @Volatile
    private var isOpening = false

    // Guard against double-close
    private var isClosed = false

    // GPU preview exporter
    internal var previewExporter: GpuExporter? = null
    // Buffer backing the GPU preview exporter
    internal var previewBuffer: ByteBuffer? = null

    // Serializes GPU preview work on a dedicated thread
    private val gpuMutex = Mutex()
    /**
     * There is a single daemon thread, so GPU work runs in order and does not keep the process
     * alive.
     */
    private val gpuDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "GpuPreviewThread").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    override fun onCleared() {
        super.onCleared()
        closeFile()
        gpuDispatcher.close()
    }
    
    // MARK: - File Management
    
    fun openFile(uriString: String) {
        // Check via state (which is only modified on main thread, safe)
        if (_state.value.isFileOpen) return
        // Return silently if another open is in progress on this ViewModel.
        if (isOpening) {
            Log.d("PlayerViewModel", "openFile: skipping, another open is in progress")
            return
        }
        // The flag is set before the launch, so a second call made before the coroutine runs
        // returns at the guard. The finally block clears it on every path.
        isOpening = true
        // Re-arms closeFile after an earlier close.
        isClosed = false

        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(isLoading = true, error = null)

                // Open the file in the native decoder, from the descriptor the opener left in
                // FileDescriptorHolder. Without one the open counts as a failure.
                val success = openFileDescriptor()

                if (!success) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = "Failed to decode MCRAW file"
                    )
                    // This early return still runs the finally block, which resets isOpening.
                    return@launch
                }

                // frameBitmap must exist before the first decode, because decodeFrameInternal
                // returns null without it.
                val metadata = decoder.getMetadata()
                // Create bitmap for CPU fallback
                frameBitmap = decoder.createFrameBitmap()

                // Decode the first frame
                val bitmap = withContext(Dispatchers.Default) {
                    decodeFrameInternal(0)
                }

                // Open GPU preview exporter on its dedicated thread
                if (metadata != null) {
                    val fdVal = fileDescriptor?.fd ?: -1
                    if (fdVal >= 0) {
                        // The exporter is built on the GPU thread, the same thread that later
                        // decodes with it and releases it.
                        withContext(gpuDispatcher) {
                            initGpuPreviewExporter(metadata, fdVal)
                        }
                    }
                }
                
                // Load audio if available
                if (metadata?.hasAudio == true) {
                    Log.i("PlayerViewModel", "Loading audio: ${metadata.audioSampleRate}Hz, ${metadata.audioChannels}ch")
                    val pcmData = loadAudioData()
                    if (pcmData != null) {
                        val audioOk = audioPlayer.initialize(pcmData, metadata.fps)
                        Log.i("PlayerViewModel", "Audio initialized: $audioOk")
                    }
                }
                
                // isFileOpen turns true only after every step above has finished. An exception
                // skips this and leaves it false.
                _state.value = _state.value.copy(
                    isLoading = false,
                    isFileOpen = true,
                    metadata = metadata,
                    currentFrame = 0,
                    currentBitmap = bitmap,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Error: ${e.message}"
                )
            } finally {
                // Reset opening guard
                isOpening = false
            }
        }
    }
    
    fun closeFile() {
        // closeFile also runs from onCleared, and this flag makes a second call a no-op.
        if (isClosed) return
        isClosed = true
        isOpening = false

        stopPlayback()
        audioPlayer.release()

        // Release the GPU preview exporter on its own thread
        val exporterToClose = previewExporter
        // The fields are cleared before release is queued, so GPU decodes that start afterwards
        // find no exporter and take their fallback.
        previewExporter = null
        previewBuffer = null

        if (exporterToClose != null) {
            CoroutineScope(gpuDispatcher).launch {
                releaseGpuExporter(exporterToClose)
            }
        }

        frameBitmap?.recycle()
        frameBitmap = null

        // Close the file descriptor
        fileDescriptor?.close()
        fileDescriptor = null

        // Everything, including render mode and settings, returns to PlayerState defaults.
        _state.value = PlayerState()
    }
    
    // MARK: - Render Mode
    
    fun setRenderMode(mode: RenderMode) {
        // Setting the current mode again changes nothing and keeps the existing bitmap.
        if (_state.value.renderMode == mode) return
        _state.value = _state.value.copy(renderMode = mode)
        // Re-create bitmap for the new mode if file is open
        if (mode == RenderMode.CPU && _state.value.isFileOpen) {
            // CPU mode decodes into frameBitmap, so a new one is made when switching while a file
            // is open.
            frameBitmap = decoder.createFrameBitmap()
        }
    }

    fun setGpuReady(ready: Boolean) {
        _state.value = _state.value.copy(gpuReady = ready)
    }
    
    // MARK: - Playback Control
    
    fun togglePlayback() {
        if (_state.value.isPlaying) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }
    
    fun startPlayback() {
        if (!_state.value.isFileOpen) return
        val metadata = _state.value.metadata ?: return

        // Restart from frame 0 when at the end
        if (_state.value.currentFrame >= metadata.frameCount - 1) {
            _state.value = _state.value.copy(currentFrame = 0)
            seekToFrame(0)
        }


        // GPU mode: Delay playback until first frame is actually on screen
        if (_state.value.renderMode == RenderMode.GPU && !_state.value.hasPlayedOnce) {
            _state.value = _state.value.copy(isWaitingForFirstFrame = true, hasPlayedOnce = true)
            return
        }
        
        // Start actual audio and playback (CPU mode or already waited for first frame)
        startPlaybackInternal()
    }
    
    /**
     * Called when the first GPU frame is actually on screen.
     * This triggers audio + frame advancement loop start.
     */
    fun onFirstFrameRendered() {
        // Render callbacks that arrive when no start is pending are ignored, so they cannot start
        // playback on their own.
        if (!_state.value.isWaitingForFirstFrame) return
        
        _state.value = _state.value.copy(isWaitingForFirstFrame = false)
        startPlaybackInternal()
    }
    
    /**
     * Internal method that actually starts audio and the playback loop.
     */
    private fun startPlaybackInternal() {
        if (!_state.value.isFileOpen) return
        val metadata = _state.value.metadata ?: return
        
        _state.value = _state.value.copy(isPlaying = true, isWaitingForFirstFrame = false)

        // Start audio if available
        if (audioPlayer.hasAudio) {
            audioPlayer.play()
            // Start audio feed coroutine
            audioJob?.cancel()
            audioJob = viewModelScope.launch(Dispatchers.IO) {
                // The audio feed runs only while isPlaying is true, so pausing or stopping also
                // ends this loop.
                while (isActive && _state.value.isPlaying) {
                    audioPlayer.writeFrameAudio(2) // Write 2 frames of audio at a time
                    delay(16)
                }
            }
        }
        
        // Frame clock based on system time
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch {
            // isPlaying is already true when this coroutine runs, and the loop below exits as soon
            // as it turns false.
            _state.value = _state.value.copy(isPlaying = true, isWaitingForFirstFrame = false)
            
            val startTimeMs = System.currentTimeMillis()
            val startFrame = _state.value.currentFrame
            
            while (isActive && _state.value.isPlaying) {
                val currentState = _state.value
                val speed = currentState.playbackSpeed.value.toDouble()
                val effectiveFps = metadata.fps * speed
                val msPerFrame = 1000.0 / effectiveFps
                val elapsedMs = System.currentTimeMillis() - startTimeMs
                
                // Calculate which frame we should be on
                val targetFrame = startFrame + (elapsedMs / msPerFrame).toInt()
                
                // The last index, frameCount - 1, counts as the end, matching the rewind check in
                // startPlayback.
                if (targetFrame >= metadata.frameCount - 1) {
                    // Reached end - check looping
                    if (currentState.isLooping) {
                        // Loop back to start
                        if (audioPlayer.hasAudio) {
                            audioPlayer.seekToFrame(0)
                        }
                        // currentFrame must be 0 before the restart, because the new job reads it
                        // as its startFrame. Otherwise it would start at the end and stop again at
                        // once.
                        _state.value = _state.value.copy(currentFrame = 0)
                        // Restart playback from beginning
                        startPlaybackInternal()
                        return@launch
                    } else {
                        // Stop at end
                        _state.value = _state.value.copy(
                            isPlaying = false,
                            currentFrame = metadata.frameCount - 1
                        )
                        audioPlayer.pause()
                        break
                    }
                }
                
                // Update frame and decode it
                if (targetFrame > currentState.currentFrame) {
                    val newFrame = targetFrame.coerceAtMost(metadata.frameCount - 1)
                        
                        // Decode bitmap off the main thread for CPU mode
                        if (_state.value.renderMode == RenderMode.CPU) {
                            val bitmap = withContext(Dispatchers.Default) {
                                decodeFrameInternal(newFrame)
                            }
                            _state.value = _state.value.copy(currentFrame = newFrame, currentBitmap = bitmap)
                        } else {
                            // GPU mode: only update currentFrame.
                            _state.value = _state.value.copy(currentFrame = newFrame)
                        }
                }
                
                // Short delay to prevent tight loop
                delay(1)
            }
        }
    }
    
    fun pausePlayback() {
        playbackJob?.cancel()
        audioJob?.cancel()
        audioPlayer.pause()
        // Clearing isWaitingForFirstFrame cancels any pending GPU start, because
        // onFirstFrameRendered then returns early.
        _state.value = _state.value.copy(isPlaying = false, isWaitingForFirstFrame = false)
    }
    
    private fun stopPlayback() {
        playbackJob?.cancel()
        playbackJob = null
        audioJob?.cancel()
        audioJob = null
        audioPlayer.stop()
    }
    
    // MARK: - Seeking
    
    fun seekToProgress(progress: Float) {
        val metadata = _state.value.metadata ?: return
        // progress maps onto 0 to frameCount - 1, so with 101 frames, 0.5 gives frame 50. Values
        // outside 0 to 1 are clamped.
        val frameIndex = ((metadata.frameCount - 1) * progress).toInt()
            .coerceIn(0, metadata.frameCount - 1)
        seekToFrame(frameIndex)
    }
    
    /**
     * Seek to a specific frame.
     * @param generatePreview If true, decodes the frame bitmap even in GPU mode. If false (scrubbing), GPU mode only updates the frame index.
     */
    fun seekToFrame(frameIndex: Int, generatePreview: Boolean = false) {
        if (!_state.value.isFileOpen) return
        val metadata = _state.value.metadata ?: return

        val targetFrame = frameIndex.coerceIn(0, metadata.frameCount - 1)
        
        viewModelScope.launch {
            val wasPlaying = _state.value.isPlaying
            // Playback is paused for the seek and restarted afterwards, so the clock restarts from
            // the new frame. Resuming through startPlayback keeps its end-of-file rewind.
            if (wasPlaying) {
                pausePlayback()
            }
            
            // Seek audio to match
            if (audioPlayer.hasAudio) {
                audioPlayer.seekToFrame(targetFrame)
            }
            
            // generatePreview forces a bitmap decode even in GPU mode.
            if (_state.value.renderMode == RenderMode.CPU || generatePreview) {
                val bitmap = withContext(Dispatchers.Default) {
                    decodeFrameInternal(targetFrame)
                }
                _state.value = _state.value.copy(
                    currentFrame = targetFrame,
                    currentBitmap = bitmap
                )
            } else {
                // GPU scrubbing: just update the frame index
                _state.value = _state.value.copy(currentFrame = targetFrame)
            }
            
            if (wasPlaying) {
                startPlayback()
            }
        }
    }
    
    fun stepForward() {
        val metadata = _state.value.metadata ?: return
        val nextFrame = (_state.value.currentFrame + 1)
            .coerceAtMost(metadata.frameCount - 1)
        seekToFrame(nextFrame)
    }
    
    fun stepBackward() {
        val prevFrame = (_state.value.currentFrame - 1).coerceAtLeast(0)
        seekToFrame(prevFrame)
    }
    
    fun skipForward(seconds: Int = 5) {
        val metadata = _state.value.metadata ?: return
        // The frame count is truncated, so 5 s at 29.97 fps skips 149 frames.
        val framesToSkip = (seconds * metadata.fps).toInt()
        val targetFrame = (_state.value.currentFrame + framesToSkip)
            .coerceAtMost(metadata.frameCount - 1)
        seekToFrame(targetFrame)
    }
    
    fun skipBackward(seconds: Int = 5) {
        val metadata = _state.value.metadata ?: return
        val framesToSkip = (seconds * metadata.fps).toInt()
        val targetFrame = (_state.value.currentFrame - framesToSkip)
            .coerceAtLeast(0)
        seekToFrame(targetFrame)
    }
    
    // MARK: - Controls Visibility
    
    fun toggleControls() {
        _state.value = _state.value.copy(showControls = !_state.value.showControls)
    }
    
    fun showControls() {
        _state.value = _state.value.copy(showControls = true)
    }
    
    fun hideControls() {
        _state.value = _state.value.copy(showControls = false)
    }
    
    // MARK: - Cache Stats
    
    fun updateCacheHitRate(rate: Float) {
        _state.value = _state.value.copy(cacheHitRate = rate)
    }
    
    // MARK: - Playback Settings
    
    fun setPlaybackSpeed(speed: PlaybackSpeed) {
        _state.value = _state.value.copy(playbackSpeed = speed)
    }
    
    fun cyclePlaybackSpeed() {
        val speeds = PlaybackSpeed.entries
        val currentIndex = speeds.indexOf(_state.value.playbackSpeed)
        // After the last speed, the cycle wraps back to the first.
        val nextIndex = (currentIndex + 1) % speeds.size
        setPlaybackSpeed(speeds[nextIndex])
    }
    
    fun toggleLoop() {
        _state.value = _state.value.copy(isLooping = !_state.value.isLooping)
    }
    
    fun setLooping(enabled: Boolean) {
        _state.value = _state.value.copy(isLooping = enabled)
    }
    
    // MARK: - Display / Filter Settings
    
    fun setBrightness(value: Float) {
        _state.value = _state.value.copy(brightness = value.coerceIn(0f, 1f))
    }
    
    fun adjustBrightness(delta: Float) {
        // A negative stored brightness is treated as 0.5 before the delta is added.
        val current = if (_state.value.brightness < 0f) 0.5f else _state.value.brightness
        val newValue = (current + delta).coerceIn(0f, 1f)
        _state.value = _state.value.copy(brightness = newValue)
    }
    
    // MARK: - Audio Settings
    
    fun setVolume(value: Float) {
        _state.value = _state.value.copy(volume = value.coerceIn(0f, 1f))
        if (audioPlayer.hasAudio) {
            audioPlayer.setVolume(value)
        }
    }
    
    fun adjustVolume(delta: Float) {
        val newValue = (_state.value.volume + delta).coerceIn(0f, 1f)
        setVolume(newValue)
    }
    
    // MARK: - Preview Generation
    
    /**
     * Frame decode through the GPU preview exporter.
     * Runs under the GPU mutex on the dedicated GPU thread.
     */
    internal suspend fun decodeFrameGpu(frameIndex: Int, maxHeight: Int? = null): Bitmap? {
        if (previewExporter == null) return null
        val metadata = _state.value.metadata ?: return null
        
        return gpuMutex.withLock {
            withContext(gpuDispatcher) {
                val exporter = previewExporter ?: return@withContext null
                decodeFrameGpuBitmap(exporter, frameIndex, metadata, maxHeight)
            }
        }
    }
    
    /**
     * The result is the shared frameBitmap, which the next decode overwrites. Callers that keep a
     * frame copy it first.
     */
    internal fun decodeFrameInternal(frameIndex: Int): Bitmap? {
        val bitmap = frameBitmap ?: return null
        val success = decoder.decodeFrame(frameIndex, bitmap)
        return if (success) bitmap else null
    }

    /**
     * Generate a small thumbnail for the timeline scrubber.
     * Uses GPU downsampling when available, otherwise software decode.
     * Returns a bitmap scaled so the larger dimension equals maxSize.
     */
    suspend fun generateThumbnail(frameIndex: Int, maxSize: Int = 128): Bitmap? {
        if (!_state.value.isFileOpen) return null
        val metadata = _state.value.metadata ?: return null
        val targetFrame = frameIndex.coerceIn(0, metadata.frameCount - 1)

        // Thumbnails share the GPU mutex and thread with decodeFrameGpu, so the exporter serves
        // one caller at a time.
        return gpuMutex.withLock {
            withContext(gpuDispatcher) {
                try {
                    val exporter = previewExporter
                    if (exporter != null) {
                        val result = exporter.decodeFrameDownsampled(targetFrame, maxSize)
                        if (result != null) {
                            val bmp = Bitmap.createBitmap(result.width, result.height, Bitmap.Config.ARGB_8888)
                            // result.data is copied byte for byte, so it must hold width * height
                            // * 4 bytes in the bitmap's own layout. A shorter array throws and is
                            // caught below.
                            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(result.data))
                            return@withContext bmp
                        }
                    }
                    
                    val width = metadata.width
                    val height = metadata.height
                    // The longer side becomes maxSize, so 1920x1080 at 128 gives 128x72.
                    val scale = maxSize.toFloat() / maxOf(width, height).toFloat()
                    val scaledWidth = (width * scale).toInt()
                    val scaledHeight = (height * scale).toInt()

                    // The fallback decodes into its own full-size bitmap, leaving the shared
                    // frameBitmap untouched.
                    val fullBmp = decoder.createFrameBitmap() ?: return@withContext null
                    val decoded = decoder.decodeFrame(targetFrame, fullBmp)
                    if (!decoded) {
                        fullBmp.recycle()
                        return@withContext null
                    }

                    val thumb = Bitmap.createScaledBitmap(fullBmp, scaledWidth, scaledHeight, true)
                    // createScaledBitmap may return the source bitmap itself, and that one must
                    // not be recycled.
                    if (thumb !== fullBmp) fullBmp.recycle()
                    thumb
                } catch (e: Exception) {
                    Log.e("PlayerViewModel", "Failed to generate thumbnail for frame $frameIndex", e)
                    null
                }
            }
        }
    }
    
    /**
     * Generate a 480p preview of the given frame.
     * Uses the GPU path when available, otherwise falls back to software decode.
     */
    suspend fun generatePreview480p(frameIndex: Int): Bitmap? {
        if (!_state.value.isFileOpen) return null
        val metadata = _state.value.metadata ?: return null
        val targetFrame = frameIndex.coerceIn(0, metadata.frameCount - 1)

        // Try GPU path first
        val gpuResult = decodeFrameGpu(targetFrame, 480)
        if (gpuResult != null) return gpuResult

        // Fallback to software path
        return withContext(Dispatchers.IO) {
            try {
                // Decodes into its own bitmap, leaving the shared frameBitmap untouched.
                val original = decoder.createFrameBitmap() ?: return@withContext null
                if (!decoder.decodeFrame(targetFrame, original)) {
                    original.recycle()
                    return@withContext null
                }
                // As on the GPU path, the width is truncated, not rounded to even, so 1920x1080
                // gives 853x480.
                if (metadata.height > 480) {
                    val scale = 480f / metadata.height
                    val width = (metadata.width * scale).toInt()
                    val height = 480
                    val scaled = Bitmap.createScaledBitmap(original, width, height, true)
                    if (scaled !== original) original.recycle()
                    scaled
                } else {
                    original
                }
            } catch (e: Exception) {
                Log.e("PlayerViewModel", "Failed to generate 480p preview", e)
                null
            }
        }
    }
    
    /**
     * Generate a full-resolution preview of the given frame.
     * Uses the GPU path when available, otherwise falls back to software decode.
     */
    suspend fun generatePreviewFullRes(frameIndex: Int): Bitmap? {
        if (!_state.value.isFileOpen) return null
        val metadata = _state.value.metadata ?: return null
        val targetFrame = frameIndex.coerceIn(0, metadata.frameCount - 1)

        // Try GPU path first
        val gpuResult = decodeFrameGpu(targetFrame)
        if (gpuResult != null) return gpuResult

        // Fallback to software path
        return withContext(Dispatchers.IO) {
            try {
                val bitmap = decoder.createFrameBitmap() ?: return@withContext null
                if (decoder.decodeFrame(targetFrame, bitmap)) bitmap else { bitmap.recycle(); null }
            } catch (e: Exception) {
                Log.e("PlayerViewModel", "Failed to generate full res preview", e)
                null
            }
        }
    }
    
    /**
     * Extract a single frame to DNG file.
     * 
     * @param frameIndex Frame to extract (0-based)
     * @param outputFd Output file descriptor
     * @return true if extraction succeeded
     */
    suspend fun extractFrameToDng(frameIndex: Int, outputFd: Int): Boolean {
        if (!_state.value.isFileOpen) return false
        
        return withContext(Dispatchers.IO) {
            try {
                decoder.extractFrameToDng(frameIndex, outputFd)
            } catch (e: Exception) {
                Log.e("PlayerViewModel", "Failed to extract frame $frameIndex to DNG", e)
                false
            }
        }
    }
    
    companion object {
        private const val TAG = "PlayerViewModel"
    }
}
