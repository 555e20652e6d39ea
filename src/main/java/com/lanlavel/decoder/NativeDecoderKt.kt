/*
 * Builds one VideoMetadata from an open NativeDecoder, substituting defaults where the native
 * getters return null; the file name makes Java callers reach it as
 * NativeDecoderKt.getMetadata(decoder).
 */
@file:JvmName("NativeDecoderKt")

package com.lanlavel.decoder

fun NativeDecoder.getMetadata(): VideoMetadata? {
    if (!isOpen()) return null

    // Each property is a separate native read. Black level becomes a single-entry list here, while
    // DngDecoder repeats it four times.
    return VideoMetadata(
        width = width,
        height = height,
        frameCount = frameCount,
        fps = fps,
        durationMs = durationMs,
        cameraModel = cameraModel ?: "",
        iso = iso,
        exposureTime = exposureTime,
        sensorArrangement = sensorArrangement ?: "rggb",
        blackLevel = listOf(blackLevel),
        whiteLevel = whiteLevel,
        asShotNeutral = asShotNeutral ?: floatArrayOf(1f, 1f, 1f),
        hasAudio = hasAudio,
        audioSampleRate = audioSampleRate,
        audioChannels = audioChannels,
        colorMatrix = getColorMatrix()
    )
}
