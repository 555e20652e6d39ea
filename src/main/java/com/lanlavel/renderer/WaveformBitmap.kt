package com.lanlavel.renderer

/**
 * Data class for a rendered waveform bitmap.
 */
data class WaveformBitmap(
    val pixels: ByteArray,
    val width: Int,
    val height: Int,
    val timestamp: Long = System.nanoTime()
) {
    /**
     * Only the same instance counts as equal, so pixel contents are never compared.
     */
    override fun equals(other: Any?): Boolean {
        // Reference equality only
        return this === other
    }
    
    override fun hashCode(): Int {
        return timestamp.hashCode()
    }
}
