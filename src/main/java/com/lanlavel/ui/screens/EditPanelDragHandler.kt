/*
 * Resizes the edit panel by vertical drag, keeping the shared weight between 0.2 and 0.6.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EditPanelDragHandler(
    private val editPanelWeight: MutableState<Float>,
) {
    suspend fun PointerInputScope.detect() {
        // Dragging up 100 px gives y of -100, which adds 0.1 to the weight.
        detectDragGestures(
            onDrag = { change, dragAmount ->
                val delta = -dragAmount.y / 1000f
                editPanelWeight.value = (editPanelWeight.value + delta).coerceIn(0.2f, 0.6f)
                change.consume()
            }
        )
    }
}
