/*
 * Renders an audio trim editor: a drawn waveform with a draggable selection, an action bar, and
 * slider controls, all editing one in/out pair in microseconds. The editor stores no trim values
 * itself. Each composition it reads in, out and source duration from the clip and reports every
 * edit through the callbacks, so the selection moves only once the caller feeds the new values
 * back. Only the duration-lock flag lives here, and it switches both the canvas gestures and the
 * sliders between free edge editing and sliding a window of fixed length. The canvas maps
 * microseconds to pixels by their fraction of the source duration across its width, while the
 * sliders work in seconds that are converted back to microseconds.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.timeline.model.AudioClip

/** Waveform track color (teal green). */
private val WaveformColor = Color(0xFF4CAF93)
/** Waveform alpha inside selection. */
private const val WaveformSelectedAlpha = 0.85f
/** Waveform alpha outside selection. */
private const val WaveformUnselectedAlpha = 0.3f
/** Dimming overlay over non-selected regions. */
private val DimOverlay = Color(0xAA000000)
/** Selection border color (orange). */
private val SelectionBorder = Color(0xFFFF6B35)
/** Selection border color when duration is locked. */
private val SelectionBorderLocked = Color(0xFF2196F3)
/** Handle bar color (orange). */
private val HandleColor = Color(0xFFFF6B35)
/** Handle bar color when locked (blue). */
private val HandleColorLocked = Color(0xFF2196F3)
/** Time marker text color. */
private val TimeMarkerColor = Color(0xFF777777)
/** Center line color. */
private val CenterLineColor = Color(0x30FFFFFF)

