/*
 * Draws the timeline's timecode ruler, with tick marks scaled to the current zoom and scroll and
 * an optional marker line, and computes where their labels go. drawTimecodeRulerGrid maps
 * microseconds to pixels using pxPerUs minus the scroll offset. The label-offset helpers take the
 * x positions that mapping produces. The State readers just unwrap the ruler's remembered values.
 */
package com.lanlavel.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.lanlavel.ui.theme.AppColors
import kotlin.math.ceil
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Timecode ruler helpers
// ---------------------------------------------------------------------------

// Readers for the ruler's remembered, always-current state values.
private fun State<Double>.toPxPerUs(): Double = value
private fun State<Float>.toScrollOffsetPx(): Float = value
private fun State<Long>.toTotalDurationUs(): Long = value
private fun State<(Long) -> Unit>.toOnTapSeek(): (Long) -> Unit = value
private fun State<(Long) -> Unit>.toOnScrubSeek(): (Long) -> Unit = value

/** Draws the tick marks and the optional marker line onto the ruler canvas. */
internal fun DrawScope.drawTimecodeRulerGrid(
    pxPerUs: Double,
    totalDurationUs: Long,
    scrollOffsetPx: Float,
    trackWidthPx: Float,
    markerUs: Long?,
) {
    if (pxPerUs <= 0.0 || totalDurationUs <= 0L) return

    val targetTickSpacingPx = 80f
    val candidateIntervalsUs = listOf(100_000L, 250_000L, 500_000L, 1_000_000L, 2_000_000L, 5_000_000L, 10_000_000L, 30_000_000L, 60_000_000L)
    // Picks the smallest interval at least 80 px wide. For example, pxPerUs 0.0001 gives 10, 25,
    // 50, then 100 px, so major is 1 s and minor is 250 ms. If no interval reaches 80 px, the
    // largest is used.
    val majorIntervalUs = candidateIntervalsUs.firstOrNull { it * pxPerUs >= targetTickSpacingPx }
        ?: candidateIntervalsUs.last()
    val minorIntervalUs = majorIntervalUs / 4

    val startUs = (scrollOffsetPx / pxPerUs).toLong().coerceAtLeast(0L)
    val endUs = ((scrollOffsetPx + trackWidthPx) / pxPerUs).toLong().coerceAtMost(totalDurationUs)
    // Rounds down to a multiple of the minor interval, so the first tick can sit just left of the
    // view. The x check below drops such ticks.
    var tickUs = (startUs / minorIntervalUs) * minorIntervalUs

    while (tickUs <= endUs) {
        val xPx = tickUs * pxPerUs - scrollOffsetPx
        val xF = xPx.toFloat()
        if (xF in 0f..size.width) {
            // Minor steps are a quarter of the major interval, so every fourth minor tick is
            // major.
            val isMajor = (tickUs % majorIntervalUs == 0L)
            val tickColor = if (isMajor) AppColors.Timeline.tickMajor else AppColors.Timeline.tickMinor
            val tickHeightFraction = if (isMajor) 1f else 0.5f
            drawLine(
                color = tickColor,
                start = Offset(xF, size.height * (1f - tickHeightFraction)),
                end = Offset(xF, size.height),
                strokeWidth = if (isMajor) 1.5f else 0.75f,
            )
        }
        tickUs += minorIntervalUs
    }

    // The marker x is rounded up with ceil and is drawn only when it falls inside the canvas.
    markerUs?.let { marker ->
        val markerXPx = ceil(marker * pxPerUs - scrollOffsetPx).toFloat()
        if (markerXPx in 0f..size.width) {
            drawLine(
                color = AppColors.accent,
                start = Offset(markerXPx, 0f),
                end = Offset(markerXPx, size.height),
                strokeWidth = 2f,
            )
        }
    }
}

// Places a tick label just to the right of its tick.
internal fun Density.timecodeRulerTickLabelOffset(xF: Float): IntOffset =
    IntOffset(xF.roundToInt() + 2, 0)

// Places the marker label just to the right of the marker line.
internal fun Density.timecodeRulerMarkerLabelOffset(xF: Float): IntOffset =
    IntOffset(xF.roundToInt() + 2, 0)
