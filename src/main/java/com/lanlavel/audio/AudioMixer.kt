package com.lanlavel.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.lanlavel.timeline.model.AudioClip
import java.util.concurrent.ConcurrentHashMap

/**
 * Real-time audio mixer for multi-track timeline playback.
 * Mixes audio from multiple sources (clips) in real-time synchronized with video frames.
 */
class AudioMixer {

    companion object {
        private const val TAG = "AudioMixer"
        private const val SAMPLE_RATE = 48000
        private const val CHANNELS = 2
    }

    private var audioTrack: AudioTrack? = null
    /**
     * Concurrent map so clips can be registered or removed from another thread while
     * writeMixedAudio looks sources up.
     */
    private val sources = ConcurrentHashMap<String, AudioSource>()
    private var isInitialized = false
    /** Fractional per-channel frame carried between writeMixedAudio calls. */
    private var frameRemainder = 0.0
    
    /**
     * Whether the AudioTrack is currently playing
     */
    val isPlaying: Boolean
        get() = audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING

    /**
     * Initialize the AudioTrack for playback. Safe to call multiple times —
     * will reinitialize if the track is missing.
     */
    fun initialize(): Boolean {
        // Returns early only when both the flag and the track are set. Any other state tears down
        // whatever track exists and builds a new one.
        if (isInitialized && audioTrack != null) return true
        
        // Clean up any existing broken track
        try {
            audioTrack?.stop()
            audioTrack?.release()
        } catch (_: Exception) {}
        audioTrack = null
        isInitialized = false

        // Same channel config as AudioPlayer: STEREO when channels=2
        val channelConfig = if (CHANNELS == 1) {
            AudioFormat.CHANNEL_OUT_MONO
        } else {
            AudioFormat.CHANNEL_OUT_STEREO
        }

        return try {
            val minBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // The buffer is sized in bytes at four times the platform minimum for this rate and
            // channel mask, so more audio can be queued before playback runs dry.
            val bufferSize = minBufferSize * 4

            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(channelConfig)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            isInitialized = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioMixer", e)
            false
        }
    }

    /**
     * Register an audio source (audio clip) with the mixer
     */
    fun registerSource(clipId: String, source: AudioSource) {
        sources[clipId] = source
    }

    /**
     * Unregister an audio source
     */
    fun unregisterSource(clipId: String) {
        sources.remove(clipId)
    }

    /**
     * Prepare AudioTrack for playback: pause if playing, flush, and fill the
     * buffer with two frames of silence. Does not call play().
     */
    fun prepareForPlayback(videoFps: Double) {
        val track = audioTrack ?: return
        // AudioTrack ignores flush() while playing, so the track is paused first. It stays paused
        // and the caller must start it.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.pause()
        track.flush()
        // Pre-fill the buffer with silence
        val samplesPerFrame = ((SAMPLE_RATE.toDouble() / videoFps) * CHANNELS).toInt()
        // This is two video frames of interleaved silence. For example, at 30 fps a frame is 48000
        // / 30 * 2 = 3200 samples, so 6400 zero samples are written.
        val silenceSamples = ShortArray(samplesPerFrame * 2)
        track.write(silenceSamples, 0, silenceSamples.size)
    }

    /**
     * Start playback
     */
    fun play() {
        val track = audioTrack ?: return
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
            track.play()
        }
    }

    /**
     * Pause playback
     */
    fun pause() {
        val track = audioTrack ?: return
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause()
        }
    }

    /**
     * Handle a seek to the given timeline position.
     * Only flushes the AudioTrack when it is not playing.
     */
    fun seekTo(timelinePositionUs: Long) {
        // Flush the AudioTrack buffer so stale audio data doesn't play
        val track = audioTrack
        // flush() has no effect on a playing track, so a seek during playback keeps the queued
        // audio. flushAndResume is the call that discards it.
        if (track != null && track.playState != AudioTrack.PLAYSTATE_PLAYING) {
            track.flush()
        }
    }

    /**
     * If playing, pause, flush the AudioTrack and resume play().
     */
    fun flushAndResume() {
        val track = audioTrack ?: return
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            // Pause before flush so the queued data is really dropped, then restart.
            track.pause()
            track.flush()
            track.play()
        }
    }

    /**
     * Mix and write audio for the current frame.
     * 
     * @param timelinePositionUs Current timeline position in microseconds
     * @param videoFps Video frame rate (used to calculate samples per frame)
     * @param activeAudioClips Audio clips that are currently active at this timeline position
     */
    fun writeMixedAudio(
        timelinePositionUs: Long,
        videoFps: Double,
        activeAudioClips: List<AudioClip>
    ) {
        val track = audioTrack ?: return
        if (!isInitialized) return

        // Calculate samples per frame
        val exactFrames = SAMPLE_RATE.toDouble() / videoFps + frameRemainder
        val wholeFrames = exactFrames.toInt()
        frameRemainder = exactFrames - wholeFrames
        val samplesPerFrame = wholeFrames * CHANNELS

        // Create a mixed buffer for this frame
        val mixBuffer = IntArray(samplesPerFrame)
        // samplesPerFrame counts interleaved samples for whole per-channel frames; the fraction is
        // carried to the next call. For example, at 29.97 fps it alternates between 3202 and 3204.
        val readBuffer = ShortArray(samplesPerFrame)

        // Mix all active audio sources
        for (clip in activeAudioClips) {
            val source = sources[clip.id] ?: continue
            if (clip.muted || !clip.enabled) continue

            // Calculate the source offset
            val relativeTimeUs = timelinePositionUs - clip.timelinePositionUs
            val sourceOffsetUs = clip.sourceInUs + relativeTimeUs
            // The position is in per-channel frames. For example, sourceInUs 1_000_000 plus
            // 500_000 into the clip gives 1.5 s * 48000 = 72000.
            val sourceFramePos = (sourceOffsetUs * SAMPLE_RATE.toDouble() / 1_000_000.0).toInt()

            // Read samples from source
            val framesRead = source.readFrames(sourceFramePos, samplesPerFrame / CHANNELS, readBuffer)
            // readFrames is asked for per-channel frames, and its result is multiplied by
            // CHANNELS, so it counts frames, not shorts. Zero or less means there is nothing to
            // mix.
            if (framesRead <= 0) continue

            // Get volume at current position
            val volume = clip.volumeAtPosition(timelinePositionUs)

            // Mix into buffer
            val totalSamples = framesRead * CHANNELS
            for (i in 0 until totalSamples) {
                // Keeps a read longer than the buffer from indexing past the mix buffer.
                if (i < mixBuffer.size) {
                    // Summing into Ints lets several clips go past the 16-bit range without
                    // wrapping. The sum is clamped on output.
                    mixBuffer[i] += (readBuffer[i] * volume).toInt()
                }
            }
        }

        // Convert mixed buffer to short array and write to AudioTrack
        val outputBuffer = ShortArray(samplesPerFrame)
        // The sum is clamped to 16 bits; for example, two clips at 30000 give 60000, which is
        // written as 32767. A frame is written even when no clip contributed, so the track
        // receives silence instead of running empty.
        for (i in mixBuffer.indices) {
            // Clamp to Short range
            outputBuffer[i] = mixBuffer[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        // Write to AudioTrack
        track.write(outputBuffer, 0, outputBuffer.size)
    }

    /**
     * Release resources
     */
    fun release() {
        try {
            audioTrack?.stop()
            audioTrack?.release()
        } catch (_: Exception) {}
        audioTrack = null
        // Sources are dropped as well, so after initialize() clips must be registered again.
        sources.clear()
        isInitialized = false
    }
}