@Composable
fun AudioWaveformTrimEditor(
    audioClip: AudioClip,
    waveformData: WaveformGenerator.WaveformData?,
    videoTimelineDurationUs: Long,
    onInPointChange: (Long) -> Unit,
    onOutPointChange: (Long) -> Unit,
    onTrimChange: (Long, Long) -> Unit,
    onClearTrim: () -> Unit,
    isLandscape: Boolean,
    modifier: Modifier = Modifier
) {
    // The 1 µs floor keeps the in/out fraction divisions in the canvas away from a zero divisor.
    // It also keeps the 1..sourceDurationUs range below from being empty.
    val sourceDurationUs = audioClip.sourceDurationUs.coerceAtLeast(1L)
    // A negative stored in point is shown and edited as 0. Every bound computed below starts from
    // this clamped value, not the raw one.
    val inPointUs = audioClip.sourceInUs.coerceAtLeast(0L)
    val outPointUs = audioClip.effectiveSourceOutUs

    // The lock lives only in this composable's remembered state, not in the clip, so it resets if
    // the editor leaves composition. It is set by Match video and cleared by Unlock and by Clear
    // trim.
    var durationLocked by remember { mutableStateOf(false) }

    // Responsive layout: canvas weight, controls weight
    val canvasWeight = if (isLandscape) 0.55f else 0.45f

    // The spacers and the action bar take their natural height first, and the remaining height is
    // split by weight between canvas and fine controls. In landscape that split is 0.55 to 0.45;
    // in portrait it is 0.45 to 0.55.
    Column(
        modifier = modifier
            .padding(8.dp)
    ) {
        // ── Waveform + selection area (top) ──
        WaveformSelectionCanvas(
            waveformData = waveformData,
            sourceDurationUs = sourceDurationUs,
            inPointUs = inPointUs,
            outPointUs = outPointUs,
            durationLocked = durationLocked,
            onInPointChange = onInPointChange,
            onOutPointChange = onOutPointChange,
            onTrimChange = onTrimChange,
            modifier = Modifier
                .weight(canvasWeight)
                .fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))

        // ── Action bar ──
        val selectedDurationUs = outPointUs - inPointUs
        // The button is enabled only when the video length is positive and no longer than the
        // source. For example, a 45 s video against a 30 s source disables it, because no window
        // of that length fits.
        val canMatchVideo = videoTimelineDurationUs in 1..sourceDurationUs

        // Match video centres a window of video length on the midpoint of the current selection,
        // starts it no earlier than 0, and shifts it left if it runs past the source end. It then
        // reports both points at once and locks the duration.
        AudioTrimActionBar(
            selectedDurationUs = selectedDurationUs,
            totalDurationUs = sourceDurationUs,
            videoTimelineDurationUs = videoTimelineDurationUs,
            canMatchVideo = canMatchVideo,
            durationLocked = durationLocked,
            onMatchVideo = {
                val centerUs = (inPointUs + outPointUs) / 2L
                val halfVideoDur = videoTimelineDurationUs / 2L
                var newIn = (centerUs - halfVideoDur).coerceAtLeast(0L)
                var newOut = newIn + videoTimelineDurationUs
                if (newOut > sourceDurationUs) {
                    // For example, a 60 s source with a 50–58 s selection has its centre at 54 s,
                    // so a 20 s video first gives 44–64 s. That window is pulled back to 40–60 s
                    // so it ends exactly at the source end.
                    newOut = sourceDurationUs
                    // The button runs this only when the video length fits in the source, so after
                    // this shift the window still spans the full video length.
                    newIn = (newOut - videoTimelineDurationUs).coerceAtLeast(0L)
                }
                onTrimChange(newIn, newOut)
                durationLocked = true
            },
            onUnlock = { durationLocked = false },
            onClearTrim = remember(onClearTrim) {
                {
                    // Clearing the trim also drops the lock, so the edges become draggable again.
                    // The lambda is remembered per onClearTrim instance and reads the lock through
                    // its delegate, so it always writes the current state.
                    durationLocked = false
                    onClearTrim()
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(4.dp))

        // ── Fine controls (bottom) ──
        val controlsWeight = 1f - canvasWeight

        // The fine controls receive the same callbacks and lock flag as the canvas. This lets
        // slider edits and drag edits go through one path back to the caller.
        AudioTrimFineControls(
            inPointUs = inPointUs,
            outPointUs = outPointUs,
            sourceDurationUs = sourceDurationUs,
            durationLocked = durationLocked,
            onInPointChange = onInPointChange,
            onOutPointChange = onOutPointChange,
            onTrimChange = onTrimChange,
            modifier = Modifier
                .weight(controlsWeight)
                .fillMaxWidth()
        )
    }
}

// ── Waveform Selection Canvas ───────────────────────────────────────

@Composable
private fun WaveformSelectionCanvas(
    waveformData: WaveformGenerator.WaveformData?,
    sourceDurationUs: Long,
    inPointUs: Long,
    outPointUs: Long,
    durationLocked: Boolean,
    onInPointChange: (Long) -> Unit,
    onOutPointChange: (Long) -> Unit,
    onTrimChange: (Long, Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The measurer is remembered once per composition site and reused for every time label drawn
    // below.
    val textMeasurer = rememberTextMeasurer()

    // Touch target size for finger-friendly handles on mobile
    val handleTouchTargetPx = with(density) { 48.dp.toPx() }
    // Visual handle width
    val handleWidthPx = with(density) { 4.dp.toPx() }
    // Time marker height
    val timeMarkerHeightPx = with(density) { 20.dp.toPx() }

    // Latest values, read by the long-lived pointer input handler
    val currentInUs = rememberUpdatedState(inPointUs)
    // Each drag event adds its delta to these latest in/out values, not to a running total. So a
    // handle moves only as far as the caller has applied previous changes.
    val currentOutUs = rememberUpdatedState(outPointUs)
    val currentDurationLocked = rememberUpdatedState(durationLocked)
    val currentOnInPointChange = rememberUpdatedState(onInPointChange)
    val currentOnOutPointChange = rememberUpdatedState(onOutPointChange)
    val currentOnTrimChange = rememberUpdatedState(onTrimChange)
    // Tracking the source duration here too means the drag clamps follow a new clip without
    // restarting the gesture detector.
    val currentSourceDurationUs = rememberUpdatedState(sourceDurationUs)

    // Drag state
    var activeHandle by remember { mutableStateOf(SelectionDragHandle.NONE) }
    // Colours are picked on each recomposition, so locking or unlocking repaints the border and
    // handles without any gesture.
    val borderColor = if (durationLocked) SelectionBorderLocked else SelectionBorder
    val handleColor = if (durationLocked) HandleColorLocked else HandleColor

    // Drawing and hit-testing both use the fraction of source duration times canvas width. This
    // keeps the painted handles exactly where the gesture code looks for them.
    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                // onDragStart picks one target once per drag from the touch x. onDrag applies only
                // horizontal movement to that target, and end or cancel resets it to NONE, which
                // makes later moves no-ops.
                detectDragGestures(
                    onDragStart = { offset ->
                        val w = size.width.toFloat()
                        val inFraction = currentInUs.value.toFloat() / currentSourceDurationUs.value.toFloat()
                        val outFraction = currentOutUs.value.toFloat() / currentSourceDurationUs.value.toFloat()
                        val inX = inFraction * w
                        val outX = outFraction * w

                        activeHandle = if (currentDurationLocked.value) {
                            // Only body drag is allowed when locked
                            if (offset.x >= inX - handleTouchTargetPx &&
                                offset.x <= outX + handleTouchTargetPx
                            ) {
                                // When locked, a touch anywhere from one touch target left of the
                                // in point to one touch target right of the out point grabs the
                                // body. The edges cannot be resized in this state.
                                SelectionDragHandle.BODY
                            } else {
                                SelectionDragHandle.NONE
                            }
                        } else {
                            // Selection width in pixels decides how ambiguous touches near the
                            // handles are resolved.
                            val selectionWidth = outX - inX
                            // In a narrow selection, narrower than two touch targets, a touch
                            // inside always moves the body, so the edges can be grabbed only from
                            // outside. For example, with a 96 px target, a 150 px selection is
                            // narrow because 150 < 192.
                            if (selectionWidth < handleTouchTargetPx * 2) {
                                when {
                                    offset.x in inX..outX -> SelectionDragHandle.BODY
                                    kotlin.math.abs(offset.x - inX) < handleTouchTargetPx -> SelectionDragHandle.LEFT_EDGE
                                    kotlin.math.abs(offset.x - outX) < handleTouchTargetPx -> SelectionDragHandle.RIGHT_EDGE
                                    else -> SelectionDragHandle.NONE
                                }
                            } else {
                                // In a wide selection, the edges take priority within a touch
                                // target, and the body gets only the middle part. For example,
                                // with inX 100, outX 400 and a 96 px target: x = 180 gives LEFT, x
                                // = 250 gives BODY, and x = 50 still gives LEFT.
                                val distLeft = kotlin.math.abs(offset.x - inX)
                                val distRight = kotlin.math.abs(offset.x - outX)
                                when {
                                    // A tie in distance goes to the left edge, because the
                                    // comparison is <=.
                                    distLeft < handleTouchTargetPx && distLeft <= distRight -> SelectionDragHandle.LEFT_EDGE
                                    // This is reached only when the left edge is out of range or
                                    // strictly farther away than the right edge.
                                    distRight < handleTouchTargetPx -> SelectionDragHandle.RIGHT_EDGE
                                    offset.x in inX..outX -> SelectionDragHandle.BODY
                                    else -> SelectionDragHandle.NONE
                                }
                            }
                        }
                    },
                    onDragEnd = { activeHandle = SelectionDragHandle.NONE },
                    onDragCancel = { activeHandle = SelectionDragHandle.NONE },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        if (activeHandle == SelectionDragHandle.NONE) return@detectDragGestures

                        val w = size.width.toFloat()
                        if (w <= 0f) return@detectDragGestures

                        val deltaUs = (dragAmount.x / w * currentSourceDurationUs.value.toFloat()).toLong()

                        when (activeHandle) {
                            // The delta is the pixel movement scaled by source duration over
                            // canvas width, truncated toward zero. For example, a 1000 px canvas
                            // over a 60 s source turns a 5 px drag into 300 000 µs.
                            SelectionDragHandle.LEFT_EDGE -> {
                                // The in point stays at or above 0 and at least 1 000 µs before
                                // the current out point, so the selection never collapses.
                                val newIn = (currentInUs.value + deltaUs)
                                    .coerceIn(0L, currentOutUs.value - 1_000L)
                                // Only the in point is reported; the out point stays where it was.
                                currentOnInPointChange.value(newIn)
                            }
                            SelectionDragHandle.RIGHT_EDGE -> {
                                // The out point stays at least 1 000 µs after the in point and
                                // never passes the end of the source.
                                val newOut = (currentOutUs.value + deltaUs)
                                    .coerceIn(currentInUs.value + 1_000L, currentSourceDurationUs.value)
                                currentOnOutPointChange.value(newOut)
                            }
                            SelectionDragHandle.BODY -> {
                                // A body drag keeps the length fixed. It shifts both points by the
                                // same delta, then pins the window to whichever bound it crossed.
                                val duration = currentOutUs.value - currentInUs.value
                                var newIn = currentInUs.value + deltaUs
                                var newOut = currentOutUs.value + deltaUs

                                // Crossing the start pins the window to 0 and restores its full
                                // length. For example, a 10 s window dragged to −2 s becomes 0–10
                                // s.
                                if (newIn < 0L) {
                                    newIn = 0L
                                    newOut = duration
                                }
                                // Crossing the end pins the out point to the source end and backs
                                // the in point off by the length, not going below 0.
                                if (newOut > currentSourceDurationUs.value) {
                                    newOut = currentSourceDurationUs.value
                                    newIn = (currentSourceDurationUs.value - duration).coerceAtLeast(0L)
                                }
                                // Both points go out in one callback, so the caller never sees a
                                // half-moved window.
                                currentOnTrimChange.value(newIn, newOut)
                            }
                            // NONE already returned early above; this branch only makes the when
                            // cover every case.
                            SelectionDragHandle.NONE -> Unit
                        }
                    }
                )
            }
    ) {
        val canvasWidth = size.width
        val totalHeight = size.height
        // A zero-sized canvas draws nothing, which also avoids the zero-width divisions in the bin
        // and marker spacing.
        if (canvasWidth <= 0f || totalHeight <= 0f) return@Canvas

        // The waveform area (above time markers)
        val waveformHeight = totalHeight - timeMarkerHeightPx
        // The waveform area excludes the bottom strip kept for time markers. Amplitudes are scaled
        // by this half-height around the centre line.
        val centerY = waveformHeight / 2f

        // Center line
        drawLine(
            color = CenterLineColor,
            start = Offset(0f, centerY),
            end = Offset(canvasWidth, centerY),
            strokeWidth = with(density) { 1.dp.toPx() }
        )

        // Compute selection pixel positions
        val inFraction = inPointUs.toFloat() / sourceDurationUs.toFloat()
        val outFraction = outPointUs.toFloat() / sourceDurationUs.toFloat()
        val inX = inFraction * canvasWidth
        // Same mapping as the gesture handler. For example, 15 s of a 60 s source on an 800 px
        // canvas places the in point at x = 200.
        val outX = outFraction * canvasWidth

        // ── Draw waveform ──
        if (waveformData != null && waveformData.binCount > 0) {
            val binCount = waveformData.binCount
            // The bins are spread evenly across the full canvas width, one x step per bin.
            val binWidth = canvasWidth / binCount

            // One closed path traces the max values left to right along the top, then the min
            // values right to left along the bottom, which makes a filled envelope. A value of 1
            // maps to the top of the area and −1 to its bottom edge.
            val path = Path()
            // Top half
            path.moveTo(0f, centerY - waveformData.maxValues[0] * centerY)
            for (i in 1 until binCount) {
                path.lineTo(i * binWidth, centerY - waveformData.maxValues[i] * centerY)
            }
            // Bottom half (reverse)
            for (i in binCount - 1 downTo 0) {
                path.lineTo(i * binWidth, centerY - waveformData.minValues[i] * centerY)
            }
            path.close()

            // Draw unselected portion first (dimmed)
            drawPath(path, color = WaveformColor.copy(alpha = WaveformUnselectedAlpha))

            // Draw selected portion (brighter, clipped to selection region)
            clipRect(inX, 0f, outX, waveformHeight) {
                // The same path is painted twice. First the whole path is drawn faintly, then a
                // copy is clipped to the selection with a gradient that is strong at the top and
                // bottom and faint at the centre line. The clip stops at waveformHeight, so
                // nothing spills into the marker strip.
                drawPath(
                    path,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            WaveformColor.copy(alpha = WaveformSelectedAlpha),
                            WaveformColor.copy(alpha = 0.2f),
                            WaveformColor.copy(alpha = WaveformSelectedAlpha)
                        ),
                        startY = 0f,
                        endY = waveformHeight
                    )
                )
            }
        }

        // Dim left of in-point
        if (inX > 0f) {
            // The overlay is drawn after the waveform, so unselected regions are dimmed twice:
            // once by the low alpha and once by this layer. It is skipped when the in point sits
            // at the left edge.
            drawRect(color = DimOverlay, topLeft = Offset(0f, 0f), size = Size(inX, waveformHeight))
        }
        // Dim right of out-point
        if (outX < canvasWidth) {
            // The right overlay spans from the out point to the canvas edge and is skipped when
            // the out point reaches the full width.
            drawRect(color = DimOverlay, topLeft = Offset(outX, 0f), size = Size(canvasWidth - outX, waveformHeight))
        }

        // Selection border (orange/blue)
        val borderStroke = with(density) { 2.dp.toPx() }
        // The border outlines the selection over the full waveform height, so it also frames
        // selections shown with no waveform data.
        drawRect(
            color = borderColor,
            topLeft = Offset(inX, 0f),
            size = Size(outX - inX, waveformHeight),
            style = Stroke(width = borderStroke)
        )

        // ── Selection handles ──
        val handleRadius = with(density) { 2.dp.toPx() }
        val gripperLineWidth = with(density) { 1.dp.toPx() }
        val gripperColor = Color.White

        // The visual treatment follows the gesture rules. Unlocked shows wide gripped handles for
        // edge drags; locked shows only thin lines, since only body drags are accepted.
        if (!durationLocked) {
            // Left handle bar
            drawRoundRect(
                color = handleColor,
                topLeft = Offset(inX - handleWidthPx / 2, 0f),
                size = Size(handleWidthPx, waveformHeight),
                cornerRadius = CornerRadius(handleRadius)
            )
            // Gripper lines on left handle
            // Three grippers at -1, 0 and +1 spacing around the center line. The right handle uses
            // the same center.
            val gripperSpacing = waveformHeight * 0.06f
            // The spacing scales with height. For example, a 200 px area gives 12 px, so the
            // grippers sit at centerY − 12, centerY and centerY + 12, each inset 1 px inside the
            // bar.
            for (dy in -1..1) {
                val y = centerY + dy * gripperSpacing
                drawLine(
                    color = gripperColor,
                    start = Offset(inX - handleWidthPx / 2 + 1f, y),
                    end = Offset(inX + handleWidthPx / 2 - 1f, y),
                    strokeWidth = gripperLineWidth
                )
            }

            // Right handle bar
            drawRoundRect(
                color = handleColor,
                topLeft = Offset(outX - handleWidthPx / 2, 0f),
                size = Size(handleWidthPx, waveformHeight),
                cornerRadius = CornerRadius(handleRadius)
            )
            // Gripper lines on right handle
            for (dy in -1..1) {
                // These use the same y positions as the left handle's grippers, so both handles
                // look identical.
                val y = centerY + dy * gripperSpacing
                drawLine(
                    color = gripperColor,
                    start = Offset(outX - handleWidthPx / 2 + 1f, y),
                    end = Offset(outX + handleWidthPx / 2 - 1f, y),
                    strokeWidth = gripperLineWidth
                )
            }
        } else {
            // Locked: subtle edge indicators only
            val lockedEdgeWidth = with(density) { 2.dp.toPx() }
            // Left edge line
            drawRoundRect(
                color = handleColor,
                topLeft = Offset(inX - lockedEdgeWidth / 2, 0f),
                size = Size(lockedEdgeWidth, waveformHeight),
                cornerRadius = CornerRadius(handleRadius)
            )
            // Right edge line
            drawRoundRect(
                color = handleColor,
                topLeft = Offset(outX - lockedEdgeWidth / 2, 0f),
                size = Size(lockedEdgeWidth, waveformHeight),
                cornerRadius = CornerRadius(handleRadius)
            )
        }

        // ── Time markers at bottom ──
        drawTimeMarkers(
            textMeasurer = textMeasurer,
            durationUs = sourceDurationUs,
            canvasWidth = canvasWidth,
            yOffset = waveformHeight,
            height = timeMarkerHeightPx,
            density = density
        )
    }
}

