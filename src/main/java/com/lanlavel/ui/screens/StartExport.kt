/*
 * Puts an export button on the timeline that opens a settings dialog and turns the chosen options
 * into an ExportConfig. A local open flag drives the dialog, and choosing export closes it and
 * launches startExport in a composition-bound scope. startExport asks the view model for an
 * export-ready project and derives the source, resolution, bit depth and color metadata from it
 * and from the original project. It then passes the config to the caller's onStartExport.
 */
package com.lanlavel.ui.screens

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.lanlavel.export.ColorMetadata
import com.lanlavel.export.ExportCodec
import com.lanlavel.export.ExportConfig
import com.lanlavel.export.ExportResolution
import com.lanlavel.export.QualityPreset
import com.lanlavel.export.TimelineExportResolutionResolver
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.ui.components.TimelineExportDialog
import com.lanlavel.viewmodel.TimelineViewModel
import kotlinx.coroutines.launch

/**
 * The timeline's Export action: opens [TimelineExportDialog] on the project and starts the export
 * chosen there.
 */
@Composable
internal fun TimelineExportButton(viewModel: TimelineViewModel, proj: TimelineProject?, onStartExport: (ExportConfig) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    IconButton(onClick = { open = true }, enabled = proj != null) { Icon(Icons.Outlined.Upload, "Export") }
    // Nothing beyond the button is drawn while the dialog is closed or no project exists, and this
    // early return lets proj be used as non-null below.
    if (!open || proj == null) return
    // The dialog shows this original resolution, computed from the project's own output size.
    val original = TimelineExportResolutionResolver.resolve(proj, proj.outputWidth, proj.outputHeight)
    TimelineExportDialog(
        projectName = proj.name, projectWidth = proj.outputWidth, projectHeight = proj.outputHeight,
        resolvedOriginalWidth = original.resolvedWidth, resolvedOriginalHeight = original.resolvedHeight,
        projectFps = proj.outputFps, projectColorProfile = proj.colorProfile, clipCount = proj.videoClips.size,
        totalDurationUs = proj.totalDurationUs, hasAudio = proj.audioClips.isNotEmpty(),
        onExport = { codec, quality, resolution, includeAudio, customBitrateMbps ->
            open = false
            scope.launch {
                // Launched so the suspending export preparation runs outside the click handler,
                // and the scope is cancelled if this composable leaves composition.
                startExport(viewModel, proj, codec, resolution, quality, includeAudio, customBitrateMbps, onStartExport)
            }
        },
        onDismiss = { open = false }
    )
}

/**
 * Prepares and starts the export process.
 */
internal suspend fun startExport(
    viewModel: TimelineViewModel,
    proj: TimelineProject,
    codec: ExportCodec,
    resolution: ExportResolution,
    quality: QualityPreset,
    includeAudio: Boolean,
    customBitrateMbps: Double?,
    onStartExport: (ExportConfig) -> Unit
) {
    // A null from prepareExport abandons the export silently, without calling onStartExport.
    val exportProject = viewModel.prepareExport() ?: return
    // The source Uri comes from the earliest enabled clip, with ties on timeline position broken
    // by sortOrder, and Uri.EMPTY is used when no clip is enabled.
    val firstClip = exportProject.videoClips
        .filter { vc -> vc.enabled }
        .sortedWith(compareBy({ it.timelinePositionUs }, { it.sortOrder }))
        .firstOrNull()
    val exportResolution = TimelineExportResolutionResolver.resolveResolution(
        project = exportProject,
        requested = resolution,
    )
    // Bit depth is 10 only for HEVC_10BIT, PRORES and APV. Timing comes from the prepared project,
    // while the name and color settings come from proj.
    onStartExport(ExportConfig(
        firstClip?.sourceUri?.let { Uri.parse(it) } ?: Uri.EMPTY,
        proj.name,
        null,
        codec = codec,
        quality = quality,
        resolution = exportResolution,
        includeAudio = includeAudio,
        frameCount = exportProject.totalFrames,
        fps = exportProject.outputFps,
        durationUs = exportProject.totalDurationUs,
        customBitrateMbps = customBitrateMbps,
        is10Bit = codec == ExportCodec.HEVC_10BIT || codec == ExportCodec.PRORES || codec == ExportCodec.APV,
        colorMetadata = ColorMetadata.fromSettings(proj.colorProfile.colorSpace, proj.colorProfile.transferFunction),
        transferFunction = proj.colorProfile.transferFunction,
        hdrMode = proj.colorProfile.hdrMode,
        isTimelineExport = true,
        timelineProjectName = proj.name,
    ))
}
