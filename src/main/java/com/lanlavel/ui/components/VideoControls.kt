/*
 * Builds the player's bottom panel: a time and frame readout, a seek slider, a transport row, and
 * a speed and loop row, all inside a fade wrapper. The only local state is a drag flag and the
 * dragged value. While a drag is active the slider shows that value instead of progress, so
 * playback updates cannot pull the thumb away from the finger. A drag calls onSeekStart once, then
 * onSeekChange on each move, then onSeek with the final value followed by onSeekEnd. Each button
 * action is wrapped so resetAutoHide runs before it.
 */
package com.lanlavel.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Forward5
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Replay5
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.ui.theme.PlayerButtonBackground
import com.lanlavel.ui.theme.PlayerButtonIcon
import com.lanlavel.ui.theme.PlayerControlsBackground
import com.lanlavel.ui.theme.PlayerSeekBarProgress
import com.lanlavel.ui.theme.PlayerSeekBarThumb
import com.lanlavel.ui.theme.PlayerSeekBarTrack
import com.lanlavel.viewmodel.PlaybackSpeed
import kotlin.math.roundToInt

/**
 * The player's transport: elapsed time and frame, the seek bar (a drag reports start, each change
 * and end), skip ±5 s, step one frame, play/pause, speed, loop, and the gallery's previous/next
 * video when there are handlers for them. Every touch restarts the auto-hide timer.
 */
@Composable
fun VideoControls(
    showControls: Boolean,
    playing: Boolean,
    progress: Float,
    formattedCurrentTime: String,
    metadata: VideoMetadata?,
    playbackSpeed: PlaybackSpeed,
    looping: Boolean,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekStart: () -> Unit,
    onSeekChange: (Float) -> Unit,
    onSeekEnd: () -> Unit,
    onSkipBackward: () -> Unit,
    onSkipForward: () -> Unit,
    onPreviousFrame: () -> Unit,
    onNextFrame: () -> Unit,
    onSpeedClick: () -> Unit,
    onLoopToggle: () -> Unit,
    onNextVideo: (() -> Unit)?,
    onPreviousVideo: (() -> Unit)?,
    hasNextVideo: Boolean,
    hasPreviousVideo: Boolean,
    resetAutoHide: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While the thumb is dragged it shows the dragged value, not the player's position
    var dragging by remember { mutableStateOf(false) }
    // The last dragged value stays here after a drag ends. It is only displayed while dragging is
    // true, so a stale value never shows.
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Turns an action into a new lambda that calls resetAutoHide first and then the action. A
    // fresh lambda is built on each recomposition.
    val touched: (() -> Unit) -> () -> Unit = { action -> { resetAutoHide(); action() } }

    AnimatedVisibility(visible = showControls, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Column(Modifier.background(PlayerControlsBackground).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Without metadata the duration reads "0:00".
                Text("$formattedCurrentTime / ${metadata?.formattedDuration ?: "0:00"}", color = Color.White)
                metadata?.let {
                    // Progress in 0..1 is scaled by the last frame index and then shown one-based.
                    // For example, 101 frames at progress 0.5 gives index 50, shown as "Frame 51 /
                    // 101".
                    val frame = (progress * (it.frameCount - 1).coerceAtLeast(0)).roundToInt()
                    Text("Frame ${frame + 1} / ${it.frameCount}", color = Color.White)
                }
            }
            // The slider's default range of 0..1 matches progress as a fraction. When a drag
            // finishes, onSeek receives dragValue before dragging is cleared, so the final
            // position is reported before the thumb falls back to progress.
            Slider(
                value = if (dragging) dragValue else progress,
                onValueChange = { value ->
                    if (!dragging) {
                        // Only the first change of a gesture sees dragging as false, so
                        // onSeekStart fires once per drag.
                        dragging = true
                        onSeekStart()
                    }
                    dragValue = value
                    onSeekChange(value)
                    resetAutoHide()
                },
                onValueChangeFinished = {
                    onSeek(dragValue)
                    dragging = false
                    onSeekEnd()
                },
                colors = SliderDefaults.colors(
                    thumbColor = PlayerSeekBarThumb,
                    activeTrackColor = PlayerSeekBarProgress,
                    inactiveTrackColor = PlayerSeekBarTrack
                )
            )
            // With SpaceEvenly, an absent previous or next video button lets the remaining buttons
            // spread evenly across the row.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null handler removes the button. A handler with hasPreviousVideo false shows
                // it dimmed and disabled.
                if (onPreviousVideo != null) {
                    ControlButton(Icons.Filled.SkipPrevious, "Previous video", hasPreviousVideo, touched(onPreviousVideo))
                }
                // The skip and frame-step buttons are always enabled. Any limits at the start or
                // end are left to the callbacks.
                ControlButton(Icons.Filled.Replay5, "Skip back 5 seconds", true, touched(onSkipBackward))
                ControlButton(Icons.Filled.ChevronLeft, "Previous frame", true, touched(onPreviousFrame))
                // Play/pause uses a plain IconButton instead of ControlButton to get the 56 dp
                // circular background, and it is never disabled.
                IconButton(
                    onClick = touched(onPlayPause),
                    modifier = Modifier.size(56.dp).background(PlayerButtonBackground, CircleShape)
                ) {
                    // The icon and description name the action a tap will perform, so "Pause"
                    // shows while playing.
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (playing) "Pause" else "Play",
                        tint = PlayerButtonIcon
                    )
                }
                ControlButton(Icons.Filled.ChevronRight, "Next frame", true, touched(onNextFrame))
                ControlButton(Icons.Filled.Forward5, "Skip forward 5 seconds", true, touched(onSkipForward))
                if (onNextVideo != null) {
                    ControlButton(Icons.Filled.SkipNext, "Next video", hasNextVideo, touched(onNextVideo))
                }
            }
            // Arrangement.End pushes speed and loop to the right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The label comes from the current PlaybackSpeed. The tap only calls onSpeedClick,
                // and choosing the next speed is up to the caller.
                TextButton(onClick = touched(onSpeedClick)) { Text(playbackSpeed.label, color = Color.White) }
                IconButton(onClick = touched(onLoopToggle)) {
                    // The repeat icon is the same in both states, so the tint and description are
                    // the only signs of looping.
                    Icon(
                        Icons.Filled.Repeat,
                        if (looping) "Loop on" else "Loop off",
                        tint = if (looping) MaterialTheme.colorScheme.primary else Color.White
                    )
                }
            }
        }
    }
}

/**
 * The enabled flag passes to IconButton, so taps are ignored when it is false. Because the tint is
 * set explicitly, the dimmed 30% white is what marks the button as disabled.
 */
@Composable
private fun ControlButton(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, description, tint = if (enabled) Color.White else Color.White.copy(alpha = 0.3f))
    }
}
