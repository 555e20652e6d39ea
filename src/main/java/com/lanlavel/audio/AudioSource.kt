/*
 * Wraps an AudioStorage with a display name and format, forwards frame reads to that storage and
 * frees it through a reference count once every holder has released it.
 */
package com.lanlavel.audio

import java.util.concurrent.atomic.AtomicInteger

class AudioSource(
    val displayName: String,
    val storage: AudioStorage,
    val sampleRate: Int = STANDARD_SAMPLE_RATE,
    val channels: Int = STANDARD_CHANNELS,
    val durationUs: Long = 0L
) {
    /**
     * Starts at 1 for the creator, so storage is freed only when release calls outnumber retain
     * calls.
     */
    private val retainCount = AtomicInteger(1)

    val totalFrames: Int get() = storage.totalFrames

    fun readFrames(startFrame: Int, frameCount: Int, output: ShortArray): Int {
        return storage.readFrames(startFrame, frameCount, output)
    }

    fun retain() {
        retainCount.incrementAndGet()
    }

    fun release() {
        if (retainCount.decrementAndGet() <= 0) {
            storage.release()
        }
    }

    companion object {
        const val STANDARD_SAMPLE_RATE = 48000
        const val STANDARD_CHANNELS = 2
        const val IN_MEMORY_THRESHOLD_FRAMES = 1440000 // 30s @ 48kHz
    }
}
