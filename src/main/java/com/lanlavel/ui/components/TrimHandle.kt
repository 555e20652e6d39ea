/*
 * Places a trim handle over a timeline and turns horizontal drags into frame indices clamped to
 * [minFrame, maxFrame]. When no drag is active, the handle's position comes from currentFrame as a
 * fraction of the last frame index. During a drag it keeps its own pixel position instead. On drag
 * start, that pixel position is seeded from the current frame. Each drag delta then moves it and
 * reports a frame through onFrameChange. Both end and cancel clear the local flag and call
 * onDragEnd. Drawing uses the caller's isDragging flag, not the local one.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Lays out a draggable trim handle, tracks the drag with remembered state,
// and reports the new frame while the user drags.
@Composable
internal fun TrimHandle(
    currentFrame: Int,
    totalFrames: Int,
    timelineWidth: Float,
    handleWidth: Float,
    isLeft: Boolean,
    isDragging: Boolean,
    minFrame: Int,
    maxFrame: Int,
    onDragStart: () -> Unit,
    onFrameChange: (Int) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The gesture handler is started once; these keep it reading the latest values.
    val currentFrameState by rememberUpdatedState(currentFrame)
    val minFrameState by rememberUpdatedState(minFrame)
    val maxFrameState by rememberUpdatedState(maxFrame)
    val totalFramesState by rememberUpdatedState(totalFrames)
    val timelineWidthState by rememberUpdatedState(timelineWidth)
    val onDragStartState by rememberUpdatedState(onDragStart)
    val onFrameChangeState by rememberUpdatedState(onFrameChange)
    val onDragEndState by rememberUpdatedState(onDragEnd)
    // Pixel distance from the timeline's left edge. onDrag keeps it within [0, timelineWidth], and
    // it is only read while isDraggingLocal is true.
    var dragPositionPx by remember { mutableFloatStateOf(0f) }
    var isDraggingLocal by remember { mutableStateOf(false) }

    // While dragging, follow the local drag position; otherwise follow the current frame.
    val playheadFraction = if (isDraggingLocal && timelineWidth > 0f) {
        // Using the raw pixel position lets the handle move smoothly rather than jumping between
        // rounded frames.
        dragPositionPx / timelineWidth
    } else {
        // Dividing by the last index maps the final frame to 1. The coerceAtLeast(1) avoids
        // dividing by zero when totalFrames is 0 or 1. For example, frame 50 of 101 frames gives
        // 0.5.
        currentFrame.toFloat() / (totalFrames - 1).coerceAtLeast(1)
    }

    // A left handle is shifted left by its own width so its right edge sits on the frame position.
    // For example, with fraction 0.5, timeline 400 and handle 20, a left handle sits at 180 and a
    // right handle at 200.
    val positionX = playheadFraction * timelineWidth - if (isLeft) handleWidth else 0f

    Box(
        modifier = modifier
            .offset {
                // Clamping to [0, timelineWidth] keeps a left handle at frame 0 from getting a
                // negative offset.
                IntOffset(
                    x = positionX
                        .roundToInt()
                        .coerceIn(0, timelineWidth.roundToInt()),
                    y = 0
                )
            }
            .width(with(density) { handleWidth.toDp() })
            .fillMaxHeight()
            .pointerInput(Unit) {
                // With the key Unit, this handler persists across recompositions, so it reads the
                // updated-state values rather than the parameters.
                detectDragGestures(
                    onDragStart = {
                        val startFraction = currentFrameState.toFloat() /
                            (totalFramesState - 1).coerceAtLeast(1)
                        dragPositionPx = timelineWidthState * startFraction
                        isDraggingLocal = true
                        onDragStartState()
                    },
                    onDragEnd = {
                        isDraggingLocal = false
                        onDragEndState()
                    },
                    onDragCancel = {
                        isDraggingLocal = false
                        onDragEndState()
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragPositionPx = (dragPositionPx + dragAmount.x)
                            .coerceIn(0f, timelineWidthState)
                        val newFraction = if (timelineWidthState > 0f) {
                            // The fraction is then scaled by the last index and rounded. For
                            // example, 300 px of 400 with 101 frames gives 0.75 × 100 = frame 75,
                            // which is then clamped to [minFrame, maxFrame].
                            dragPositionPx / timelineWidthState
                        } else {
                            // A zero-width timeline maps every drag to frame 0 before clamping.
                            0f
                        }
                        val lastIndex = (totalFramesState - 1).toFloat()
                        val newFrame = (newFraction * lastIndex)
                            .roundToInt()
                            .coerceIn(minFrameState, maxFrameState)
                        onFrameChangeState(newFrame)
                    }
                )
            }
            .drawBehind { drawTrimHandle(isDragging, isLeft) }
    )
}
