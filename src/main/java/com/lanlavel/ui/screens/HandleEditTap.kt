/*
 * Decides what a tap gesture means once the taps have stopped coming: it waits 300 ms so that
 * further taps can raise tapCount, then acts on the total and resets it. One tap toggles the
 * overlay and records the interaction time. Two taps either zoom back out to 1x or zoom in to the
 * scale where one video pixel fills one container pixel. Three or more taps step the preview
 * background to the next of three values.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.lanlavel.decoder.VideoMetadata
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn

// Helper function to handle edit tap gesture
internal suspend fun handleEditTap(
    tapCount: MutableIntState,
    showOverlay: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    previewScale: MutableState<Float>,
    animateToZoom: MutableState<Float>,
    previewOffset: MutableState<Offset>,
    metadataState: MutableState<VideoMetadata?>,
    previewContainerSize: MutableState<IntSize>,
    previewBackgroundIndex: MutableIntState
) {
    delay(300)
    when (tapCount.intValue) {
        1 -> {
            showOverlay.value = !showOverlay.value
            lastInteractionTime.onInteraction()
        }
        2 -> {
            // Scales up to 1.05 still count as unzoomed, so a near-1x preview zooms in rather than
            // resetting.
            if (previewScale.value > 1.05f) {
                animateToZoom.value = 1f
                previewOffset.value = Offset.Zero
            } else {
                val videoW = metadataState.value?.width?.toFloat()
                val videoH = metadataState.value?.height?.toFloat()
                val containerW = previewContainerSize.value.width.toFloat()
                val containerH = previewContainerSize.value.height.toFloat()

                // Without both video dimensions and a measured container width, the double tap
                // does nothing.
                if (videoW != null && videoH != null && containerW > 0) {
                    val videoAspect = videoW / videoH
                    val containerAspect = containerW / containerH

                    // Finds the on-screen width of the fitted video; for example, 4000x3000 in a
                    // 1000x1000 container has aspect 1.33 > 1, so it fills the width of 1000.
                    val scaledVideoWidth = if (videoAspect > containerAspect) {
                        containerW
                    } else {
                        containerH * videoAspect
                    }

                    // Continuing the example, 4000 / 1000 gives a target of 4x, which lies inside
                    // the 1..10 clamp.
                    val targetScale = (videoW / scaledVideoWidth)
                    animateToZoom.value = targetScale.coerceIn(1f, 10f)
                }
            }
        }
        else -> {
            // Cycles through the values 0, 1 and 2.
            previewBackgroundIndex.intValue = (previewBackgroundIndex.intValue + 1) % 3
        }
    }
    // Resets the count so the next burst of taps is counted from zero.
    tapCount.intValue = 0
}

/** Records now as the time of the last user interaction. */
internal fun MutableState<Long>.onInteraction() {
    value = System.currentTimeMillis()
}
