/*
 * Turns horizontal drags into changes of the edit panel's weight, where dragging left enlarges the
 * panel.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag to resize edit panel.
 */
internal suspend fun PointerInputScope.detectEditPanelDrag(
    editPanelWeight: MutableState<Float>
) {
    detectDragGestures { change, dragAmount ->
        val delta = -dragAmount.x / 1000f
        // Each 100 px of leftward drag adds 0.1, clamped, so 0.5 plus a 100 px left drag stops at
        // 0.55.
        editPanelWeight.value =
        (editPanelWeight.value + delta).coerceIn(0.25f, 0.55f)
        change.consume()
    }
}
