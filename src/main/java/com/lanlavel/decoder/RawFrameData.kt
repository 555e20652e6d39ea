package com.lanlavel.decoder

/**
 * One raw frame with the metadata that a DNG or photo export needs. [whiteBalance] and
 * [bayerPattern] read the as-shot neutral and the sensor arrangement, with neutral gains and
 * RGGB where the file gives none.
 */
class RawFrameData(
    val rawData: ByteArray,
    val width: Int,
    val height: Int,
    val iso: Int,
    val exposureTime: Double,
    val asShotNeutral: FloatArray?,
    val sensorArrangement: String?,
    val blackLevel: Int,
    val whiteLevel: Int,
    val frameIndex: Int
) {
    val whiteBalance: FloatArray
        get() = asShotNeutral ?: floatArrayOf(1f, 1f, 1f)

    val bayerPattern: String
        get() = sensorArrangement ?: "RGGB"
}
