package com.lanlavel.ui.screens

import android.net.Uri
import com.lanlavel.export.ColorMetadata
import com.lanlavel.export.ExportCodec
import com.lanlavel.export.ExportConfig
import com.lanlavel.export.ExportResolution
import com.lanlavel.export.QualityPreset
import com.lanlavel.export.TimelineExportResolutionResolver
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.viewmodel.TimelineViewModel

/**
 * Prepares and starts the export process.
 */
private suspend fun startExport(
    viewModel: TimelineViewModel,
    proj: TimelineProject,
    codec: ExportCodec,
    resolution: ExportResolution,
    quality: QualityPreset,
    includeAudio: Boolean,
    customBitrateMbps: Double?,
    onStartExport: (ExportConfig) -> Unit
) {
    // If prepareExport returns null, the export is abandoned and onStartExport is never called.
    val exportProject = viewModel.prepareExport() ?: return
    // The input URI comes from the earliest enabled clip, with sortOrder breaking ties at equal
    // positions. With no enabled clip, Uri.EMPTY is passed.
    val firstClip = exportProject.videoClips
        .filter { vc -> vc.enabled }
        .sortedWith(compareBy({ it.timelinePositionUs }, { it.sortOrder }))
        .firstOrNull()
    val exportResolution = TimelineExportResolutionResolver.resolveResolution(
        project = exportProject,
        requestedResolution = resolution,
    )
    // Frame count, fps and duration come from the prepared exportProject, but name and colour
    // settings come from proj. is10Bit is true only for HEVC_10BIT, PRORES and APV.
    onStartExport(ExportConfig(
        firstClip?.sourceUri?.let { Uri.parse(it) } ?: Uri.EMPTY,
        proj.name,
        null,
        codec = codec,
        qualityPreset = quality,
        resolution = exportResolution,
        includeAudio = includeAudio,
        totalFrames = exportProject.totalFrames,
        outputFps = exportProject.outputFps,
        totalDurationUs = exportProject.totalDurationUs,
        bitrateMbps = customBitrateMbps,
        is10Bit = codec == ExportCodec.HEVC_10BIT || codec == ExportCodec.PRORES || codec == ExportCodec.APV,
        colorMetadata = ColorMetadata.fromSettings(proj.colorProfile.colorSpace, proj.colorProfile.transferFunction),
        transferFunction = proj.colorProfile.transferFunction,
        hdrMode = proj.colorProfile.hdrMode,
        fastStart = true,
        title = proj.name,
    ))
}
