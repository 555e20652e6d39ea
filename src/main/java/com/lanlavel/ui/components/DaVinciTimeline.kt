/*
 * Renders a horizontal frame timeline for a clip: a timecode row, a filmstrip track with dimmed
 * areas outside the in/out range, ruler ticks, two trim handles and a playhead, then optional
 * play/skip buttons and a frame counter. The caller owns every frame value; gestures only report
 * new frames through onSeek, onInPointChange and onOutPointChange, and the caller must pass the
 * updated values back for anything to move. Pixel positions map to frames as position / width *
 * (totalFrames - 1). The track width measured by onSizeChanged gates tap seeking, dimming, handles
 * and playhead until it is non-zero, and thumbnails are fetched in a LaunchedEffect into a
 * remembered map that recompositions reuse.
 */
package com.lanlavel.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.ui.theme.AppColors
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Colors from AppColors
private val TimelineBackground = AppColors.Timeline.background
private val TimelineFilmstripBg = AppColors.Timeline.filmstripBackground
private val TrimHandleColor = AppColors.Timeline.trimHandle
private val TrimHandleInner = AppColors.Timeline.trimHandleInner
private val PlayheadColor = AppColors.Timeline.playhead
private val DimmedRegion = AppColors.Timeline.dimmedRegion
private val TimecodeColor = AppColors.Timeline.timecodeInactive
private val ActiveTimecodeColor = AppColors.Timeline.timecodeActive
private val TickMarkColor = AppColors.Timeline.tickMinor
private val MajorTickColor = AppColors.Timeline.tickMajor

/**
 * DaVinci Resolve-style professional timeline with filmstrip thumbnails and precise trim controls.
 *
 * Features:
 * - Real video thumbnail frames in the filmstrip
 * - In/Out trim handles with drag support
 * - Professional playhead with precise scrubbing
 * - Detailed timecode display with frame numbers
 * - Professional play/skip controls row
 * - Haptic feedback for better UX
 * - Visual feedback for active controls
 */
