/*
 * Draws a timeline transport bar with loop, seek, step and play/pause buttons, a current/total
 * timecode and optional zoom chips. TimelinePlaybackControls holds no state of its own: every
 * visual choice comes from its parameters, and every tap is passed to the matching callback, so
 * the caller owns playback and zoom state and must recompose with new values for the UI to change.
 * Both timecodes are built by formatTimelineTimecode from frame counts and fps. ZoomControls,
 * built from two ZoomChip buttons, goes either at the end of the transport row or on its own row
 * below it, and the compact flag only shrinks sizes and spacing.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlavel.ui.theme.AppColors

/**
 * Timeline playback controls.
 *
 * Features:
 *   - Left: Loop toggle (colored when active)
 *   - Center: Skip to start, step back, play/pause, step forward, skip to end
 *   - Right: Timecode current / total
 */
@Composable
fun TimelinePlaybackControls(
    isPlaying: Boolean,
    currentFrame: Int,
    totalFrames: Int,
    fps: Double,
    isLooping: Boolean,
    onPlayPause: () -> Unit,
    onStepForward: () -> Unit,
    onStepBackward: () -> Unit,
    onSeekToStart: () -> Unit,
    onSeekToEnd: () -> Unit,
    onLoopToggle: () -> Unit,
    // Zoom controls
    zoomLevel: Float = 1f,
    onZoomFit: () -> Unit = {},
    onZoomReset: () -> Unit = {},
    showZoomControls: Boolean = true,
    zoomControlsInline: Boolean = true,
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Each size is chosen once from compact, so the whole bar scales together; for example,
    // compact gives 28.dp buttons with 16.dp or 18.dp icons, while the normal layout gives 32.dp
    // buttons with 18.dp or 20.dp icons.
    val verticalPad = if (compact) 3.dp else 6.dp
    val iconBtnSize = if (compact) 28.dp else 32.dp
    val iconSmallSize = if (compact) 16.dp else 18.dp
    val iconMediumSize = if (compact) 18.dp else 20.dp
    val playBtnSize = if (compact) 34.dp else 40.dp
    val iconLargeSize = if (compact) 20.dp else 24.dp
    val timecodeSize = if (compact) 11.sp else 13.sp
    val timecodeSecondarySize = if (compact) 10.sp else 12.sp

    // The caller's modifier is applied first, so its own padding or size comes before the
    // full-width fill, the timeline background and the inner padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.Timeline.background)
            .padding(horizontal = 12.dp, vertical = verticalPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Transport row — always centered
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Loop toggle
            IconButton(
                onClick = onLoopToggle,
                modifier = Modifier.size(iconBtnSize)
            ) {
                // The icon shape, the tint and the accessibility label all follow isLooping, so
                // the button looks active only while the caller reports looping as on.
                Icon(
                    imageVector = if (isLooping) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    contentDescription = if (isLooping) "Loop on" else "Loop off",
                    modifier = Modifier.size(iconSmallSize),
                    tint = if (isLooping) AppColors.accent else AppColors.Dark.textSecondary
                )
            }

            // Gap between the loop toggle and the seek buttons, 4.dp in compact mode and 8.dp
            // otherwise.
            Spacer(Modifier.width(if (compact) 4.dp else 8.dp))

            // Skip to start
            IconButton(
                onClick = onSeekToStart,
                modifier = Modifier.size(iconBtnSize)
            ) {
                Icon(
                    imageVector = Icons.Rounded.SkipPrevious,
                    contentDescription = "Go to start",
                    modifier = Modifier.size(iconMediumSize),
                    tint = Color.White
                )
            }

            // Step back
            IconButton(
                onClick = onStepBackward,
                modifier = Modifier.size(iconBtnSize)
            ) {
                Icon(
                    imageVector = Icons.Rounded.FastRewind,
                    contentDescription = "Step backward",
                    modifier = Modifier.size(iconSmallSize),
                    tint = Color.White
                )
            }

            Spacer(Modifier.width(4.dp))

            // Play / Pause
            IconButton(
                onClick = onPlayPause,
                modifier = Modifier.size(playBtnSize)
            ) {
                // The icon shows the action a tap will take: Pause while playing and PlayArrow
                // while stopped. The click always calls onPlayPause, so the caller must flip
                // isPlaying.
                Icon(
                    imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(iconLargeSize),
                    tint = Color.White
                )
            }

            Spacer(Modifier.width(4.dp))

            // Step forward
            IconButton(
                onClick = onStepForward,
                modifier = Modifier.size(iconBtnSize)
            ) {
                Icon(
                    imageVector = Icons.Rounded.FastForward,
                    contentDescription = "Step forward",
                    modifier = Modifier.size(iconSmallSize),
                    tint = Color.White
                )
            }

            // Skip to end
            IconButton(
                onClick = onSeekToEnd,
                modifier = Modifier.size(iconBtnSize)
            ) {
                Icon(
                    imageVector = Icons.Rounded.SkipNext,
                    contentDescription = "Go to end",
                    modifier = Modifier.size(iconMediumSize),
                    tint = Color.White
                )
            }

            Spacer(Modifier.width(if (compact) 4.dp else 8.dp))

            // Timecode
            Text(
                text = formatTimelineTimecode(currentFrame, fps),
                color = AppColors.Timeline.timecodeActive,
                fontSize = timecodeSize,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace
            )

            // Dimmer separator, sized like the total, so the current time stands out from the
            // total.
            Text(
                text = " / ",
                color = AppColors.Dark.textTertiary,
                fontSize = timecodeSecondarySize,
                fontFamily = FontFamily.Monospace
            )

            // The total timecode uses the same formatter as the current one, so when fps is zero
            // or negative both sides show the placeholder.
            Text(
                text = formatTimelineTimecode(totalFrames, fps),
                color = AppColors.Timeline.timecodeInactive,
                fontSize = timecodeSecondarySize,
                fontFamily = FontFamily.Monospace
            )

            // Inline zoom controls
            if (showZoomControls && zoomControlsInline) {
                // Inline placement appends the zoom group to the transport row after a wider gap,
                // 6.dp in compact mode and 10.dp otherwise.
                Spacer(Modifier.width(if (compact) 6.dp else 10.dp))
                ZoomControls(
                    zoomLevel = zoomLevel,
                    onFit = onZoomFit,
                    onReset = onZoomReset
                )
            }
        }

        // Zoom controls row below the transport row
        if (showZoomControls && !zoomControlsInline) {
            // This condition and the inline one cannot both be true, so at most one zoom group is
            // shown, and showZoomControls set to false hides both.
            Spacer(Modifier.height(if (compact) 4.dp else 6.dp))
            ZoomControls(
                zoomLevel = zoomLevel,
                onFit = onZoomFit,
                onReset = onZoomReset
            )
        }
    }
}

