package com.lanlavel.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.lanlavel.decoder.AudioData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Audio player that plays audio data synchronized with video frames.
 * Uses AudioTrack for playback and manages sample position
 * based on video frame index.
 */
class AudioPlayer {

    companion object {
        private const val TAG = "AudioPlayer"
    }

    private var audioTrack: AudioTrack? = null
    private var audioData: AudioData? = null
    private var samplesPerFrame: Int = 0
    private var currentSamplePosition: Int = 0
    private var isInitialized = false

    /**
     * Whether the AudioTrack is currently playing
     */
    val isPlaying: Boolean
        get() = audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING

    /**
     * Check if audio is available
     */
    val hasAudio: Boolean
        get() = isInitialized && audioData != null

    /**
     * Initialize the audio player with audio data.
     * @param audio The audio data to play
     * @param videoFps The video frame rate (used to calculate samples per frame)
     */
    suspend fun initialize(
        audio: AudioData,
        videoFps: Double
    ): Boolean = withContext(Dispatchers.IO) {
        // Drops any previous track and data first, so a failed call leaves the player empty rather
        // than holding old audio.
        release()

        if (!audio.valid || audio.samples.isEmpty()) {
            Log.i(TAG, "No valid audio data")
            return@withContext false
        }

        try {
            // Set before the track is built. The catch path calls release(), which clears it
            // again.
            audioData = audio
            
            // Calculate samples per frame
            // For 44100 Hz, 30 fps, stereo: 44100 / 30 * 2 = 2940 samples per frame
            samplesPerFrame = (audio.sampleRate / videoFps).toInt() * audio.channels
            
            Log.i(TAG, "Samples per frame: $samplesPerFrame (${audio.sampleRate}Hz / ${videoFps}fps * ${audio.channels}ch)")

            // Calculate buffer size (use 4x minimum)
            val channelConfig = if (audio.channels == 1) {
                AudioFormat.CHANNEL_OUT_MONO
            } else {
                AudioFormat.CHANNEL_OUT_STEREO
            }

            val minBufferSize = AudioTrack.getMinBufferSize(
                audio.sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // The buffer is sized in bytes at four times the platform minimum for this rate and
            // channel mask.
            val bufferSize = minBufferSize * 4

            // Create AudioTrack
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(audio.sampleRate)
                        .setChannelMask(channelConfig)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            isInitialized = true
            // Playback restarts from the first sample after every initialize.
            currentSamplePosition = 0

            Log.i(TAG, "AudioPlayer initialized: ${audio.sampleRate}Hz, ${audio.channels}ch, ${audio.samples.size} samples")
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioPlayer", e)
            release()
            return@withContext false
        }
    }

    /**
     * Start audio playback
     */
    fun play() {
        val track = audioTrack ?: return
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
            track.play()
            Log.d(TAG, "Audio playback started")
        }
    }

    /**
     * Pause audio playback
     */
    fun pause() {
        val track = audioTrack ?: return
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause()
            Log.d(TAG, "Audio playback paused")
        }
    }

    /**
     * Set the playback volume (0.0 to 1.0)
     */
    fun setVolume(volume: Float) {
        // Out-of-range values are clamped; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val clampedVolume = volume.coerceIn(0f, 1f)
        audioTrack?.setVolume(clampedVolume)
        Log.d(TAG, "Volume set to $clampedVolume")
    }

    /**
     * Stop playback and reset position
     */
    fun stop() {
        // Pauses and flushes instead of calling stop(), which leaves the track reusable so play()
        // can start it again.
        audioTrack?.apply {
            pause()
            flush()
        }
        currentSamplePosition = 0
    }

    /**
     * Seek to a specific frame position
     */
    fun seekToFrame(frameIndex: Int) {
        // The target sample is frameIndex * samplesPerFrame, clamped to the data length. For
        // example, frame 100 at 2940 samples per frame gives 294000.
        val audio = audioData ?: return
        val track = audioTrack ?: return

        // Captured before pausing, because pause() changes the play state read here.
        val wasPlaying = track.playState == AudioTrack.PLAYSTATE_PLAYING
        
        // Calculate sample position for this frame
        currentSamplePosition = (frameIndex * samplesPerFrame).coerceIn(0, audio.samples.size)

        // Flush and restart if playing
        track.apply {
            // flush() only discards data on a paused track, so the track is paused first.
            pause()
            flush()
            if (wasPlaying) {
                play()
            }
        }

        Log.d(TAG, "Seeked to frame $frameIndex (sample position: $currentSamplePosition)")
    }

    /**
     * Write audio for the next frame(s).
     * @param frameCount Number of frames to write (usually 1, but can be more for catching up)
     * @return true if data was written successfully
     */
    suspend fun writeFrameAudio(frameCount: Int = 1): Boolean = withContext(Dispatchers.IO) {
        val audio = audioData ?: return@withContext false
        val track = audioTrack ?: return@withContext false

        // At the end of the data there is nothing to write, which is reported as false.
        if (currentSamplePosition >= audio.samples.size) {
            // End of audio
            return@withContext false
        }

        // Calculate how many samples to write
        val samplesToWrite = (samplesPerFrame * frameCount).coerceAtMost(
            audio.samples.size - currentSamplePosition
        )

        // The last call writes only the remainder. For example, 3 frames at 2940 with 5000 samples
        // left writes 5000. Zero or less means nothing is sent.
        if (samplesToWrite <= 0) {
            return@withContext false
        }

        // Write samples to AudioTrack
        val written = track.write(
            audio.samples,
            currentSamplePosition,
            samplesToWrite
        )

        // write() can return a negative error code or accept fewer samples than requested. The
        // position advances only by what was accepted.
        if (written > 0) {
            currentSamplePosition += written
        }

        return@withContext written > 0
    }

    /**
     * Get the current progress of audio playback (0.0 to 1.0)
     */
    fun getProgress(): Float {
        val audio = audioData ?: return 0f
        if (audio.samples.isEmpty()) return 0f
        // This is the fraction of samples handed to the track, not of audio actually heard.
        return currentSamplePosition.toFloat() / audio.samples.size
    }

    /**
     * Release resources
     */
    fun release() {
        // stop() throws IllegalStateException on a track that never initialized. Catching it still
        // lets the fields below be reset.
        try {
            audioTrack?.apply {
                stop()
                release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing AudioTrack", e)
        }

        audioTrack = null
        audioData = null
        isInitialized = false
        currentSamplePosition = 0

        Log.d(TAG, "AudioPlayer released")
    }
}
