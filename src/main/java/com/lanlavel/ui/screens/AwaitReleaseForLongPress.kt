package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Helper to check if this was a long press
internal suspend fun PressGestureScope.awaitReleaseForLongPress(showOriginal: MutableState<Boolean>) {
    val pressStartTime = System.currentTimeMillis()
    val released = tryAwaitRelease()
    // A cancelled press makes tryAwaitRelease return false, and releases within 300 ms also leave
    // showOriginal unchanged.
    if (released && System.currentTimeMillis() - pressStartTime > 300) {
        // Release after long press - stop showing original
        showOriginal.value = false
    }
}
