package com.lanlavel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.export.ExportCodec
import com.lanlavel.export.ExportResolution
import com.lanlavel.export.MediaCodecExporter
import com.lanlavel.export.QualityPreset
import com.lanlavel.timeline.model.ProjectColorProfile
import com.lanlavel.ui.theme.AppColors
import kotlin.math.abs

/**
 * Export dialog for timeline rendering.
 * Shows codec, quality and resolution options, the aspect-adjusted output size
 * and the project's color profile.
 *
 * HDR-aware: when the source project is HDR (Rec.2020 PQ/HLG),
 * only 10-bit HEVC, ProRes and APV are offered.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TimelineExportDialog(
    projectName: String,
    projectWidth: Int,
    projectHeight: Int,
    /** Resolved original resolution of the source.
     *  If not positive, falls back to projectWidth/projectHeight. */
    resolvedOriginalWidth: Int,
    resolvedOriginalHeight: Int,
    projectFps: Double,
    projectColorProfile: ProjectColorProfile,
    clipCount: Int,
    totalDurationUs: Long,
    hasAudio: Boolean,
    onExport: (
        codec: ExportCodec,
        quality: QualityPreset,
        resolution: ExportResolution,
        includeAudio: Boolean,
        customBitrateMbps: Double?,
    ) -> Unit,
    onDismiss: () -> Unit,
) {
    // Determine available codecs based on project color profile.
    // HDR projects (Rec.2020 PQ/HLG) require 10-bit encoding — H.264 (Main) and
    // 8-bit HEVC (Main) can't store the 10-bit+ data and would apply destructive
    // 10→8-bit conversion. Only allow codecs that preserve the source fidelity.
    val isHdr = projectColorProfile == ProjectColorProfile.REC2020_PQ ||
        projectColorProfile == ProjectColorProfile.REC2020_HLG
    // The first entry becomes the initial codec: HEVC_10BIT for HDR projects and H264 otherwise.
    val availableCodecs = if (isHdr) {
        listOf(ExportCodec.HEVC_10BIT, ExportCodec.PRORES, ExportCodec.APV)
    } else {
        listOf(ExportCodec.H264, ExportCodec.HEVC_8BIT, ExportCodec.HEVC_10BIT,
            ExportCodec.PRORES, ExportCodec.APV)
    }

    // Dialog state
    var selectedCodec by remember { mutableStateOf(availableCodecs.first()) }
    var selectedQuality by remember { mutableStateOf(QualityPreset.HIGH) }
    /**
     * The resolution chosen by the user — Original or Preset.
     * It is adjusted to the target aspect ratio before export.
     */
    var selectedResolution by remember {
        // Original starts with the project dimensions. The aspect adjustment against targetAspect
        // is applied afterwards.
        mutableStateOf<ExportResolution>(ExportResolution.Original(projectWidth, projectHeight))
    }
    // Audio starts enabled only when the timeline has audio. Without audio the toggle is hidden,
    // so this stays false.
    var includeAudio by remember { mutableStateOf(hasAudio) }
    var useCustomBitrate by remember { mutableStateOf(false) }

    // ── Aspect ratio preview logic ──
    // Use original resolution for aspect ratio comparison, not the proxy/project resolution.
    // This ensures that when the user picks e.g. 1920x1080 from presets, we compare against
    // the true source aspect ratio and only adjust when the aspect ratio truly differs.
    // Falls back to the project dimensions when the resolved dimensions are not positive.
    val targetAspect = remember(resolvedOriginalWidth, resolvedOriginalHeight) {
        // Both resolved dimensions must be positive to be used; otherwise the project dimensions
        // decide the aspect.
        if (resolvedOriginalWidth > 0 && resolvedOriginalHeight > 0) {
            resolvedOriginalWidth.toFloat() / resolvedOriginalHeight
        } else {
            // This is float division, so a zero projectHeight yields Infinity rather than
            // throwing. resolveToTargetAspect clamps the aspect to 0.05..20 before using it.
            projectWidth.toFloat() / projectHeight
        }
    }

    // Preview-adjusted resolution: when the user selects a resolution whose aspect
    // ratio doesn't match the target, show the adjusted preview dimensions.
    // Aspect ratios closer than 0.01 are treated as equal.
    val (effectiveWidth, effectiveHeight) = remember(selectedResolution, targetAspect) {
        resolveToTargetAspect(
            selectedResolution.width, selectedResolution.height, targetAspect,
        )
    }

    /**
     * The actual resolution to pass to onExport. When the base resolution
     * needed aspect ratio adjustment, returns a Custom resolution representing
     * the adjusted dimensions. Otherwise returns the raw selectedResolution.
     */
    val exportResolution = remember(selectedResolution, effectiveWidth, effectiveHeight) {
        // A Custom resolution is produced only when resolveToTargetAspect changed a dimension.
        // Otherwise the Original or Preset object is passed through unchanged.
        if (effectiveWidth == selectedResolution.width && effectiveHeight == selectedResolution.height) {
            selectedResolution  // No adjustment needed
        } else {
            ExportResolution.Custom(effectiveWidth, effectiveHeight)
        }
    }

    // Get capabilities for the selected codec (bitrate range only; the resolution is chosen in
    // this dialog)
    // Only real hardware encoders provide bitrate ranges; software encoders
    // (PRORES, APV) use quality mapping and shouldn't show bitrate controls.
    val hardwareEncoder = usesHardwareEncoder(selectedCodec)
    // Keyed on the effective size as well as the codec, because the bitrate range is queried for
    // the adjusted output dimensions. Software encoders get null and never query
    // MediaCodecExporter.
    val codecCapabilities = remember(selectedCodec, effectiveWidth, effectiveHeight) {
        if (hardwareEncoder) {
            MediaCodecExporter.getCodecInfo(
                selectedCodec, effectiveWidth, effectiveHeight,
            )
        } else {
            null
        }
    }

    // Without capabilities the range falls back to 5..200 Mbps. coerceIn below requires min <=
    // max, or it throws.
    val minBitrateMbps = (codecCapabilities?.minBitrateMbps ?: 5.0).toFloat()
    val maxBitrateMbps = (codecCapabilities?.maxBitrateMbps ?: 200.0).toFloat()

    // Estimate bitrate from quality preset
    // Quality preset ratios: DRAFT=40%, STANDARD=60%, HIGH=80%, MAXIMUM=100%
    val presetBitrateMbps = remember(selectedQuality, minBitrateMbps, maxBitrateMbps) {
        (maxBitrateMbps * qualityRatio(selectedQuality))
            .coerceIn(minBitrateMbps, maxBitrateMbps)
    }
    // The default is reset to 60% of the new maximum whenever the capabilities object changes.
    // With the 5..200 fallback this gives 120 Mbps.
    var customBitrate by remember(codecCapabilities) {
        mutableFloatStateOf(
            (maxBitrateMbps * 0.6f).coerceIn(minBitrateMbps, maxBitrateMbps),
        )
    }

    // Clamp the custom bitrate into the range whenever the range changes.
    LaunchedEffect(minBitrateMbps, maxBitrateMbps) {
        // The Slider below takes minBitrateMbps..maxBitrateMbps as its valueRange, so the stored
        // value is pulled back inside whenever that range moves.
        customBitrate = customBitrate.coerceIn(minBitrateMbps, maxBitrateMbps)
    }

    // Converts microseconds to seconds. For example, 95_500_000 becomes 95.5 s and shows as
    // "1:35", while 42_300_000 shows as "42.3s".
    val durationSeconds = totalDurationUs / 1_000_000.0
    // Exactly 60 s already switches to the m:ss form, giving "1:00".
    val durationFormatted = if (durationSeconds >= 60) {
        "%d:%02d".format((durationSeconds / 60).toInt(), (durationSeconds % 60).toInt())
    } else {
        "%.1fs".format(durationSeconds)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onExport(
                        selectedCodec,
                        selectedQuality,
                        exportResolution,
                        includeAudio,
                        if (hardwareEncoder) {
                            // Only hardware codecs receive a bitrate: the slider value when Custom
                            // is chosen, otherwise the preset estimate. ProRes and APV always get
                            // null.
                            if (useCustomBitrate) customBitrate.toDouble() else presetBitrateMbps.toDouble()
                        } else null,
                    )
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.accent,
                ),
            ) { Text("Export") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = {
            Column {
                Text("Export Timeline", fontWeight = FontWeight.Bold, color = Color.White)
                Text(
                    "$clipCount clips · $durationFormatted · ${projectWidth}x${projectHeight} @ ${projectFps.toInt()}fps",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // ── Color Profile Info ──
                Text(
                    "Color: ${projectColorProfile.label}",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                )

                // ── Codec Selection ──
                SectionLabel("Format")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    availableCodecs.forEach { codec ->
                        SelectableChip(
                            label = codec.displayName,
                            selected = selectedCodec == codec,
                            onClick = { selectedCodec = codec },
                        )
                    }
                }

                HorizontalDivider(color = Color.White.copy(alpha = 0.1f))

                // ── Quality Selection ──
                SectionLabel("Quality")
                // ProRes and APV show their own quality labels instead of bitrate targets.
                if (selectedCodec == ExportCodec.PRORES) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        QualityPreset.entries.forEach { quality ->
                            SelectableChip(
                                label = quality.proresDisplayName,
                                selected = selectedQuality == quality,
                                onClick = { selectedQuality = quality },
                            )
                        }
                    }
                } else if (selectedCodec == ExportCodec.APV) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        QualityPreset.entries.forEach { quality ->
                            SelectableChip(
                                label = quality.apvDisplayName,
                                selected = selectedQuality == quality,
                                onClick = { selectedQuality = quality },
                            )
                        }
                    }
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        QualityPreset.entries.forEach { quality ->
                            SelectableChip(
                                label = quality.displayName,
                                selected = selectedQuality == quality && !useCustomBitrate,
                                onClick = {
                                    selectedQuality = quality
                                    useCustomBitrate = false
                                },
                            )
                        }
                        // Custom bitrate option
                        SelectableChip(
                            label = "Custom",
                            selected = useCustomBitrate,
                            onClick = { useCustomBitrate = true },
                        )
                    }
                    // Show preset bitrate when not using custom
                    if (!useCustomBitrate) {
                        // toInt truncates, so 159.9 Mbps is shown as 159.
                        Text(
                            "Bitrate: ${presetBitrateMbps.toInt()} Mbps",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                    }
                    // Custom bitrate slider
                    if (useCustomBitrate) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Slider(
                                value = customBitrate,
                                onValueChange = { customBitrate = it },
                                modifier = Modifier.weight(1f),
                                valueRange = minBitrateMbps..maxBitrateMbps,
                                colors = SliderDefaults.colors(
                                    thumbColor = AppColors.accent,
                                    activeTrackColor = AppColors.accent,
                                ),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "${customBitrate.toInt()} Mbps",
                                color = Color.White,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                HorizontalDivider(color = Color.White.copy(alpha = 0.1f))

                // ── Resolution Selection ──
                SectionLabel("Resolution")

                // Show the effective resolution that will be used for export
                // (accounts for aspect ratio preview when selection differs from target aspect)
                Text(
                    "Output: ${effectiveWidth}x${effectiveHeight}",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "Original" option with descriptive label
                    val original = ExportResolution.Original(projectWidth, projectHeight)
                    // When the resolved source size differs from the project size, both sizes are
                    // shown.
                    val originalLabel = if (resolvedOriginalWidth == projectWidth &&
                        resolvedOriginalHeight == projectHeight
                    ) {
                        "Original (${projectWidth}x${projectHeight})"
                    } else {
                        "Original (${projectWidth}x${projectHeight} -> ${resolvedOriginalWidth}x${resolvedOriginalHeight})"
                    }
                    SelectableChip(
                        label = originalLabel,
                        selected = selectedResolution is ExportResolution.Original,
                        onClick = { selectedResolution = original },
                    )
                    // Fixed resolution presets, scaled to fit the project dimensions
                    ExportResolution.presets.forEach { res ->
                        // Hide presets larger than the project in both dimensions
                        if (!(res.width > projectWidth && res.height > projectHeight)) {
                            // Presets are matched by displayName because the stored Preset holds
                            // the scaled size, which can differ from res.width and res.height.
                            val isSelected = (selectedResolution as? ExportResolution.Preset)
                                ?.displayName == res.displayName
                            SelectableChip(
                                label = res.displayName,
                                selected = isSelected,
                                onClick = {
                                    val (scaledW, scaledH) = ExportResolution.scaleToFit(
                                        projectWidth, projectHeight,
                                        res.width, res.height,
                                    )
                                    selectedResolution = ExportResolution.Preset(scaledW, scaledH, res.displayName)
                                },
                            )
                        }
                    }
                }

                // ── Audio Toggle ──
                if (hasAudio) {
                    HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                    // The whole row and the checkbox both toggle the same state, so tapping the
                    // label also flips it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { includeAudio = !includeAudio }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = includeAudio,
                            onCheckedChange = { includeAudio = it },
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Include audio", color = Color.White, fontSize = 14.sp)
                    }
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = AppColors.Dark.surface,
    )
}

