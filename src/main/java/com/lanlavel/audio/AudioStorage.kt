/*
 * Two interchangeable backings for interleaved 16-bit PCM frames: one copies from an in-memory
 * ShortArray, and the other reads little-endian bytes from a file through a single
 * RandomAccessFile. Both clamp each read to the frames remaining and to the output capacity, fill
 * output from index 0 and return the number of frames read, while release ends the backing's life.
 */
package com.lanlavel.audio

import java.io.File
import java.io.RandomAccessFile

sealed class AudioStorage {

    abstract fun readFrames(startFrame: Int, frameCount: Int, output: ShortArray): Int
    abstract fun release()
    abstract val totalFrames: Int

    class InMemory(
        private val samples: ShortArray,
        val channels: Int = 2
    ) : AudioStorage() {

        /**
         * A channel count of 0 reports no frames instead of dividing by zero.
         */
        override val totalFrames: Int get() = if (channels > 0) samples.size / channels else 0

        override fun readFrames(startFrame: Int, frameCount: Int, output: ShortArray): Int {
            val startIdx = startFrame * channels
            val totalSamples = samples.size - startIdx
            if (totalSamples <= 0) return 0
            // Example: stereo with 10 samples and startFrame 3 gives startIdx 6 and 4 samples
            // left, so asking for 4 frames copies min(8, 4, output.size) samples and returns 2
            // frames.
            val samplesToCopy = minOf(frameCount * channels, totalSamples, output.size)
            System.arraycopy(samples, startIdx, output, 0, samplesToCopy)
            return samplesToCopy / channels
        }

        override fun release() {
            // ShortArray is GC-managed
        }
    }

    class FileBacked(
        private val file: File,
        val channels: Int = 2,
        private val deleteOnClose: Boolean = false
    ) : AudioStorage() {

        /**
         * The handle opens on construction, so a missing file throws here, and it stays open until
         * release.
         */
        private val raf = RandomAccessFile(file, "r")
        private val bytesPerFrame = channels * 2

        override val totalFrames: Int get() = (file.length() / bytesPerFrame).toInt()

        private val readBuffer = ByteArray(65536) // 64KB reusable read buffer

        override fun readFrames(startFrame: Int, frameCount: Int, output: ShortArray): Int {
            val startByte = startFrame.toLong() * bytesPerFrame
            val available = file.length() - startByte
            if (available <= 0) return 0
            val bytesToRead = minOf(frameCount.toLong() * bytesPerFrame, available, output.size.toLong() * 2).toInt()

            // Locked because seek and read share one file position, and all callers share the same
            // readBuffer.
            synchronized(raf) {
                raf.seek(startByte)
                var totalRead = 0
                while (totalRead < bytesToRead) {
                    val toRead = minOf(readBuffer.size, bytesToRead - totalRead)
                    val read = raf.read(readBuffer, 0, toRead)
                    if (read <= 0) break
                    // Convert raw PCM bytes → ShortArray (LE signed 16-bit)
                    for (i in 0 until (read and 0x7FFFFFFE) step 2) {
                        if (totalRead / 2 + i / 2 < output.size) {
                            output[totalRead / 2 + i / 2] =
                                ((readBuffer[i].toInt() and 0xFF) or (readBuffer[i + 1].toInt() shl 8)).toShort()
                        }
                    }
                    totalRead += read and 0x7FFFFFFE
                }
                // Frames returned are the bytes converted divided by bytesPerFrame; for example,
                // 4096 bytes in stereo gives 1024 frames.
                return totalRead / bytesPerFrame
            }
        }

        override fun release() {
            try { raf.close() } catch (_: Exception) {}
            // Files marked deleteOnClose go with the handle; others stay on disk.
            if (deleteOnClose) {
                try { file.delete() } catch (_: Exception) {}
            }
        }
    }
}
