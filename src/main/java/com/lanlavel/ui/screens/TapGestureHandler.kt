/*
 * Interprets taps on the preview: a long press shows the original, and taps that fall within 300
 * ms of each other are counted and resolved after a pause into an overlay toggle, a zoom toggle or
 * a background change. Each tap cancels the pending job in tapJob and launches a new one on
 * uiScope, so only the job from the latest tap acts, reading the shared tapCount and then clearing
 * it.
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TapGestureHandler(
    private val showOriginal: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val tapJob: MutableState<Job?>,
    private val lastTapTime: MutableState<Long>,
    private val tapCount: MutableIntState,
    private val showOverlay: MutableState<Boolean>,
    private val lastInteractionTime: MutableState<Long>,
    private val previewScale: MutableState<Float>,
    private val animateToZoom: MutableState<Float?>,
    private val previewOffset: MutableState<Offset>,
    private val metadataState: MutableState<VideoMetadata?>,
    private val previewContainerSize: MutableState<IntSize>,
    private val previewBackgroundIndex: MutableIntState,
) {
    suspend fun PointerInputScope.detect() {
        detectTapGestures(
            onLongPress = {
                showOriginal.value = true
            },
            onPress = pressOriginal(showOriginal),
            onTap = {
                val currentTime = System.currentTimeMillis()
                tapJob.value?.cancel()

                if (currentTime - lastTapTime.value < 300L) {
                    tapCount.intValue++
                } else {
                    tapCount.intValue = 1
                }

                lastTapTime.value = currentTime

                // Waits for further taps, then acts on how many arrived: 1 toggles the overlay,
                // 2 toggles zoom, more cycles the preview background.
                tapJob.value = uiScope.launch {
                    // The delay equals the counting window, so the job acts only if no further tap
                    // cancels it first.
                    delay(300L)
                    when (tapCount.intValue) {
                        1 -> {
                            showOverlay.value = !showOverlay.value
                            lastInteractionTime.onInteraction()
                        }
                        2 -> {
                            // Scales up to 1.05 count as unzoomed, so they take the zoom-in branch
                            // instead of resetting.
                            if (previewScale.value > 1.05f) {
                                animateToZoom.value = 1f
                                previewOffset.value = Offset.Zero
                            } else {
                                val videoMetadata = metadataState.value
                                val containerSize = previewContainerSize.value

                                // Skipped until metadata is known and the container has a nonzero
                                // width.
                                if (videoMetadata != null && containerSize.width > 0) {
                                    val videoWidth = videoMetadata.width.toFloat()
                                    val videoHeight = videoMetadata.height.toFloat()
                                    val containerWidth = containerSize.width.toFloat()
                                    val containerHeight = containerSize.height.toFloat()

                                    val videoAspectRatio = videoWidth / videoHeight
                                    val containerAspectRatio = containerWidth / containerHeight

                                    // Example: a 3840x2160 video (ratio 1.78) in a 1080x1920
                                    // container (ratio 0.56) is width-limited, so it shows 1080 px
                                    // wide.
                                    val displayedVideoWidth =
                                        if (videoAspectRatio > containerAspectRatio) {
                                            containerWidth
                                        } else {
                                            containerHeight * videoAspectRatio
                                        }

                                    // Zoom at which one video pixel maps to one screen pixel
                                    val nativeZoom = videoWidth / displayedVideoWidth
                                    // Continuing the example, 3840 / 1080 gives about 3.56; a
                                    // video smaller than its displayed size would give under 1 and
                                    // is raised to 1.
                                    animateToZoom.value = nativeZoom.coerceIn(1f, 10f)
                                }
                            }
                        }
                        else -> {
                            // Three or more taps step through indices 0, 1, 2 and wrap back to 0.
                            previewBackgroundIndex.intValue =
                                (previewBackgroundIndex.intValue + 1) % 3
                        }
                    }
                    // Cleared after acting so the count does not carry into the next sequence.
                    tapCount.intValue = 0
                }
            }
        )
    }
}