/**
 * Map a QualityPreset to a bitrate ratio (0.0-1.0) relative to codec max.
 */
private fun qualityRatio(quality: QualityPreset): Float = when (quality) {
    // With the 200 Mbps fallback, DRAFT, STANDARD, HIGH and MAXIMUM give 80, 120, 160 and 200 Mbps
    // before clamping to the minimum.
    QualityPreset.DRAFT -> 0.4f
    QualityPreset.STANDARD -> 0.6f
    QualityPreset.HIGH -> 0.8f
    QualityPreset.MAXIMUM -> 1.0f
}

/**
 * Determine whether the selected codec uses a real hardware encoder
 * (and thus has meaningful bitrate ranges).
 * Bitrate controls are hidden for the software encoders (PRORES, APV).
 */
private fun usesHardwareEncoder(codec: ExportCodec): Boolean = when (codec) {
    // This also decides whether onExport receives a bitrate and whether the Custom chip and slider
    // are shown.
    ExportCodec.H264, ExportCodec.HEVC_8BIT, ExportCodec.HEVC_10BIT -> true
    ExportCodec.PRORES, ExportCodec.APV -> false
}

// ─── Helpers ──────────────────────────────────────────────────────────────────

/**
 * If the given (width, height) has a different aspect ratio than the target,
 * adjust dimensions using the TARGET aspect ratio to fit inside them.
 *
 * If the aspect difference is < 0.01, or either dimension is not positive,
 * return (width, height) unchanged.
 */
