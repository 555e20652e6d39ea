/*
 * Maps presses and taps on the edit preview to view changes: a long press shows the original, and
 * taps are counted into multi-tap sequences that pick a zoom, pan or overlay action. Each tap
 * cancels the pending action job and launches a new delayed one, so only the last tap of a quick
 * sequence acts, using the final count. The shared mutable states carry the count, last tap time
 * and pending job from one tap to the next.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.lanlavel.decoder.VideoMetadata

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Press, long-press, and tap handling for the edit screen.
 */
internal suspend fun PointerInputScope.detectEditScreenTaps(
    showOriginal: MutableState<Boolean>,
    uiScope: CoroutineScope,
    tapJob: MutableState<Job?>,
    lastTapTime: MutableState<Long>,
    tapCount: MutableIntState,
    showOverlay: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    previewScale: MutableState<Float>,
    animateToZoom: MutableState<Float>,
    previewOffset: MutableState<Offset>,
    metadata: MutableState<VideoMetadata?>,
    previewContainerSize: MutableState<IntSize>,
    previewBackgroundIndex: MutableIntState
) {
    // The long press sets showOriginal, and handleEditPress clears it on a release that comes more
    // than 300 ms after the press.
    detectTapGestures(
        onLongPress = { showOriginal.value = true },
        onPress = { handleEditPress(showOriginal) },
        onTap = {
            val currentTime = System.currentTimeMillis()
            tapJob.value?.cancel()

            // Taps closer than 300 ms count as one multi-tap sequence
            if (currentTime - lastTapTime.value < 300) {
                // The gap is measured from the previous tap, so taps at 0, 200 and 450 ms count 1,
                // 2, 3.
                tapCount.intValue = tapCount.intValue + 1
            } else {
                tapCount.intValue = 1
            }

            lastTapTime.value = currentTime

            tapJob.value = uiScope.launch {
                // A tap within this 110 ms wait cancels the job, and the count is read only after
                // the wait, so the action matches the latest count.
                kotlinx.coroutines.delay(110)
                when (tapCount.intValue) {
                    1 -> showOverlay.value = !showOverlay.value
                    2 -> {
                    // Targets the current scale, so the zoom level stays while the pan is reset.
                    animateToZoom.value = previewScale.value
                    previewOffset.value = Offset.Zero
                    showOverlay.value = true
                    }
                    3 -> {
                    animateToZoom.value = 4f
                    previewOffset.value = Offset.Zero
                    showOverlay.value = true
                    }
                    4 -> {
                    val meta = metadata.value
                        if (meta != null) {
                        val screenWidth = previewContainerSize.value.width.toFloat()
                            val clickX = 50f
                            // Pan limit at 4x zoom: on a 1000 px preview it is 1500 px, and the
                            // shift is 50 × 4 − 500 = −300 px.
                            val maxPanX = (screenWidth / 2f) * (4.0f - 1.0f)
                        previewOffset.value = Offset(
                                previewOffset.value.x + (clickX * 4f) - (screenWidth / 2f), 
                                previewOffset.value.y
                            ).let { offset ->
                                Offset(
                                    x = offset.x.coerceIn(-maxPanX, maxPanX),
                                    y = offset.y
                                )
                        }
                        animateToZoom.value = 4.0f
                        showOverlay.value = true
                        }
                    }
                    5 -> {
                    animateToZoom.value = 15f
                    previewOffset.value = Offset.Zero
                    showOverlay.value = true
                    // Cycles the background through indices 0, 1, 2.
                    previewBackgroundIndex.intValue = (previewBackgroundIndex.intValue + 1) % 3
                    }
                    else -> {
                    // Six or more taps reset zoom and pan and hide the overlay.
                    animateToZoom.value = 1f
                    previewOffset.value = Offset.Zero
                    showOverlay.value = false
                }
                }
                // Marks user activity after whichever action ran.
                lastInteractionTime.value = System.currentTimeMillis()
            }
        }
    )
}
