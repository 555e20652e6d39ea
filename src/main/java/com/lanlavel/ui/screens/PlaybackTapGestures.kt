/*
 * Maps a tap on the timeline to a frame with the same width-fraction math as the drag handler,
 * clamped to the in/out range, with a haptic pulse.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPlaybackTaps(
    haptic: HapticFeedback,
    maxFrame: Int,
    effectiveIn: Int,
    effectiveOut: Int,
    onFrameChange: (Int) -> Unit,
    timelineWidth: MutableState<Float>
) {
    detectTapGestures(
        onTap = { offset ->
            if (timelineWidth.value > 0) {
                // Reached only once the width is positive, so taps before measurement give no
                // feedback and no division by zero.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                val fraction = (offset.x / timelineWidth.value).coerceIn(0f, 1f)
                val frame = (maxFrame * fraction).toInt()
                    .coerceIn(effectiveIn, effectiveOut)
                onFrameChange(frame)
            }
        }
    )
}
