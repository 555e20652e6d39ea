/*
 * Draws the small track-header toggle icons and the timeline playhead. Each icon composable reads
 * one TrackControls flag to choose between an outlined icon pair and to set its tint.
 * TimelinePlayhead turns a frame index into microseconds using the output fps. It maps that time
 * to an x position from the content width, zoom, scroll and insets, then paints a marker on a
 * Canvas. When the marker falls outside the track, nothing is composed.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lanlavel.ui.theme.AppColors
import kotlin.ranges.coerceAtLeast

// Mute icon: a speaker for audio tracks, an eye for visual tracks.
@Composable
internal fun MuteTrackIcon(
    isAudio: Boolean,
    controls: TrackControls,
) {
    // The track kind picks the icon family, and the muted flag picks the struck-out variant.
    val icon = if (isAudio) {
        if (controls.muted) Icons.AutoMirrored.Outlined.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp
    } else {
        if (controls.muted) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
    }
    // The tint is the accent color while muted and the secondary text color otherwise, so the
    // active state stands out.
    Icon(
        icon,
        "Mute track",
        Modifier.size(12.dp),
        tint = if (controls.muted) AppColors.accent else AppColors.Dark.textSecondary
    )
}

@Composable
internal fun SoloTrackIcon(controls: TrackControls) {
    // A filled star means solo is on; the tint follows the same flag.
    val icon = if (controls.solo) Icons.Outlined.Star else Icons.Outlined.StarBorder
    Icon(
        icon,
        "Solo track",
        Modifier.size(12.dp),
        tint = if (controls.solo) AppColors.accent else AppColors.Dark.textSecondary
    )
}

@Composable
internal fun LockTrackIcon(controls: TrackControls) {
    // Unlike mute and solo, a locked track is highlighted with the dark error color instead of the
    // accent.
    val icon = if (controls.locked) Icons.Outlined.Lock else Icons.Outlined.LockOpen
    Icon(
        icon,
        "Lock track",
        Modifier.size(12.dp),
        tint = if (controls.locked) AppColors.Error.colorDark else AppColors.Dark.textSecondary
    )
}

@Composable
fun TimelinePlayhead(
    currentFrame: Int,
    totalDurationUs: Long,
    outputFps: Double,
    zoomLevel: Float,
    scrollOffsetPx: Float,
    trackWidthPx: Float,
    contentStartPx: Float = 0f,
    contentEndPx: Float = 0f,
    timelineHeightPx: Float = 0f,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The start and end insets are removed from the track width, and the result is clamped to
    // zero. Example: a 1200 px track with 100 px insets on each side gives 1000 px.
    val contentWidthPx = (trackWidthPx - contentStartPx - contentEndPx).coerceAtLeast(0f)
    // Pixels per microsecond, since durations are in µs. Example: 1000 px
    // of content, zoom 1, 10_000_000 µs total gives 0.0001 px/µs. A zero duration yields 0 so the
    // playhead stays at the content start.
    val pxPerUs = if (totalDurationUs > 0) contentWidthPx * zoomLevel / totalDurationUs else 0f
    // Kept fractional: 30 fps gives 33_333.3 µs, so frame 30 lands at 1_000_000 µs,
    // about 100 px in the example above. Non-positive fps gives 0.
    val frameDurationUs = if (outputFps > 0.0) 1_000_000.0 / outputFps else 0.0
    // The time is truncated to whole microseconds before it is scaled to pixels.
    val playheadTimeUs = (frameDurationUs * currentFrame).toLong()
    // The timeline x is shifted left by the scroll and right by the start inset. Example: 100 px
    // of timeline, scroll 40 and start inset 50 give x = 110.
    val xPos = (playheadTimeUs * pxPerUs) - scrollOffsetPx + contentStartPx

    // Skip drawing when the playhead is scrolled out of view
    if (xPos < -10f || xPos > trackWidthPx + 10f) return

    // With a positive height, the canvas fills the width at that height converted to dp; otherwise
    // it fills the parent.
    val heightModifier = if (timelineHeightPx > 0f) {
        val heightDp = with(density) { timelineHeightPx.toDp() }
        modifier
            .fillMaxWidth()
            .height(heightDp)
    } else {
        modifier.fillMaxSize()
    }
    Canvas(
        modifier = heightModifier,
        onDraw = remember(xPos) {
            // Translucent shapes are drawn first and solid ones on top. A wide faint glow triangle
            // and 6 dp line sit under the solid head and 2 dp line.
            draw@{
                val x = xPos
                val playheadColor = AppColors.Timeline.playhead
                // Glow
                val glowPath = Path().apply {
                    // The glow triangle is 14 dp wide with its apex 10 dp down, so it extends past
                    // the 10 dp by 8 dp head drawn later.
                    moveTo(x - 7.dp.toPx(), 0f)
                    lineTo(x + 7.dp.toPx(), 0f)
                    lineTo(x, 10.dp.toPx())
                    close()
                }
                drawPath(glowPath, playheadColor.copy(alpha = 0.25f))
                // Line
                drawLine(playheadColor.copy(alpha = 0.25f), Offset(x, 8.dp.toPx()), Offset(x, size.height), strokeWidth = 6.dp.toPx())
                // Triangle
                val path = Path().apply {
                    // Both lines start at 8 dp, the apex of this head, and run to the canvas
                    // bottom.
                    moveTo(x - 5.dp.toPx(), 0f)
                    lineTo(x + 5.dp.toPx(), 0f)
                    lineTo(x, 8.dp.toPx())
                    close()
                }
                drawPath(path, playheadColor)
                // Line
                drawLine(playheadColor, Offset(x, 8.dp.toPx()), Offset(x, size.height), strokeWidth = 2.dp.toPx())
            }
        }
    )
}