/**
 * Draw time markers at the bottom of the waveform canvas.
 * The marker interval grows with the duration.
 */
private fun DrawScope.drawTimeMarkers(
    textMeasurer: TextMeasurer,
    durationUs: Long,
    canvasWidth: Float,
    yOffset: Float,
    height: Float,
    density: Density
) {
    // Seconds are held as a Double so the interval choice and the marker positions below need no
    // integer rounding.
    val durationSeconds = durationUs / 1_000_000.0
    // For example, a 45 s source falls in the 15 s tier, so markers are drawn at 0, 15, 30 and 45
    // s.
    val interval: Double = when {
        durationSeconds <= 10.0 -> 1.0
        durationSeconds <= 30.0 -> 5.0
        durationSeconds <= 120.0 -> 15.0
        durationSeconds <= 300.0 -> 30.0
        durationSeconds <= 600.0 -> 60.0
        else -> 120.0
    }

    // The tick fills the top 30 % of the strip, and the label sits 1 px below it.
    val tickHeight = height * 0.3f
    val textStyle = TextStyle(
        color = TimeMarkerColor,
        fontSize = 10.sp
    )

    var markerTime = 0.0
    // The loop is inclusive, so the 0 marker is always drawn and a marker lands at the end
    // whenever the duration is a multiple of the interval.
    while (markerTime <= durationSeconds) {
        // The marker position is its share of the duration times the width, so the 0 s marker
        // always sits at x = 0.
        val x = (markerTime / durationSeconds * canvasWidth).toFloat()

        // Tick line
        drawLine(
            color = TimeMarkerColor,
            start = Offset(x, yOffset),
            end = Offset(x, yOffset + tickHeight),
            strokeWidth = with(density) { 1.dp.toPx() }
        )

        // Time label
        val minutes = (markerTime / 60).toInt()
        // The label uses minutes and zero-padded seconds. For example, 135 s gives 2 and 15, which
        // renders as "2:15".
        val secs = (markerTime % 60).toInt()
        val timeLabel = "%d:%02d".format(minutes, secs)
        val measuredText = textMeasurer.measure(timeLabel, textStyle)

        // The label is centred on its tick but clamped inside the canvas. So the first label
        // starts at 0 and one near the right edge ends flush with it.
        val labelX = (x - measuredText.size.width / 2f)
            .coerceIn(0f, canvasWidth - measuredText.size.width)
        drawText(
            textLayoutResult = measuredText,
            topLeft = Offset(labelX, yOffset + tickHeight + 1f)
        )

        // Each marker advances by the chosen interval, so the marker count is the duration divided
        // by the interval, plus one.
        markerTime += interval
    }
}

