/*
 * Builds little-endian MCRAW test files: a fixed header, then every frame's 16-bit samples, then
 * any audio samples.
 */
package com.lanlavel

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes files in the native stand-in's MCRAW layout (stubs/mcrawdecoder/stub.h). */
object McrawTestFile {
    const val BLACK = 64
    const val WHITE = 1023
    val NEUTRAL = floatArrayOf(0.5f, 1f, 0.6f)

    /** Samples that differ per frame and per pixel, within [BLACK, WHITE]. */
    fun frame(width: Int, height: Int, index: Int) =
        ShortArray(width * height) { (BLACK + (it * 7 + index * 101) % (WHITE - BLACK)).toShort() }

    fun write(
        file: File,
        width: Int,
        height: Int,
        frames: List<ShortArray>,
        fps: Double = 30.0,
        audio: ShortArray = ShortArray(0),
        sampleRate: Int = 48000,
        channels: Int = 2,
        flags: Int = 0
    ): File {
        // The header adds up to 148 bytes: 8 magic, 20 for size, count and fps, 48 for the name
        // block and the next three fields, 8 levels, 12 neutral, 36 matrix, 4 flags and 12 audio.
        // A 4-frame 16x8 clip adds 1024 bytes.
        val buffer = ByteBuffer.allocate(148 + frames.size * width * height * 2 + audio.size * 2)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("MCRAWSTB".toByteArray()).putInt(width).putInt(height).putInt(frames.size).putDouble(fps)
        buffer.put("TestCam".toByteArray().copyOf(32)).putInt(400).putDouble(0.01).put("RGGB".toByteArray())
        buffer.putInt(BLACK).putInt(WHITE)
        NEUTRAL.forEach { buffer.putFloat(it) }
        repeat(9) { buffer.putFloat((it + 1) / 10f) }
        buffer.putInt(flags)
        // Without audio, all three audio fields are zero.
        if (audio.isEmpty()) buffer.putInt(0).putInt(0).putInt(0)
        else buffer.putInt(sampleRate).putInt(channels).putInt(audio.size / channels)
        frames.forEach { f -> f.forEach { buffer.putShort(it) } }
        audio.forEach { buffer.putShort(it) }
        file.writeBytes(buffer.array())
        return file
    }
}
