package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * After tap-down, waits for release; long press is handled separately via onLongPress.
 */
internal suspend fun PressGestureScope.handleEditPress(showOriginal: MutableState<Boolean>) {
    val startTime = System.currentTimeMillis()
    val released = tryAwaitRelease()
    // A release after more than 300 ms ends the original preview shown by long press; shorter taps
    // leave it unchanged.
    if (released && System.currentTimeMillis() - startTime > 300) {
        showOriginal.value = false
    }
}

/** onPress handler that ends the long-press original preview on release. */
internal fun pressOriginal(showOriginal: MutableState<Boolean>): suspend PressGestureScope.(Offset) -> Unit =
    { handleEditPress(showOriginal) }
