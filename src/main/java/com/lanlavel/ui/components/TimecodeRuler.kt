/*
 * Draws a 24 dp time ruler for a horizontally scrolled timeline and turns taps and drags on it
 * into seek times in microseconds. A screen x plus the scroll offset, divided by pixels per
 * microsecond, gives a time that is clamped to the total duration and passed to the tap or scrub
 * callback. Tick marks come from drawTimecodeRulerGrid on a Canvas. Tick labels and an optional
 * marker label are placed as Text composables using the same scroll and scale values.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.ui.theme.AppColors
import kotlin.math.ceil

@Composable
internal fun TimecodeRuler(
    totalDurationUs: Long,
    outputFps: Double,
    pxPerUs: Double,
    scrollOffsetPx: Float,
    trackWidthPx: Float,
    markerUs: Long? = null,
    onTapSeek: (Long) -> Unit,
    onScrubSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // pointerInput(Unit) never restarts its gesture blocks, so the handlers read these states to
    // see the latest scale, scroll, duration and callbacks instead of the values from the first
    // composition.
    val currentPxPerUs by rememberUpdatedState(pxPerUs)
    val currentScrollOffsetPx by rememberUpdatedState(scrollOffsetPx)
    val currentTotalDurationUs by rememberUpdatedState(totalDurationUs)
    val currentOnTapSeek by rememberUpdatedState(onTapSeek)
    val currentOnScrubSeek by rememberUpdatedState(onScrubSeek)

    Box(
        modifier = modifier
            .height(24.dp)
            .fillMaxWidth()
            .background(AppColors.Dark.surface)
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    if (currentPxPerUs <= 0.0) return@detectTapGestures
                    val absoluteX = offset.x + currentScrollOffsetPx
                    // For example, a tap at x = 100 with a scroll of 400 px and 0.0001 px/µs gives
                    // 500 / 0.0001 = 5,000,000 µs.
                    val positionUs = (absoluteX / currentPxPerUs).toLong()
                    currentOnTapSeek(positionUs.coerceIn(0L, currentTotalDurationUs))
                }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    if (currentPxPerUs <= 0.0) return@detectDragGestures
                    val absoluteX = change.position.x + currentScrollOffsetPx
                    val positionUs = (absoluteX / currentPxPerUs).toLong()
                    currentOnScrubSeek(positionUs.coerceIn(0L, currentTotalDurationUs))
                }
            },
    ) {
        // Draw tick marks and grid
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawTimecodeRulerGrid(pxPerUs, totalDurationUs, scrollOffsetPx, trackWidthPx, markerUs)
        }

        // Labels as composables
        if (pxPerUs > 0 && totalDurationUs > 0L) {
            // Picks the smallest interval whose spacing on screen is at least 80 px. At 0.0002
            // px/µs, 100 ms gives 20 px and 250 ms gives 50 px, while 500 ms gives 100 px, so 500
            // ms is chosen.
            val tickIntervalUs = when {
                pxPerUs * 100_000 >= 80 -> 100_000L
                pxPerUs * 250_000 >= 80 -> 250_000L
                pxPerUs * 500_000 >= 80 -> 500_000L
                pxPerUs * 1_000_000 >= 80 -> 1_000_000L
                pxPerUs * 2_000_000 >= 80 -> 2_000_000L
                pxPerUs * 5_000_000 >= 80 -> 5_000_000L
                pxPerUs * 10_000_000 >= 80 -> 10_000_000L
                pxPerUs * 30_000_000 >= 80 -> 30_000_000L
                else -> 60_000_000L
            }
            val startUs = (scrollOffsetPx / pxPerUs).toLong().coerceAtLeast(0L)
            val endUs = ((scrollOffsetPx + trackWidthPx) / pxPerUs).toLong()
            // Rounds the start down to a multiple of the interval so labels fall on whole
            // intervals. A start of 1,300,000 µs with a 500,000 µs interval gives 1,000,000 µs,
            // which lies left of the view and is skipped by the range check.
            var tickUs = (startUs / tickIntervalUs) * tickIntervalUs
            while (tickUs <= endUs) {
                val tickX = (tickUs * pxPerUs - scrollOffsetPx).toFloat()
                if (tickX in 0f..trackWidthPx) {
                    val sec = tickUs / 1_000_000.0
                    // Labels of 60 s or more show as m:ss, so 90 s becomes "1:30". From 1 s up
                    // they show one decimal, and below 1 s they show two decimals.
                    val label = if (sec >= 60) {
                        "%d:%02d".format((sec / 60).toInt(), (sec % 60).toInt())
                    } else if (sec >= 1) {
                        "%.1fs".format(sec)
                    } else {
                        "%.2fs".format(sec)
                    }
                    Text(
                        text = label,
                        modifier = Modifier.offset {
                            timecodeRulerTickLabelOffset(tickX)
                        },
                        color = AppColors.Timeline.timecodeInactive,
                        fontSize = 8.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                tickUs += tickIntervalUs
            }

            // Marker label
            markerUs?.let { markerUs ->
                val markerX = markerUs * pxPerUs - scrollOffsetPx
                // The marker x is rounded up to a whole pixel. This snapped value is both
                // range-checked and used to place the label.
                val snapX = ceil(markerX).toFloat()
                if (snapX in 0f..trackWidthPx) {
                    val label = "%.2fs".format(markerUs / 1_000_000.0)
                    Text(
                        text = label,
                        modifier = Modifier
                            .offset {
                                timecodeRulerMarkerLabelOffset(snapX)
                            }
                            .background(AppColors.accent, RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
