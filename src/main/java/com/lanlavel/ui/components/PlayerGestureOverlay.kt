/*
 * Turns touches on the player into callbacks and a short text confirmation. Two pointerInput
 * handlers share the same Box. One detects taps and double taps. The other follows a single
 * pointer for vertical swipes and consumes its movement only after it passes the touch slop, so a
 * still finger can still count as a tap. Both handlers write the feedback state; the content turns
 * it into a centred label, and a keyed effect clears it again.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanlavel.ui.theme.PlayerControlsBackground
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The player's gestures over the frame: a tap shows or hides the controls; a double tap on the
 * left or right third skips back or forward, in the middle plays or pauses; a vertical swipe on
 * the left half sets the brightness, on the right half the volume (a full-height swipe spans 0 to
 * 1). Two-finger gestures are left to the modifier's pinch-zoom. What a gesture did shows briefly
 * in the middle; the one-time hints show for a few seconds.
 */
@Composable
fun PlayerGestureOverlay(
    brightness: Float,
    volume: Float,
    isPlaying: Boolean,
    onBrightnessChange: (Float) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onPlayPause: () -> Unit,
    onSeekForward: () -> Unit,
    onSeekBackward: () -> Unit,
    onToggleControls: () -> Unit,
    showGestureHints: Boolean,
    onHideGestureHints: () -> Unit,
    modifier: Modifier = Modifier
) {
    // What the last gesture did; None hides the label.
    var feedback by remember { mutableStateOf<GestureType>(GestureType.None) }
    // pointerInput(Unit) never restarts, so the handlers read these holders to get the latest
    // brightness, volume and play state rather than the values from the first composition.
    val currentBrightness by rememberUpdatedState(brightness)
    val currentVolume by rememberUpdatedState(volume)
    val playing by rememberUpdatedState(isPlaying)

    // Keyed on feedback, so a new, unequal value cancels the pending wait and starts another 800
    // ms. The label stays up while gestures keep coming and goes away 800 ms after the last one.
    LaunchedEffect(feedback) {
        if (feedback != GestureType.None) {
            delay(800)
            feedback = GestureType.None
        }
    }
    // The caller owns the hint flag, and after 4 s the overlay asks it to hide the hints. If the
    // flag turns false sooner, the effect is cancelled and the callback is not called.
    LaunchedEffect(showGestureHints) {
        if (showGestureHints) {
            delay(4000)
            onHideGestureHints()
        }
    }

    Box(
        modifier
            .pointerInput(Unit) {
                // Because onDoubleTap is set, onTap fires only after the double-tap timeout passes
                // with no second tap, so the controls toggle slightly after the touch.
                detectTapGestures(
                    onTap = { onToggleControls() },
                    onDoubleTap = { offset ->
                        when {
                            // The width splits into thirds. On a 1080 px wide view, a double tap
                            // left of x = 360 skips back, one right of 720 skips forward, and one
                            // in between toggles playback.
                            offset.x < size.width / 3f -> {
                                onSeekBackward()
                                feedback = GestureType.DoubleTapSeek(isForward = false, seconds = 5)
                            }
                            offset.x > size.width * 2f / 3f -> {
                                onSeekForward()
                                feedback = GestureType.DoubleTapSeek(isForward = true, seconds = 5)
                            }
                            else -> {
                                // The label is set from the latest isPlaying before the toggle, so
                                // it names the state playback is switching to.
                                feedback = GestureType.DoubleTapPlayPause(isPlaying = !playing)
                                onPlayPause()
                            }
                        }
                    }
                )
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a swipe start even when another handler has
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The side is fixed by where the finger first lands, so crossing the middle
                    // during a swipe doesn't switch to the other control.
                    val brightnessSide = down.position.x < size.width / 2f
                    // A brightness below 0 means the system's own; a swipe starts it from half
                    val start = if (brightnessSide) currentBrightness.let { if (it < 0f) 0.5f else it } else currentVolume
                    // Total vertical movement since the down; a negative value means the finger
                    // moved up.
                    var dragY = 0f
                    var swiping = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // A second finger ends this gesture and leaves its events unconsumed.
                        if (event.changes.size > 1) break
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // Lifting the finger, or losing track of the first pointer, ends the
                        // swipe.
                        if (change == null || !change.pressed) break
                        dragY += change.positionChange().y
                        // Until the total movement passes the touch slop nothing is consumed, so
                        // taps and double taps are still recognised.
                        if (!swiping && abs(dragY) > viewConfiguration.touchSlop) swiping = true
                        if (swiping) {
                            // Consuming the movement makes the tap detector treat this touch as a
                            // drag, not a tap.
                            change.consume()
                            // Up is brighter / louder
                            val value = (start - dragY / size.height).coerceIn(0f, 1f)
                            if (brightnessSide) {
                                onBrightnessChange(value)
                                feedback = GestureType.Brightness(value)
                            } else {
                                onVolumeChange(value)
                                feedback = GestureType.Volume(value)
                            }
                        }
                    }
                }
            }
    ) {
        // Percentages round to the nearest whole number, so a volume of 0.756 shows as 76%.
        val text = when (val f = feedback) {
            is GestureType.Brightness -> "Brightness ${(f.value * 100).roundToInt()}%"
            is GestureType.Volume -> "Volume ${(f.value * 100).roundToInt()}%"
            is GestureType.DoubleTapSeek -> if (f.isForward) "+${f.seconds} s" else "−${f.seconds} s"
            is GestureType.DoubleTapPlayPause -> if (f.isPlaying) "Playing" else "Paused"
            GestureType.None -> null
        }
        text?.let {
            Text(
                it,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(PlayerControlsBackground, RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
        // Placed 160 dp below the centre so the hint doesn't cover the gesture label, which is
        // also centred.
        if (showGestureHints) {
            Text(
                "Double-tap left or right to skip 5 s, in the middle to play or pause.\n" +
                    "Swipe up or down on the left for brightness, on the right for volume.",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(top = 160.dp)
                    .background(PlayerControlsBackground, RoundedCornerShape(12.dp))
                    .padding(12.dp)
            )
        }
    }
}