// ── Action Bar ──────────────────────────────────────────────────────

/**
 * Action bar of the audio trim editor.
 * Contains: "Match video duration" button, "Unlock" button (when locked),
 * "Clear trim" button, and selection info text.
 */
@Composable
private fun AudioTrimActionBar(
    selectedDurationUs: Long,
    totalDurationUs: Long,
    videoTimelineDurationUs: Long,
    canMatchVideo: Boolean,
    durationLocked: Boolean,
    onMatchVideo: () -> Unit,
    onUnlock: () -> Unit,
    onClearTrim: () -> Unit,
    modifier: Modifier = Modifier
) {
    // SpaceBetween pushes the button group to the left and the selected/total readout to the
    // right.
    Row(
        modifier = modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left side: align button + clear trim
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Match video duration / Unlock button
            if (durationLocked) {
                // Only one of the two buttons is ever shown: this one while locked, the match
                // button otherwise.
                FilledTonalButton(
                    onClick = onUnlock
                ) {
                    Text(
                        text = "\uD83D\uDD12 Unlock duration",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            } else {
                // The button stays visible but disabled when the video length is zero or exceeds
                // the source.
                FilledTonalButton(
                    onClick = onMatchVideo,
                    enabled = canMatchVideo
                ) {
                    Text(
                        text = "\uD83C\uDFAF Match video duration",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Clear trim
            TextButton(
                onClick = onClearTrim
            ) {
                // Clear trim is shown in both lock states, and it also unlocks through the wrapped
                // callback.
                Text("\uD83D\uDDD1\uFE0F Clear trim", style = MaterialTheme.typography.labelSmall)
            }
        }

        // Right side: selection info
        Text(
            text = "Selected: ${formatMicroseconds(selectedDurationUs)} / Total: ${formatMicroseconds(totalDurationUs)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

// ── Fine Controls ───────────────────────────────────────────────────

/**
 * Fine controls for the audio trim editor (bottom panel, compact).
 *
 * Layout adapts to trim state:
 *   UNLOCKED: In Point + Out Point sliders
 *   LOCKED:   Position slider + Locked info
 */
@Composable
private fun AudioTrimFineControls(
    inPointUs: Long,
    outPointUs: Long,
    sourceDurationUs: Long,
    durationLocked: Boolean,
    onInPointChange: (Long) -> Unit,
    onOutPointChange: (Long) -> Unit,
    onTrimChange: (Long, Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // The sliders work in Float seconds, and edits are converted back by multiplying by a million.
    // Positions therefore round-trip through Float precision rather than exact microseconds.
    val inPointSec = (inPointUs / 1_000_000f)
    val outPointSec = (outPointUs / 1_000_000f)
    val totalSec = (sourceDurationUs / 1_000_000f)
    // While locked, this current selection length is the fixed window size that the position
    // slider preserves.
    val lockedDurationUs = outPointUs - inPointUs

    // Vertical scrolling keeps the sliders reachable when the weighted height is smaller than
    // their content.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // Unlocked, the In Point slider clamps to 0 up to 1 ms before the out point and calls back
        // only when the result differs from the current value. Locked, a single slider moves the
        // whole window instead.
        if (durationLocked) {
            // LOCKED: Position slider only
            // The in point can go no later than the duration minus the locked length. Example: a
            // 60 s source locked to 20 s allows 0–40 s.
            val maxPosSec = ((sourceDurationUs - lockedDurationUs).coerceAtLeast(0L) / 1_000_000f)

            // The in point is clamped to the allowed range, and the out point is the in point plus
            // the locked length, so the length never changes. For example, a 60 s source locked to
            // 20 s with the slider at 40 s gives 40–60 s.
            LightroomSlider(
                label = "Position",
                value = inPointSec,
                onValueChange = { newSec ->
                    val newIn = (newSec * 1_000_000L).toLong()
                        .coerceIn(0L, sourceDurationUs - lockedDurationUs)
                    val newOut = newIn + lockedDurationUs
                    onTrimChange(newIn, newOut)
                },
                valueRange = 0f..maxPosSec,
                valueFormatter = { v -> formatMicroseconds((v * 1_000_000L).toLong()) },
                defaultValue = 0f
            )

            Spacer(modifier = Modifier.height(6.dp))
            // This readout shows the frozen length, which stays the same while the position slider
            // moves.
            Text(
                text = "Duration locked: ${formatMicroseconds(lockedDurationUs)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp)
            )
        } else {
            // UNLOCKED: In + Out point sliders
            LightroomSlider(
                label = "In Point",
                value = inPointSec,
                onValueChange = { newSec ->
                    val newIn = (newSec * 1_000_000L).toLong()
                        .coerceIn(0L, outPointUs - 1_000L)
                    if (newIn != inPointUs) onInPointChange(newIn)
                },
                valueRange = 0f..totalSec,
                valueFormatter = { v -> formatMicroseconds((v * 1_000_000L).toLong()) },
                defaultValue = 0f
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The Out Point slider spans the whole source, but its result is clamped to at least 1
            // ms after the in point. For example, with the in point at 10 s, dragging to 5 s sets
            // the out point to 10.001 s. Unchanged results are not reported.
            LightroomSlider(
                label = "Out Point",
                value = outPointSec,
                onValueChange = { newSec ->
                    val newOut = (newSec * 1_000_000L).toLong()
                        .coerceIn(inPointUs + 1_000L, sourceDurationUs)
                    if (newOut != outPointUs) onOutPointChange(newOut)
                },
                valueRange = 0f..totalSec,
                valueFormatter = { v -> formatMicroseconds((v * 1_000_000L).toLong()) },
                defaultValue = totalSec
            )
        }
    }
}