private fun resolveToTargetAspect(
    width: Int,
    height: Int,
    targetAspect: Float,
): Pair<Int, Int> {
    // Non-positive sizes are returned as given and never divided by.
    if (width <= 0 || height <= 0) return width to height

    val requestedAspect = width.toFloat() / height
    val diff = abs(requestedAspect - targetAspect)
    // A 4K or 1080p preset against a 1920x1080 source both give about 1.778, so no adjustment is
    // made. Returning the input unchanged also lets exportResolution keep the Original or Preset
    // type.
    if (diff < 0.01f) return width to height // Close enough, no preview adjustment

    // Adjust dimensions to match the target aspect ratio without upscaling.
    val safeTargetAspect = targetAspect.coerceIn(0.05f, 20.0f)
    // A target at least as wide as the request keeps the width and shrinks the height; otherwise
    // it keeps the height and shrinks the width, so the result never exceeds the requested size.
    // For example, 1920x1080 against a 9:16 target gives 1080 * 0.5625 = 607.5, which truncates to
    // 607 and is stored as 606x1080.
    val (adjW, adjH) = if (safeTargetAspect >= requestedAspect) {
        // Target is wider — preserve width, shrink height
        width to (width / safeTargetAspect).toInt()
    } else {
        // Target is taller — preserve height, shrink width
        (height * safeTargetAspect).toInt() to height
    }
    // Ensure even dimensions (required by H.264/HEVC)
    val evenW = (adjW / 2 * 2).coerceAtLeast(2)
    // Integer halving rounds odd values down to even (607 becomes 606). The floor of 2 keeps a
    // very thin result from collapsing to zero.
    val evenH = (adjH / 2 * 2).coerceAtLeast(2)
    return evenW to evenH
}

// ─── Reusable UI helpers ─────────────────────────────────────────────────────

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun SelectableChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selection is shown by tint, border, check icon and bold text together.
    val bg = if (selected) AppColors.accent.copy(alpha = 0.2f) else Color.Transparent
    val border = if (selected) AppColors.accent else Color.White.copy(alpha = 0.3f)
    val textColor = if (selected) AppColors.accent else Color.White.copy(alpha = 0.8f)

    // Modifier order matters here. The clip comes before the background and clickable so both stay
    // inside the rounded shape, and the padding comes after clickable so the padded area is part
    // of the tap target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, border, RoundedCornerShape(20.dp))
            .background(bg)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selected) {
                // contentDescription is null because the label text already carries the meaning
                // and the check only marks selection.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = AppColors.accent,
                )
                Spacer(Modifier.width(4.dp))
            }
            Text(
                text = label,
                color = textColor,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
