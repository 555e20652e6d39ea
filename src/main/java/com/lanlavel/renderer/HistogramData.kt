/*
 * Carries one histogram: red, green, blue and luma bin arrays, per-channel low and high clip
 * values, and a creation timestamp.
 */
package com.lanlavel.renderer

data class HistogramData(
    val red: FloatArray,
    val green: FloatArray,
    val blue: FloatArray,
    val luma: FloatArray,
    val clipLowR: Float = 0f,
    val clipHighR: Float = 0f,
    val clipLowG: Float = 0f,
    val clipHighG: Float = 0f,
    val clipLowB: Float = 0f,
    val clipHighB: Float = 0f,
    val clipLowL: Float = 0f,
    val clipHighL: Float = 0f,
    val timestamp: Long = System.nanoTime()
) {
    /**
     * Equality is identity, so two instances with equal bins still differ.
     */
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = timestamp.hashCode()
}
