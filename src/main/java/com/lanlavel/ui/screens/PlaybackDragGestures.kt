/*
 * Maps horizontal drags across a timeline to frame numbers, sending each to both the frame and
 * preview callbacks. Drag start sets the dragging flag with a haptic pulse; end or cancel clears
 * it and passes null as the preview.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPlaybackDrags(
    haptic: HapticFeedback,
    isDraggingPlayhead: MutableState<Boolean>,
    onFrameChange: (Int) -> Unit,
    onPreviewFrame: (Int?) -> Unit,
    timelineWidth: MutableState<Float>,
    maxFrame: Int,
    effectiveIn: Int,
    effectiveOut: Int
) {
    detectHorizontalDragGestures(
        onDragStart = { _ ->
            isDraggingPlayhead.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        },
        onDragEnd = {
            isDraggingPlayhead.value = false
            onPreviewFrame(null)
        },
        onDragCancel = {
            isDraggingPlayhead.value = false
            onPreviewFrame(null)
        },
        onHorizontalDrag = { change, _ ->
            change.consume()
            if (timelineWidth.value > 0) {
                // The pointer x is divided by the measured width and clamped, so drags past either
                // edge stay in range; for example, x 250 on width 1000 gives 0.25.
                val fraction = (change.position.x / timelineWidth.value).coerceIn(0f, 1f)
                // With maxFrame 200 that is frame 50, lifted to 60 if effectiveIn is 60; coerceIn
                // needs effectiveIn no greater than effectiveOut.
                val frame = (maxFrame * fraction).toInt()
                    .coerceIn(effectiveIn, effectiveOut)
                onFrameChange(frame)
                onPreviewFrame(frame)
            }
        }
    )
}
