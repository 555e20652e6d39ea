/*
 * Exports one frame as a photo and returns the exporter's Result<Uri>. It builds a RawFrameData
 * from the video metadata, then uses isDng to choose one of two PhotoExporter entry points. The
 * DNG path passes bytes the caller has already loaded. The other path reads the frame by index
 * through the file descriptor. Both paths receive the same edits, config, curve data, colour
 * matrix and the LUT state that LutDataHolder holds at call time.
 */
package com.lanlavel

import android.content.Context
import android.net.Uri
import com.lanlavel.decoder.RawFrameData
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.edit.EditParameters
import com.lanlavel.export.PhotoExportConfig
import com.lanlavel.export.PhotoExporter

internal suspend fun exportPhoto(
    context: Context,
    metadata: VideoMetadata,
    exportFrameIndex: Int,
    isDng: Boolean,
    rawData: ByteArray?,
    editParams: EditParameters,
    config: PhotoExportConfig,
    fd: Int?,
    onProgress: (Float) -> Unit
): Result<Uri> {
    val exporter = PhotoExporter(context)

    // The descriptor's byte array is empty because pixels reach the exporter separately, as
    // rawData or through fd. Black level is the first entry of metadata.blackLevel, or 64 when
    // that list is empty.
    val frameData = RawFrameData(
        rawData = ByteArray(0),
        width = metadata.width,
        height = metadata.height,
        iso = metadata.iso,
        exposureTime = metadata.exposureTime,
        asShotNeutral = metadata.asShotNeutral,
        sensorArrangement = metadata.sensorArrangement,
        blackLevel = metadata.blackLevel.firstOrNull() ?: 64,
        whiteLevel = metadata.whiteLevel,
        frameIndex = exportFrameIndex
    )

    // Precondition: rawData must be non-null when isDng is true, and fd must be non-null
    // otherwise, or the !! throws NullPointerException.
    return if (isDng) {
        exporter.exportFromDng(
            rawData = rawData!!,
            width = metadata.width,
            height = metadata.height,
            frameData = frameData,
            editParams = editParams,
            config = config,
            metadata = metadata,
            lutData = LutDataHolder.getLutData(),
            lutSize = LutDataHolder.getLutSize(),
            lutStrength = LutDataHolder.getLutStrength(),
            curveData = editParams.toCurveData(),
            colorMatrix = metadata.colorMatrix,
            onProgress = onProgress
        )
    } else {
        exporter.exportFromMcraw(
            fd = fd!!,
            frameIndex = exportFrameIndex,
            frameData = frameData,
            editParams = editParams,
            config = config,
            metadata = metadata,
            lutData = LutDataHolder.getLutData(),
            lutSize = LutDataHolder.getLutSize(),
            lutStrength = LutDataHolder.getLutStrength(),
            curveData = editParams.toCurveData(),
            colorMatrix = metadata.colorMatrix,
            onProgress = onProgress
        )
    }
}
