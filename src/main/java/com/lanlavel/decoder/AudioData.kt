package com.lanlavel.decoder

/**
 * Decoded audio data from MCRAW files
 */
data class AudioData(
    val samples: ShortArray,    // Interleaved PCM samples (signed 16-bit)
    val sampleRate: Int,        // Sample rate in Hz
    val channels: Int,          // Number of channels
    val durationUs: Long,       // Duration in microseconds
    val valid: Boolean
) {
    /**
     * Integer division truncates, so 1_999_999 µs gives 1999 ms.
     */
    val durationMs: Long get() = durationUs / 1000
    val durationSeconds: Double get() = durationUs / 1_000_000.0
    /**
     * Frames per channel from interleaved samples: 96000 stereo samples give 48000. Zero channels
     * yields 0 instead of dividing by zero.
     */
    val sampleCount: Int get() = if (channels > 0) samples.size / channels else 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioData) return false
        // Arrays are compared by content. hashCode uses the same three fields, so equal objects
        // hash alike.
        return samples.contentEquals(other.samples) &&
               sampleRate == other.sampleRate &&
               channels == other.channels
    }

    override fun hashCode(): Int {
        var result = samples.contentHashCode()
        result = 31 * result + sampleRate
        result = 31 * result + channels
        return result
    }
}