@Composable
fun DaVinciTimeline(
    currentFrame: Int,
    totalFrames: Int,
    fps: Double,
    speed: Float = 1.0f,
    inPoint: Int = -1,
    outPoint: Int = -1,
    isPlaying: Boolean = false,
    onSeek: (Int) -> Unit,
    onSeekStart: () -> Unit = {},
    onSeekEnd: () -> Unit = {},
    onInPointChange: ((Int) -> Unit)? = null,
    onOutPointChange: ((Int) -> Unit)? = null,
    onPlayPauseClick: (() -> Unit)? = null,
    onSkipForward: (() -> Unit)? = null,
    onSkipBackward: (() -> Unit)? = null,
    onGenerateThumbnail: (suspend (Int) -> Bitmap?)? = null,
    timelineHeight: Dp = 64.dp,
    handleWidth: Dp = 14.dp,
    showPlaybackControls: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Density converts between dp and the pixel values that gestures and measured sizes use.
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // A negative in or out point means "not set": the in point falls back to the first frame and
    // the out point to the last, so with totalFrames 300 and both at -1 the range is 0..299.
    val effectiveInPoint = if (inPoint < 0) 0 else inPoint
    val effectiveOutPoint = if (outPoint < 0) totalFrames - 1 else outPoint
    // True as soon as either point is set, even if it equals the fallback; this alone turns on the
    // dimming and the duration line.
    val hasTrim = inPoint >= 0 || outPoint >= 0

    // Width of the track in pixels, set by onSizeChanged; it stays 0 until the first layout pass,
    // and code that divides by it or places handles checks it first.
    var timelineWidth by remember { mutableFloatStateOf(0f) }
    // These three flags exist only to highlight the matching timecode while a drag is in progress;
    // they are not passed to the caller.
    var isDraggingPlayhead by remember { mutableStateOf(false) }
    var isDraggingInHandle by remember { mutableStateOf(false) }
    var isDraggingOutHandle by remember { mutableStateOf(false) }
    // Running x position of a scrub, in pixels from the left edge of the track, accumulated from
    // drag deltas.
    var dragPosition by remember { mutableFloatStateOf(0f) }

    // Thumbnail bitmap cache keyed by frame
    val thumbnailCache = remember { mutableStateMapOf<Int, Bitmap?>() }

    // Handle width is converted once here because TrimHandle receives pixel values.
    val handleWidthPx = with(density) { handleWidth.toPx() }

    // Estimate thumbnail slot width: 16:9 aspect ratio at timelineHeight
    val thumbnailWidth = with(density) { (timelineHeight.toPx() * (16f / 9f)).toDp() }
    // Slot width in pixels, taken at 16:9 of the track height; for example 64dp at density 2 gives
    // a 128px tall track and slots of about 227.6px.
    val thumbnailWidthPx = with(density) { thumbnailWidth.toPx() }
    // Determine how many thumbnail slots to show based on timeline width
    val thumbnailCount by remember(timelineWidth, thumbnailWidthPx) {
        // Recomputed only when the remembered keys change, so the width-to-count division does not
        // run on every recomposition.
        derivedStateOf {
            // One slot is used before layout; otherwise the count is how many whole slots fit,
            // kept between 1 and 64, so 1000px / 227.6px gives 4 slots.
            if (timelineWidth <= 0f || thumbnailWidthPx <= 0f) 1
            else (timelineWidth / thumbnailWidthPx).toInt().coerceAtLeast(1).coerceAtMost(64)
        }
    }

    // Frame positions for thumbnail slots (evenly spaced across total frames)
    val thumbnailFrames by remember(thumbnailCount, totalFrames) {
        // Spreads the slots from frame 0 to the last frame inclusive: with 5 slots and 101 frames,
        // i / 4 * 100 gives 0, 25, 50, 75 and 100. With one slot the divisor is coerced to 1, so
        // the only frame is 0.
        derivedStateOf {
            (0 until thumbnailCount).map { i ->
                ((i.toFloat() / (thumbnailCount - 1).coerceAtLeast(1)) * (totalFrames - 1)).toInt()
            }
        }
    }

    // Load thumbnails asynchronously when frames are known
    LaunchedEffect(thumbnailFrames, onGenerateThumbnail) {
        // Without a generator no thumbnails are fetched and every slot stays an empty box.
        if (onGenerateThumbnail == null) return@LaunchedEffect
        // Frames are fetched one after another in slot order; when the frame list or the generator
        // changes, the effect is cancelled and restarted with the new list.
        thumbnailFrames.forEach { frame ->
            if (!thumbnailCache.containsKey(frame)) {
                val bmp = onGenerateThumbnail(frame)
                // Only non-null bitmaps are stored, so a frame whose fetch returned null is asked
                // for again the next time the effect runs. Cached entries are never removed, so
                // frames shared between layouts are not fetched twice.
                if (bmp != null) thumbnailCache[frame] = bmp
            }
        }
    }

    // The column stacks the timecode row, the track, the optional controls and the frame counter,
    // in that order.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(TimelineBackground)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // ── Top: Timecode row ──────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In point timecode
            TimecodeDisplay(
                label = "IN",
                frame = effectiveInPoint,
                fps = fps,
                isActive = isDraggingInHandle,
                modifier = Modifier.weight(1f),
                alignment = TextAlign.Start
            )

            // Center: current playhead timecode with frame number
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The playhead timecode turns to the playhead color while scrubbing, to tie the
                // readout to the drag.
                Text(
                    text = formatTimecodeWithFrames(currentFrame, fps),
                    color = if (isDraggingPlayhead) PlayheadColor else ActiveTimecodeColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // The extra line appears only when a trim is set or the speed is not 1.
                if (hasTrim || speed != 1.0f) {
                    // Inclusive frame count between the points: in 10 and out 19 give 10 frames.
                    val duration = effectiveOutPoint - effectiveInPoint + 1
                    // Speed is clamped to 0.25..2.0 before dividing, and toInt truncates: 100
                    // frames at 2x give 50, at 0.5x give 200, and a speed of 4 is treated as 2,
                    // giving 50.
                    val adjustedDuration = (duration / speed.coerceIn(0.25f, 2.0f)).toInt()
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // At normal speed the raw trimmed duration is shown; otherwise the label
                        // switches to the speed-adjusted export length.
                        Text(
                            text = if (speed == 1.0f) {
                                "Duration: ${formatTimecodeShort(duration, fps)}"
                            } else {
                                "Export: ${formatTimecodeShort(adjustedDuration, fps)}"
                            },
                            color = if (speed == 1.0f) TimecodeColor else TrimHandleColor,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        if (speed != 1.0f) {
                            Spacer(Modifier.width(4.dp))
                            // Speed badge with two decimals, for example 1.5 is shown as 1.50x.
                            Text(
                                text = "%.2fx".format(speed),
                                color = Color.White,
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .background(
                                        TrimHandleColor,
                                        RoundedCornerShape(2.dp)
                                    )
                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                            )
                        }
                    }
                }
            }

            // Out point timecode
            TimecodeDisplay(
                label = "OUT",
                frame = effectiveOutPoint,
                fps = fps,
                isActive = isDraggingOutHandle,
                modifier = Modifier.weight(1f),
                alignment = TextAlign.End
            )
        }

        // ── Main timeline area with filmstrip ──────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(timelineHeight)
                .clip(RoundedCornerShape(4.dp))
                .background(TimelineFilmstripBg)
                .onSizeChanged { size ->
                    timelineWidth = size.width.toFloat()
                }
                // Tap to seek
                .pointerInput(totalFrames, effectiveInPoint, effectiveOutPoint) {
                    // The tap and drag detectors are restarted whenever totalFrames or either trim
                    // point changes, because those are their keys. The tap and drag handlers read
                    // timelineWidth as state.
                    detectTapGestures { offset ->
                        if (timelineWidth > 0) {
                            // A tap seeks over the whole clip, not only the trimmed range, and
                            // does not call onSeekStart or onSeekEnd.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // The touch x is clamped into the track and scaled to the last frame:
                            // a tap at x 250 on a 1000px track with 101 frames seeks to round(0.25
                            // * 100) = 25.
                            val progress = (offset.x / timelineWidth).coerceIn(0f, 1f)
                            val targetFrame = (progress * (totalFrames - 1)).roundToInt()
                            onSeek(targetFrame)
                        }
                    }
                }
                // Drag to scrub
                .pointerInput(totalFrames, effectiveInPoint, effectiveOutPoint) {
                    // A scrub always calls onSeekStart first, then onSeek for every move, then
                    // onSeekEnd on both normal end and cancel, so the caller can pause and resume
                    // around it.
                    detectDragGestures(
                        onDragStart = { offset ->
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            isDraggingPlayhead = true
                            dragPosition = offset.x
                            onSeekStart()
                        },
                        onDragEnd = {
                            isDraggingPlayhead = false
                            onSeekEnd()
                        },
                        onDragCancel = {
                            isDraggingPlayhead = false
                            onSeekEnd()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragPosition = (dragPosition + dragAmount.x).coerceIn(0f, timelineWidth)
                            val progress = dragPosition / timelineWidth
                            val targetFrame = (progress * (totalFrames - 1)).roundToInt()
                            onSeek(targetFrame)
                        }
                    )
                }
        ) {
            // ── Filmstrip thumbnails ──────────────────────
            // Thumbnail row: each slot is equal-width across the full timeline
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each frame gets one equal-weight slot, so slot widths follow the track width
                // rather than thumbnailWidth exactly.
                thumbnailFrames.forEach { frame ->
                    val bitmap = thumbnailCache[frame]
                    // The 0.5dp side padding leaves a thin gap of background between neighbouring
                    // thumbnails.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 0.5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // A slot whose bitmap is not cached yet draws nothing, so the filmstrip
                        // background shows through until the fetch completes.
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }

            // ── Dimmed regions (outside in/out range) ──────────────────────────
            if (hasTrim && timelineWidth > 0) {
                // The divisor is kept at least 1 so a clip of 0 or 1 frames cannot divide by zero;
                // the same mapping as seeking is used, so dimming lines up with tap positions.
                val totalMinus1 = (totalFrames - 1).coerceAtLeast(1)
                val inFraction = effectiveInPoint.toFloat() / totalMinus1
                // With 101 frames, in 25 and out 75 give fractions 0.25 and 0.75.
                val outFraction = effectiveOutPoint.toFloat() / totalMinus1

                // Left dimmed region (before in point)
                if (inFraction > 0f) {
                    // The left shade covers the track from the left edge up to the in point; with
                    // fraction 0.25 on a 1000px track it is 250px wide, converted back to dp for
                    // width().
                    Box(
                        modifier = Modifier
                            .width(with(density) { (inFraction * timelineWidth).toDp() })
                            .fillMaxHeight()
                            .background(DimmedRegion)
                            .align(Alignment.CenterStart)
                    )
                }

                // Right dimmed region (after out point)
                if (outFraction < 1f) {
                    // The right shade is anchored at the right edge and covers the rest after the
                    // out point; out fraction 0.75 leaves a 250px shade on a 1000px track.
                    Box(
                        modifier = Modifier
                            .width(with(density) { ((1f - outFraction) * timelineWidth).toDp() })
                            .fillMaxHeight()
                            .background(DimmedRegion)
                            .align(Alignment.CenterEnd)
                    )
                }
            }

            // ── Timeline ruler ticks (subtle, like DaVinci's timecode ruler) ──
            Canvas(
                modifier = Modifier.fillMaxSize()
            ) {
                // Ticks are evenly spaced every 10dp from the left edge and do not depend on
                // frames or fps.
                val tickSpacing = 10.dp.toPx()
                var index = 0
                var x = 0f
                // The loop includes a tick at exactly the right edge when the width is a multiple
                // of the spacing.
                while (x <= size.width) {
                    // Every fifth tick is a major tick
                    val isMajor = index % 5 == 0
                    // Major ticks are 10dp tall and minor ticks 5dp, both drawn down from the top
                    // edge.
                    drawLine(
                        color = if (isMajor) MajorTickColor else TickMarkColor,
                        start = Offset(x, 0f),
                        end = Offset(x, if (isMajor) 10.dp.toPx() else 5.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                    // With index starting at 0, ticks 0, 5, 10 and so on are major.
                    x += tickSpacing
                    index++
                }
            }

            // ── In point handle ────────────────────────────────────────────────
            if (onInPointChange != null && onOutPointChange != null && timelineWidth > 0) {
                // Both handles are shown only when both change callbacks are given. The in handle
                // may move from frame 0 up to one frame before the out point, which keeps the in
                // point strictly before the out point.
                TrimHandle(
                    currentFrame = effectiveInPoint,
                    totalFrames = totalFrames,
                    timelineWidth = timelineWidth,
                    handleWidth = handleWidthPx,
                    isLeft = true,
                    isDragging = isDraggingInHandle,
                    minFrame = 0,
                    maxFrame = effectiveOutPoint - 1,
                    onDragStart = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        isDraggingInHandle = true
                    },
                    onFrameChange = { newFrame ->
                        onInPointChange(newFrame)
                    },
                    onDragEnd = {
                        isDraggingInHandle = false
                    },
                    modifier = Modifier.align(Alignment.CenterStart)
                )
            }

            // ── Out point handle ──────────────────────────────────────────────
            if (onInPointChange != null && onOutPointChange != null && timelineWidth > 0) {
                // The out handle starts one frame after the in point and ends at the last frame;
                // with in 10 and out 11 each handle can only move away from the other. Both
                // handles get the same start alignment and receive timelineWidth and totalFrames
                // from here.
                TrimHandle(
                    currentFrame = effectiveOutPoint,
                    totalFrames = totalFrames,
                    timelineWidth = timelineWidth,
                    handleWidth = handleWidthPx,
                    isLeft = false,
                    isDragging = isDraggingOutHandle,
                    minFrame = effectiveInPoint + 1,
                    maxFrame = totalFrames - 1,
                    onDragStart = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        isDraggingOutHandle = true
                    },
                    onFrameChange = { newFrame ->
                        onOutPointChange(newFrame)
                    },
                    onDragEnd = {
                        isDraggingOutHandle = false
                    },
                    modifier = Modifier.align(Alignment.CenterStart)
                )
            }

            // ── Professional playhead ──────────────────────────────────────────
            if (timelineWidth > 0) {
                // The playhead is placed on the same frame-to-pixel scale as the dimming; frame 50
                // of 101 on a 1000px track lands at x 500.
                val totalMinus1 = (totalFrames - 1).coerceAtLeast(1)
                val playheadFraction = currentFrame.toFloat() / totalMinus1
                val playheadX = timelineWidth * playheadFraction

                // Vertical line
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .offset { IntOffset(playheadX.roundToInt(), 0) }
                ) {
                    // The canvas is shifted by the playhead x, so the line and marker are drawn at
                    // local x 0. Being last in the box, the playhead is drawn above the
                    // thumbnails, shading and handles.
                    val lineColor = PlayheadColor
                    val lineWidth = 2.dp.toPx()

                    // Main playhead line
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, 0f),
                        end = Offset(0f, size.height),
                        strokeWidth = lineWidth
                    )

                    // Small circle at top for easy identification
                    drawCircle(
                        color = lineColor,
                        radius = 4.dp.toPx(),
                        center = Offset(0f, 2.dp.toPx())
                    )
                }
            }
        }

        // ── Professional controls row (play/skip) ──────────────────────────────
        if (showPlaybackControls && onPlayPauseClick != null) {
            // The controls row appears only when playback controls are enabled and a play/pause
            // callback exists; the skip buttons are optional within it.
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Skip backward button
                if (onSkipBackward != null) {
                    // The skip buttons simply call the given callback; how far it skips is up to
                    // the caller.
                    IconButton(
                        onClick = onSkipBackward,
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Replay10,
                            contentDescription = "Back 10s",
                            tint = Color.White
                        )
                    }
                }

                // These spacers are added even when the skip buttons are absent, so the play
                // button keeps its gaps.
                Spacer(Modifier.width(16.dp))

                // Play/Pause button (center, larger)
                IconButton(
                    onClick = onPlayPauseClick,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(TrimHandleColor)
                ) {
                    // The play/pause icon and its accessibility label follow isPlaying as given by
                    // the caller.
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        tint = Color.White
                    )
                }

                Spacer(Modifier.width(16.dp))

                // Skip forward button
                if (onSkipForward != null) {
                    IconButton(
                        onClick = onSkipForward,
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Forward10,
                            contentDescription = "Forward 10s",
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // Frame info row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The counter is one-based: currentFrame 0 is shown as Frame 1.
            Text(
                text = "Frame ${currentFrame + 1}",
                color = TimecodeColor,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
            // The total is shown as given, so the last frame reads "Frame 300" next to "of 300".
            Text(
                text = "of $totalFrames",
                color = TimecodeColor,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
