@file:JvmName("NativeDecoderKt")

package com.lanlavel.decoder

/**
 * Unlike DngDecoder.getMetadata, blackLevel here is a single-element list. Java calls this as
 * NativeDecoderKt.getMetadata(decoder).
 */
fun NativeDecoder.getMetadata(): VideoMetadata? {
    if (!isOpen()) return null

    return VideoMetadata(
        width = width,
        height = height,
        frameCount = frameCount,
        fps = fps,
        durationMs = durationMs,
        cameraModel = cameraModel,
        iso = iso,
        exposureTime = exposureTime,
        sensorArrangement = sensorArrangement,
        blackLevel = listOf(blackLevel),
        whiteLevel = whiteLevel,
        asShotNeutral = asShotNeutral,
        hasAudio = hasAudio,
        audioSampleRate = audioSampleRate,
        audioChannels = audioChannels,
        colorMatrix = colorMatrix
    )
}
