/*
 * Reduces audio to per-bin minimum and maximum amplitudes for drawing a waveform, either by
 * reading frames through an AudioSource or by scanning an AudioData's sample array directly. Both
 * paths mix the channels to their average, take the extreme mixed values per bin and scale them to
 * about -1..1 by dividing by 32768. They then stretch the result so the loudest bin reaches full
 * scale. Audio with too few frames to give one per bin yields all-zero arrays.
 */
package com.lanlavel.audio

import com.lanlavel.decoder.AudioData
import kotlin.math.abs

object WaveformGenerator {

    data class WaveformData(
        val minValues: FloatArray,
        val maxValues: FloatArray,
        val binCount: Int,
        val durationUs: Long
    ) {
        /**
         * Arrays are compared by content here, since a data class would otherwise compare the
         * array references.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WaveformData) return false
            return binCount == other.binCount &&
                durationUs == other.durationUs &&
                minValues.contentEquals(other.minValues) &&
                maxValues.contentEquals(other.maxValues)
        }

        override fun hashCode(): Int {
            var result = minValues.contentHashCode()
            result = result * 31 + maxValues.contentHashCode()
            result = result * 31 + binCount
            result = result * 31 + durationUs.hashCode()
            return result
        }
    }

    /**
     * Generate waveform from an AudioSource. Does NOT release the source.
     */
    fun generate(source: AudioSource, binCount: Int = 800): WaveformData {
        val totalFrames = source.totalFrames
        if (totalFrames == 0) return WaveformData(FloatArray(binCount), FloatArray(binCount), binCount, 0L)

        val framesPerBin = totalFrames / binCount
        // Fewer frames than bins: for example, 500 frames over 800 bins gives 0, so a flat
        // waveform is returned.
        if (framesPerBin == 0) {
            return WaveformData(FloatArray(binCount), FloatArray(binCount), binCount, source.durationUs)
        }

        val minValues = FloatArray(binCount)
        val maxValues = FloatArray(binCount)

        // Sized for one bin, which is the most any read asks for.
        val readBuf = ShortArray(source.channels * framesPerBin)

        for (bin in 0 until binCount) {
            // Long math keeps bin times totalFrames from overflowing Int. With 2005 frames over
            // 800 bins, bin 1 starts at frame 2 and bin 400 at frame 1002, and only framesPerBin
            // frames are read from each start.
            val startFrame = (bin.toLong() * totalFrames / binCount).toInt()
            val frameCount = minOf(framesPerBin, totalFrames - startFrame)
            val read = source.readFrames(startFrame, frameCount, readBuf)

            // A bin whose read returns nothing keeps 0 for both its min and max.
            if (read > 0) {
                // Sentinels sit at opposite ends of the 16-bit range, so the first mixed frame
                // replaces both.
                var minVal = 32767f
                var maxVal = -32768f
                for (f in 0 until read) {
                    var sum = 0f
                    for (ch in 0 until source.channels) {
                        sum += readBuf[f * source.channels + ch]
                    }
                    sum /= source.channels
                    if (sum < minVal) minVal = sum
                    if (sum > maxVal) maxVal = sum
                }
                minValues[bin] = minVal / 32768f
                maxValues[bin] = maxVal / 32768f
            }
        }

        normalizeToPeak(minValues, maxValues)
        return WaveformData(minValues, maxValues, binCount, source.durationUs)
    }

    /**
     * Generate waveform from an existing AudioData.
     */
    fun generate(audioData: AudioData, binCount: Int = 800): WaveformData {
        if (!audioData.valid || audioData.samples.isEmpty()) {
            return WaveformData(FloatArray(binCount), FloatArray(binCount), binCount, 0L)
        }

        val totalFrames = audioData.sampleCount
        val framesPerBin = totalFrames / binCount

        if (framesPerBin == 0) {
            return WaveformData(FloatArray(binCount), FloatArray(binCount), binCount, audioData.durationUs)
        }

        val minValues = FloatArray(binCount)
        val maxValues = FloatArray(binCount)
        val channels = audioData.channels

        for (i in 0 until binCount) {
            val startFrame = (i.toLong() * totalFrames / binCount).toInt()
            val endFrame = minOf(startFrame + framesPerBin, totalFrames)
            var minVal = 32767f
            var maxVal = -32768f

            for (f in startFrame until endFrame) {
                var sum = 0f
                for (ch in 0 until channels) {
                    val idx = f * channels + ch
                    // Guards against sampleCount implying more samples than the array holds.
                    if (idx < audioData.samples.size) {
                        sum += audioData.samples[idx]
                    }
                }
                sum /= channels
                if (sum < minVal) minVal = sum
                if (sum > maxVal) maxVal = sum
            }

            minValues[i] = minVal / 32768f
            maxValues[i] = maxVal / 32768f
        }

        normalizeToPeak(minValues, maxValues)
        return WaveformData(minValues, maxValues, binCount, audioData.durationUs)
    }

    private fun normalizeToPeak(minValues: FloatArray, maxValues: FloatArray) {
        var peak = 0f
        for (i in minValues.indices) {
            val absMin = abs(minValues[i])
            val absMax = abs(maxValues[i])
            if (absMin > peak) peak = absMin
            if (absMax > peak) peak = absMax
        }
        // Silence (peak 0) and audio already at full scale are left as they are; for example, a
        // peak of 0.25 gives scale 4, which turns a 0.2 maximum into 0.8.
        if (peak > 0f && peak < 1f) {
            val scale = 1f / peak
            for (i in minValues.indices) {
                minValues[i] *= scale
                maxValues[i] *= scale
            }
        }
    }
}
