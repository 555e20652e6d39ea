/*
 * Renders two Compose trim panels, one for video in whole frames and one for audio in
 * microseconds. Each takes the caller's in and out points, where a negative value means unset, and
 * derives effective values from them. It then shows a header with a Reset button that appears only
 * under some conditions, a summary of the trimmed length, and two sliders. Slider moves are
 * clamped so that in stays before out, and the callbacks run only when the clamped value differs.
 * The panels keep no trim state, so the caller must pass updated points back in for the sliders to
 * move.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Frame-based trim controls for video: in/out sliders with buttons
 * that set each point to the current frame.
 */
@Composable
fun TrimControls(
    inPoint: Int,
    outPoint: Int,
    totalFrames: Int,
    frameRate: Double,
    currentFrame: Int,
    onInPointChange: (Int) -> Unit,
    onOutPointChange: (Int) -> Unit,
    onSetInToCurrentFrame: () -> Unit,
    onSetOutToCurrentFrame: () -> Unit,
    onClearTrim: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Index of the last frame: 300 frames gives 299, and 0 frames gives 0 instead of -1.
    val maxFrame = (totalFrames - 1).coerceAtLeast(0)
    // A negative in point is unset and falls back to frame 0.
    val effectiveIn = if (inPoint < 0) 0 else inPoint
    // A negative out point is unset and falls back to the last frame.
    val effectiveOut = if (outPoint < 0) maxFrame else outPoint
    // An explicit out point equal to maxFrame counts as untrimmed, so Reset stays hidden for in -1
    // and out 299 with 300 frames.
    val hasTrim = inPoint > 0 || (outPoint >= 0 && outPoint < maxFrame)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.ContentCut,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Trim",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
            if (hasTrim) {
                TextButton(onClick = onClearTrim) {
                    Icon(Icons.Outlined.Refresh, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Reset", fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // Frame count summary
        val frameCount = effectiveOut - effectiveIn + 1
        // The frame count is inclusive: in 10 and out 19 give 10 frames.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = "$frameCount frames",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium
            )
            // formatTimecode is given the frame count, so this shows the trimmed length, not a
            // position.
            Text(
                text = "  ·  ${formatTimecode(frameCount, frameRate)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The in slider clamps to 0..effectiveOut-1, keeping at least one frame before out: with
        // out 50, dragging to 80 reports 49. Its range ends at no less than 1 so that it is never
        // empty for a one-frame clip.
        Spacer(Modifier.height(8.dp))

        // In Point
        LightroomSlider(
            label = "In Point",
            value = effectiveIn.toFloat(),
            onValueChange = { newVal ->
                val frame = newVal.toInt().coerceIn(0, (effectiveOut - 1).coerceAtLeast(0))
                if (frame != effectiveIn) onInPointChange(frame)
            },
            valueRange = 0f..maxFrame.toFloat().coerceAtLeast(1f),
            valueFormatter = { formatTimecode(it.toInt(), frameRate) },
            defaultValue = 0f
        )

        // IN button (set to current frame)
        TextButton(onClick = onSetInToCurrentFrame, modifier = Modifier.height(28.dp)) {
            // The button only calls onSetInToCurrentFrame, and the caller decides which frame to
            // use.
            Text("IN", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }

        // The out slider clamps to effectiveIn+1 (capped at maxFrame) up to maxFrame: with in 49,
        // dragging to 10 reports 50. Its default is the last frame, the same as unset.
        Spacer(Modifier.height(4.dp))

        // Out Point
        LightroomSlider(
            label = "Out Point",
            value = effectiveOut.toFloat(),
            onValueChange = { newVal ->
                val frame = newVal.toInt().coerceIn((effectiveIn + 1).coerceAtMost(maxFrame), maxFrame)
                if (frame != effectiveOut) onOutPointChange(frame)
            },
            valueRange = 0f..maxFrame.toFloat().coerceAtLeast(1f),
            valueFormatter = { formatTimecode(it.toInt(), frameRate) },
            defaultValue = maxFrame.toFloat()
        )

        // OUT button (set to current frame)
        TextButton(onClick = onSetOutToCurrentFrame, modifier = Modifier.height(28.dp)) {
            Text("OUT", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Audio-specific trim controls with microsecond precision.
 */
@Composable
fun AudioTrimControls(
    inPointUs: Long,
    outPointUs: Long,
    totalDurationUs: Long,
    onInPointChange: (Long) -> Unit,
    onOutPointChange: (Long) -> Unit,
    onClearTrim: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Raising 0 to 1 µs keeps the slider range and the unset-out fallback above zero.
    val safeDuration = totalDurationUs.coerceAtLeast(1L)
    val effectiveIn = inPointUs.coerceAtLeast(0L)
    // A negative out point falls back to the full duration.
    val effectiveOut = if (outPointUs < 0L) safeDuration else outPointUs

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.ContentCut,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Trim Audio",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Unlike the video panel, any explicit out point shows Reset, even one equal to the
            // full duration.
            if (inPointUs > 0 || outPointUs >= 0) {
                TextButton(onClick = onClearTrim) {
                    Icon(Icons.Outlined.Refresh, null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Reset", fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        // Duration summary
        val duration = effectiveOut - effectiveIn
        // The duration is out minus in, in µs: 2_000_000 to 5_500_000 gives 3_500_000, shown as
        // "00:03.500".
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = formatMicroseconds(duration),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = "  ·  duration",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The in slider works in seconds. Each change is converted back to µs and clamped to
        // 0..out-1000, keeping a 1 ms gap: with out 5_000_000, dragging to 6 s reports 4_999_000.
        Spacer(Modifier.height(8.dp))

        // In Point
        LightroomSlider(
            label = "In Point",
            value = effectiveIn.toFloat() / 1_000_000f,
            onValueChange = { newSec ->
                val newUs = (newSec * 1_000_000).toLong().coerceIn(0L, (effectiveOut - 1000).coerceAtLeast(0L))
                if (newUs != effectiveIn) onInPointChange(newUs)
            },
            valueRange = 0f..(safeDuration / 1_000_000f),
            valueFormatter = { formatMicroseconds((it * 1_000_000).toLong()) },
            defaultValue = 0f
        )

        // The out slider clamps to in+1000 µs (capped at safeDuration) up to safeDuration. Float
        // seconds can round away sub-millisecond µs, so the inequality check may fire on small
        // drifts.
        Spacer(Modifier.height(8.dp))

        // Out Point
        LightroomSlider(
            label = "Out Point",
            value = effectiveOut.toFloat() / 1_000_000f,
            onValueChange = { newSec ->
                val newUs = (newSec * 1_000_000).toLong().coerceIn((effectiveIn + 1000).coerceAtMost(safeDuration), safeDuration)
                if (newUs != effectiveOut) onOutPointChange(newUs)
            },
            valueRange = 0f..(safeDuration / 1_000_000f),
            valueFormatter = { formatMicroseconds((it * 1_000_000).toLong()) },
            defaultValue = safeDuration / 1_000_000f
        )
    }
}

/**
 * Gives minutes and seconds from frames / frameRate and the last field as frames modulo the
 * truncated rate, at least 1. At 25 fps, 1510 frames is 60.4 s, giving "01:00:10". At 29.97 the
 * remainder uses 29.
 */
private fun formatTimecode(frames: Int, frameRate: Double): String {
    val seconds = frames / frameRate
    val mins = (seconds / 60).toInt()
    val secs = (seconds % 60).toInt()
    val frameOfSecond = (frames % frameRate.toInt().coerceAtLeast(1))
    return "%02d:%02d:%02d".format(mins, secs, frameOfSecond)
}

/**
 * Splits µs into minutes, seconds and milliseconds. 3_500_000 gives 3.5 s, formatted "00:03.500".
 * Minutes are not wrapped into hours.
 */
fun formatMicroseconds(us: Long): String {
    val secs = us / 1_000_000.0
    val mins = (secs / 60).toInt()
    val s = (secs % 60).toInt()
    val ms = (secs * 1000 % 1000).toInt()
    return "%02d:%02d.%03d".format(mins, s, ms)
}
