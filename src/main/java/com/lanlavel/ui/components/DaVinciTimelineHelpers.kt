package com.lanlavel.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanlavel.ui.theme.AppColors
import kotlin.math.roundToInt

// ============================================================================
// COLOR PALETTE
// ============================================================================

private val PlayheadColor = AppColors.Timeline.playhead
private val TickMarkColor = AppColors.Timeline.tickMinor
private val MajorTickColor = AppColors.Timeline.tickMajor


// ============================================================================
// THUMBNAIL STRIP
// ============================================================================

/**
 * Thumbnail count for the measured timeline width: enough to cover it plus two,
 * at least three, or eight while the width is not known yet.
 */
private fun thumbnailCountFor(thumbnailWidthPx: Float, timelineWidth: Float): Int {
    return if (timelineWidth > 0f && thumbnailWidthPx > 0f) {
        (timelineWidth / thumbnailWidthPx + 2).toInt().coerceAtLeast(3)
    } else 8
}

/**
 * Compute actual frame indices for thumbnail extraction.
 * Uses the total frames to distribute thumbnails evenly.
 */
private fun thumbnailFrames(totalFrames: Int, thumbnailCount: Int): List<Int> {
    return if (totalFrames > 0 && thumbnailCount > 0) {
        // Calculate step to get evenly spaced thumbnails
        val step = (totalFrames - 1).toFloat() / (thumbnailCount - 1).coerceAtLeast(1)
        List(thumbnailCount) { i ->
            (i * step).roundToInt().coerceIn(0, totalFrames - 1)
        }
    } else {
        // With no frames or no thumbnails, nothing is extracted.
        emptyList()
    }
}

/**
 * Stores the measured timeline width.
 */
private fun onTimelineSizeChanged(timelineWidth: MutableFloatState, size: IntSize) {
    // Before layout the width stays 0, so thumbnailCountFor falls back to 8.
    timelineWidth.floatValue = size.width.toFloat()
}

/**
 * Draw DaVinci-style tick marks at regular intervals; every fifth tick is major.
 */
private fun drawTickMarks(

    canvas: DrawScope) = with(canvas) {
    val tickCount = 20
    val majorEvery = 5

    // The range is inclusive, so 21 ticks are drawn and both edges get one. Ticks 0, 5, 10, 15 and
    // 20 are major.
    for (i in 0..tickCount) {
        val x = (i.toFloat() / tickCount) * canvas.size.width
        val isMajor = i % majorEvery == 0
        val tickHeight = (if (isMajor) 8.dp else 4.dp).toPx()

        drawLine(
            color = when {
                isMajor -> MajorTickColor
                else -> TickMarkColor
            },
            start = Offset(x, 0f),
            end = Offset(x, tickHeight),
            strokeWidth = 1.dp.toPx()
        )
    }
}

// ============================================================================
// HANDLE DRAG LOGIC - DaVinci-style dragging
// ============================================================================

/**
 * In handle long-pressed - haptic feedback and start dragging.
 */
private fun onInHandleLongPress(haptic: HapticFeedback, isDraggingInHandle: MutableState<Boolean>) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    isDraggingInHandle.value = true
}

/**
 * Forwards the new in point frame.
 */
private fun notifyInPointChange(onInPointChange: (Int) -> Unit, newFrame: Int) {
    onInPointChange(newFrame)
}

/**
 * Handle end - finish dragging.
 */
private fun onInHandleReleased(isDraggingInHandle: MutableState<Boolean>) {
    isDraggingInHandle.value = false
}

// ============================================================================
// OUT HANDLE DRAG LOGIC - DaVinci-style dragging with haptic feedback
// ============================================================================

/**
 * Out handle long-pressed - haptic feedback and start dragging.
 */
private fun onOutHandleLongPress(haptic: HapticFeedback, isDraggingOutHandle: MutableState<Boolean>) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    isDraggingOutHandle.value = true
}

/**
 * Forwards the new out point frame.
 */
private fun notifyOutPointChange(onOutPointChange: (Int) -> Unit, newFrame: Int) {
    onOutPointChange(newFrame)
}

/**
 * Out handle end.
 */
private fun onOutHandleReleased(isDraggingOutHandle: MutableState<Boolean>) {
    isDraggingOutHandle.value = false
}

// ============================================================================
// PLAYHEAD DRAWING - DaVinci-style T-cursor
// ============================================================================

/**
 * Shifts the playhead canvas left so its line, 6dp in, sits at playheadX.
 */
private fun playheadOffset(playheadX: Float, density: Density): IntOffset {
    // The 6dp must match lineX in drawPlayhead, or the drawn line drifts off the playhead
    // position.
    return IntOffset((playheadX - with(density) { 6.dp.toPx() }).roundToInt(), 0)
}

/**
 * Draw playhead line and triangle.
 */
private fun drawPlayhead(canvas: DrawScope) = with(canvas) {
    val lineWidth = 2.dp.toPx()
    val triangleHeight = 8.dp.toPx()
    // The triangle spans 5dp either side of this line, so a 6dp inset keeps its left tip 1dp
    // inside the canvas. playheadOffset subtracts the same 6dp.
    val lineX = 6.dp.toPx()

    // Draw T-cursor (triangle at top)
    val trianglePath = Path().apply {
        moveTo(lineX - 5.dp.toPx(), 0f)
        lineTo(lineX + 5.dp.toPx(), 0f)
        lineTo(lineX, triangleHeight)
        close()
    }
    drawPath(
        path = trianglePath,
        color = PlayheadColor,
        style = Fill
    )

    // Draw playhead line
    drawLine(
        color = PlayheadColor,
        start = Offset(lineX, triangleHeight),
        end = Offset(lineX, canvas.size.height),
        strokeWidth = lineWidth
    )
}

// ============================================================================
// PLAYBACK ICON - Shows play/pause state
// ============================================================================

/**
 * Playback icon that toggles between play and pause.
 */
@Composable
private fun PlaybackIcon(isPlaying: Boolean) {
    Icon(
        imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        contentDescription = if (isPlaying) "Pause" else "Play",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}
