/*
 * Draws a small monospace panel with one "label: value" line for each figure in a PerformanceStats
 * value, shown and hidden with an animation.
 */
package com.lanlavel.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lanlavel.ui.theme.PlayerControlsBackground

/**
 * The performance-stats overlay: frame rate, decode and render times, position and renderer.
 */
@Composable
fun StatsOverlay(stats: PerformanceStats, visible: Boolean, modifier: Modifier = Modifier) {
    // Uses the default enter and exit transitions; once hidden, the panel leaves the layout.
    AnimatedVisibility(visible = visible, modifier = modifier) {
        Column(
            Modifier.background(PlayerControlsBackground, RoundedCornerShape(8.dp)).padding(8.dp)
        ) {
            // The rate and the times round to one decimal. The frame line adds one to
            // currentFrame, so a zero-based index counts from 1: frame 0 of 240 shows as 1 / 240.
            listOf(
                "FPS" to "%.1f".format(stats.fps),
                "Decode" to "%.1f ms".format(stats.frameDecodeTimeMs),
                "Render" to "%.1f ms".format(stats.renderTimeMs),
                "Dropped" to stats.droppedFrames.toString(),
                "Frame" to "${stats.currentFrame + 1} / ${stats.totalFrames}",
                "Renderer" to stats.renderMode
            ).forEach { (label, value) ->
                Text(
                    "$label: $value",
                    color = Color.White,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
