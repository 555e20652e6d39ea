package com.lanlavel.decoder

/**
 * Preview frame data from subsampled decode.
 * This data is in the subsampled domain, not the original Bayer domain.
 *
 * @property rawData Frame data at subsampled resolution
 * @property width Width in subsampled domain
 * @property height Height in subsampled domain
 */
data class PreviewFrameData(
    val rawData: ByteArray,
    val width: Int,
    val height: Int
) {
    /**
     * Equality depends on array contents, not references, together with the subsampled width and
     * height.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreviewFrameData) return false
        return rawData.contentEquals(other.rawData) && width == other.width && height == other.height
    }

    /**
     * Uses the same fields as equals, so equal previews hash alike.
     */
    override fun hashCode(): Int {
        var result = rawData.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