@Composable
private fun ZoomControls(
    zoomLevel: Float,
    onFit: () -> Unit,
    onReset: () -> Unit,
) {
    Row(
        modifier = Modifier
            .background(
                color = AppColors.Dark.surface.copy(alpha = 0.85f),
                shape = RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ZoomChip("Fit", onFit)
        Spacer(Modifier.width(4.dp))
        // The label is the zoom factor as a whole percentage, truncated and then clamped to
        // 10–1000. For example, 1.5f gives 150%, 0.999f gives 99% because toInt drops the
        // fraction, 0.05f gives 5 and shows 10%, and 12f gives 1200 and shows 1000%. Only the text
        // is clamped; zoomLevel itself is not changed.
        Text(
            text = "${(zoomLevel * 100).toInt().coerceIn(10, 1000)}%",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = AppColors.Dark.textSecondary,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.width(4.dp))
        ZoomChip("100%", onReset)
    }
}

@Composable
private fun ZoomChip(label: String, onClick: () -> Unit) {
    // Because clickable comes after background and padding, the tap area is the label's own bounds
    // inside the 6.dp by 2.dp padding, while the rounded background also covers the padding.
    Box(
        modifier = Modifier
            .background(
                color = AppColors.Dark.background.copy(alpha = 0.9f),
                shape = RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .clickable { onClick() }
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Formats a frame index as minutes:seconds:frames. Minutes are not rolled into hours, so one hour
 * of frames prints as 60:00:00.
 */
fun formatTimelineTimecode(frame: Int, fps: Double): String {
    // If fps is zero or negative, the function returns a fixed placeholder instead of dividing by
    // a non-positive rate.
    if (fps <= 0) return "--:--:--"
    // The division is done in Double, so fractional rates work. At 24.0 fps, frame 125 gives about
    // 5.21 s, which is 0 minutes and 5 seconds.
    val totalSeconds = frame / fps
    val minutes = (totalSeconds / 60.0).toInt()
    val seconds = (totalSeconds % 60.0).toInt()
    // The frame field uses fps truncated to an Int, so at 29.97 fps frame 100 gives 100 % 29 = 13
    // and the string 00:03:13. The lower bound of 1 keeps rates between 0 and 1 from reaching % 0,
    // which would throw; such rates always give a frame field of 0.
    val frames = (frame % fps.toInt().coerceAtLeast(1))
    return String.format("%02d:%02d:%02d", minutes, seconds, frames)
}
