/*
 * Handles taps on one thumbnail cell: each tap vibrates, reports the frame index captured for that
 * cell, then writes it into the shared slider state so the slider shows the chosen frame.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.thumbnailStripTap(
    haptic: HapticFeedback,
    onFrameChange: (Int) -> Unit,
    frameIndex: Int,
    sliderPosition: MutableFloatState,
) {
    // detectTapGestures keeps listening until the pointer input scope is cancelled, so this call
    // does not return on its own.
    detectTapGestures(onTap = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onFrameChange(frameIndex)
        sliderPosition.floatValue = frameIndex.toFloat()
    })
}
