package com.lanlavel.audio

import android.util.Log
import com.lanlavel.timeline.model.AudioClip

/**
 * Offline audio mixer that mixes the active audio clips for each output frame.
 */
class AudioMixerOffline(
    private val sampleRate: Int = 48000,
    private val channels: Int = 2
) {
    companion object {
        private const val TAG = "AudioMixerOffline"
    }

    private val sources = mutableMapOf<String, AudioSource>()
    /**
     * The diagnostic log runs only on the first call per instance.
     */
    private var hasLoggedFirstMix = false
    
    fun registerSource(clipId: String, source: AudioSource) {
        sources[clipId] = source
    }
    
    fun unregisterSource(clipId: String) {
        sources.remove(clipId)
    }

    /**
     * Mix all active audio clips for a given output frame
     * 
     * @param outputFrameIndex Frame index in the output video
     * @param outputFps Output video frame rate
     * @param timelineStartUs Timeline position of output frame 0
     * @param activeAudioClips List of audio clips that are active at this timeline position
     * @param audioSources Map of clip ID to audio source; registered sources are used when empty
     * @return Mixed audio samples (16-bit PCM), or null if no audio available
     */
    fun mixFrameAudio(
        outputFrameIndex: Int,
        outputFps: Double,
        timelineStartUs: Long = 0L,
        activeAudioClips: List<AudioClip>,
        audioSources: Map<String, AudioSource> = emptyMap()
    ): ShortArray? {
        if (!hasLoggedFirstMix) {
            hasLoggedFirstMix = true
            // A non-empty audioSources replaces the registered map entirely. The two maps are
            // never merged.
            val effectiveSrc = if (audioSources.isNotEmpty()) audioSources else sources
            val missing = activeAudioClips.filter { !effectiveSrc.containsKey(it.id) }
            Log.i(TAG, "First mix: clips=${activeAudioClips.size}, sources=${effectiveSrc.size}" +
                if (missing.isNotEmpty()) ", MISSING sources: ${missing.map { it.id }}" else "")
        }

        // Calculate the timeline position for this frame
        val frameDurationUs = 1_000_000.0 / outputFps
        // Frame duration is kept fractional, so at 30 fps frame 30 starts at 1_000_000, as the
        // exporter and the frame resolver place it.
        val timelinePositionUs = timelineStartUs + (outputFrameIndex * frameDurationUs).toLong()
        
        // Calculate samples per frame
        val samplesPerFrame = (sampleRate.toDouble() / outputFps).toInt() * channels
        
        // Create a mixed buffer for this frame (int to prevent overflow)
        val mixBuffer = IntArray(samplesPerFrame)
        val readBuffer = ShortArray(samplesPerFrame)
        
        var hasAudio = false

        val effectiveSources = if (audioSources.isNotEmpty()) audioSources else sources
        
        activeAudioClips.forEach { clip ->
             // Check if clip is active (should be filtered already but safe to check)
            if (clip.muted || !clip.enabled) return@forEach
            // A clip covers the half-open range [timelinePositionUs, timelineEndUs). A frame
            // starting exactly at the end is skipped.
            if (timelinePositionUs < clip.timelinePositionUs || timelinePositionUs >= clip.timelineEndUs) return@forEach
            
            val source = effectiveSources[clip.id] ?: return@forEach
            
            // Calculate the source offset
            val relativeTimeUs = timelinePositionUs - clip.timelinePositionUs
            val sourceOffsetUs = clip.sourceInUs + relativeTimeUs
            
            val sourceFramePos = (sourceOffsetUs.toDouble() * sampleRate / 1_000_000.0).toInt()
            
            val framesRead = source.readFrames(sourceFramePos, samplesPerFrame / channels, readBuffer)
            if (framesRead <= 0) return@forEach
            
            // Set as soon as any source returns samples, even if that clip's volume is zero.
            hasAudio = true
            
            val volume = clip.volumeAtPosition(timelinePositionUs)
            
            val totalSamples = framesRead * channels
            for (i in 0 until totalSamples) {
                if (i < mixBuffer.size) {
                    mixBuffer[i] += (readBuffer[i] * volume).toInt()
                }
            }
        }
        
        // Returns null instead of a silent buffer when no clip contributed, so callers must supply
        // their own silence.
        if (!hasAudio) return null
        
        val outputBuffer = ShortArray(samplesPerFrame)
        for (i in mixBuffer.indices) {
            outputBuffer[i] = mixBuffer[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        
        return outputBuffer
    }

    /**
     * Release resources
     */
    fun release() {
        // Clears only the registered sources. Maps passed into mixFrameAudio are untouched.
        sources.clear()
    }
}
