/*
 * Draws the trim-handle overlays for a clip on the timeline and turns pixel or dp positions into
 * whole-pixel IntOffsets for placing other elements. The handle painters are DrawScope extensions.
 * Each fills the whole current draw area with a faint tint, then paints a rounded bar on one edge
 * with three grip lines. The offset helpers are Density extensions, so dp values convert at the
 * current screen density. The helpers share no state and need no call order.
 */
package com.lanlavel.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanlavel.timeline.model.VideoClip
import kotlin.math.roundToInt

// ── Trim handle drawing helpers ──────────────────────────────────────────────

private fun DrawScope.drawLeftTrimHandle(
    leftHandleColor: Color,
    isLeftTrimDragging: Boolean,
) {
    // Semi-transparent tint across the whole drawing area
    drawRect(
        color = leftHandleColor.copy(alpha = 0.25f),
        topLeft = Offset.Zero,
        size = Size(size.width, size.height)
    )

    // Left handle bar — grows slightly while being dragged
    val barWidth = if (isLeftTrimDragging) 8.dp.toPx() else 6.dp.toPx()
    // The bar is 6dp wide, or 8dp while dragged, and its 3dp corner radius is half the resting
    // width.
    drawRoundRect(
        color = leftHandleColor,
        topLeft = Offset(0f, 0f),
        size = Size(barWidth, size.height),
        cornerRadius = CornerRadius(3.dp.toPx())
    )

    // Grip lines — 3 short horizontal lines centred in the handle bar
    val handleCenterX = barWidth / 2f
    // Grips are 3dp narrower than the bar: 6dp gives 3dp and 8dp gives 5dp, leaving a 1.5dp margin
    // on each side in both cases.
    val gripLineWidth = barWidth - 3.dp.toPx()
    val gripColor = if (isLeftTrimDragging) Color.Black.copy(alpha = 0.5f)
                    else Color.White.copy(alpha = 0.8f)
    repeat(3) { gl ->
        val y = size.height / 2f + (gl - 1) * 5.dp.toPx()
        drawLine(
            color = gripColor,
            start = Offset(handleCenterX - gripLineWidth / 2f, y),
            end = Offset(handleCenterX + gripLineWidth / 2f, y),
            strokeWidth = 1.5f
        )
    }
}

private fun DrawScope.drawRightTrimHandle(
    rightHandleColor: Color,
    isRightTrimDragging: Boolean,
) {
    // Semi-transparent tint across the whole drawing area
    drawRect(
        color = rightHandleColor.copy(alpha = 0.25f),
        topLeft = Offset.Zero,
        size = Size(size.width, size.height)
    )

    // Right handle bar — grows slightly while being dragged
    val barWidth = if (isRightTrimDragging) 8.dp.toPx() else 6.dp.toPx()
    // The bar's left edge is width minus barWidth, so it hugs the right edge, and the grip centre
    // below is measured back from that edge.
    drawRoundRect(
        color = rightHandleColor,
        topLeft = Offset(size.width - barWidth, 0f),
        size = Size(barWidth, size.height),
        cornerRadius = CornerRadius(3.dp.toPx())
    )

    // Grip lines — 3 short horizontal lines centred in the handle bar
    val handleCenterX = size.width - barWidth / 2f
    val gripLineWidth = barWidth - 3.dp.toPx()
    val gripColor = if (isRightTrimDragging) Color.Black.copy(alpha = 0.5f)
                    else Color.White.copy(alpha = 0.8f)
    repeat(3) { gl ->
        val y = size.height / 2f + (gl - 1) * 5.dp.toPx()
        drawLine(
            color = gripColor,
            start = Offset(handleCenterX - gripLineWidth / 2f, y),
            end = Offset(handleCenterX + gripLineWidth / 2f, y),
            strokeWidth = 1.5f
        )
    }
}

// ── Transition zone positioning helper ──────────────────────────────────────

private fun Density.transitionOffset(transitionCenterPx: Double): IntOffset {
    // At density 2, a centre of 100.0px gives left 100 - 20 = 80 and top 36, so IntOffset(80, 36).
    val transHitLeft = (transitionCenterPx - 10.dp.toPx()).roundToInt()
    val transTop = 18.dp.toPx().roundToInt()
    return IntOffset(transHitLeft, transTop)
}

/**
 * Passes only nextClip's id to the callback.
 */
private fun onTransitionClick(onTransitionTap: (String) -> Unit, nextClip: VideoClip) {
    onTransitionTap(nextClip.id)
}

// ── Indicator offset helper ─────────────────────────────────────────────────

private fun Density.indicatorOffset(indicatorPx: Double): IntOffset {
    // Rounds, then shifts one pixel left, e.g. 50.6px becomes 51 and then 50.
    return IntOffset(indicatorPx.roundToInt() - 1, 0)
}

// ── Horizontal position helpers ─────────────────────────────────────────────

private fun Density.clipOffset(x: Int): IntOffset {
    return IntOffset(x, 0)
}

private fun Density.clipOffsetPlusFour(x: Int): IntOffset {
    // The 4px and 2px shifts are raw pixels, so they do not scale with density.
    return IntOffset(x + 4, 2)
}
