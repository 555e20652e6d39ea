package com.lanlavel.decoder

/**
 * Downsampled frame data with actual dimensions
 * @property width Actual width of the downsampled data in pixels
 * @property height Actual height of the downsampled data in pixels
 */
data class DownsampledFrameData(
    val rawData: ByteArray,
    val width: Int,
    val height: Int
) {
    /**
     * A data class would compare ByteArray by reference. This compares contents plus dimensions,
     * and hashCode below uses the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownsampledFrameData) return false
        return rawData.contentEquals(other.rawData) && width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        var result = rawData.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
