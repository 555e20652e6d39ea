package com.lanlavel.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

/**
 * Awaits and processes a single gesture on the multi-track timeline content area.
 *
 * Uses [AwaitPointerEventScope.awaitFirstDown] + [awaitPointerEvent] to obtain the
 * initial press, then processes moves:
 *  - one pointer  → horizontal scroll once past the slop, unless a clip is being
 *    dragged or trimmed, or the press turned into a long press
 *  - two pointers → pinch-zoom + two-finger pan
 *
 * Moves are handled on [PointerEventPass.Initial] so they are processed
 * *before* child composable gesture handlers.
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitTimelineGesture(
    contentAreaWidthPx: Float,
    longPressTimeoutMs: Long,
    touchSlop: Float,
    currentZoomLevel: State<Float>,
    currentOnZoomChange: State<(Float) -> Unit>,
    currentScrollOffsetPx: State<Float>,
    currentOnScrollChange: State<(Float) -> Unit>,
    currentIsClipDragActive: State<Boolean>,
    currentTrimmingClipId: State<String?>
) {
    // Unconsumed is not required, so the gesture still starts when a child has already handled the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    val gestureStartMs = android.os.SystemClock.uptimeMillis()
    val rulerHeightPx = 24.dp.toPx()
    // Ignore gestures that start in the ruler row.
    if (down.position.y < rulerHeightPx) return

    // Horizontal movement is accumulated until it passes the slop; from then on
    // every move scrolls.
    var cumulativeX = 0f
    var pastSlop = false
    var longPressed = false

    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        val pressed = event.changes.filter { it.pressed }

        when {
            pressed.size >= 2 -> {
                // Pinch-to-zoom + two-finger pan
                val curDist = (pressed[0].position - pressed[1].position).getDistance()
                val prevDist = (pressed[0].previousPosition - pressed[1].previousPosition).getDistance()
                // A zero previous distance would divide by zero, so zoom stays unchanged. E.g.
                // fingers 100px apart becoming 120px give 1.2, taking zoom 2.0 to 2.4.
                val zoomChange = if (prevDist > 0f) curDist / prevDist else 1f
                if (zoomChange != 1f) {
                    val newZoom = (currentZoomLevel.value * zoomChange).coerceIn(0.1f, 10f)
                    currentOnZoomChange.value(newZoom)
                }
                val panX = (pressed[0].positionChange().x + pressed[1].positionChange().x) / 2f
                if (panX != 0f) {
                    // Content spans zoom × width, so at zoom 3 and 1000px the scroll range is
                    // 0..2000. At zoom 1 or below nothing scrolls.
                    val maxScroll = (currentZoomLevel.value * contentAreaWidthPx - contentAreaWidthPx).coerceAtLeast(0f)
                    // Fingers moving right lower the offset, bringing earlier content into view.
                    val newScroll = (currentScrollOffsetPx.value - panX).coerceIn(0f, maxScroll)
                    currentOnScrollChange.value(newScroll)
                }
                pressed.forEach { it.consume() }
            }

            // During a clip drag or trim, single-finger moves are left to the children, but a
            // pinch still applies.
            pressed.size == 1 && !currentIsClipDragActive.value && currentTrimmingClipId.value == null -> {
                val change = pressed[0]
                val deltaX = change.positionChange().x
                if (!pastSlop && !longPressed) {
                    cumulativeX += deltaX
                    // Elapsed time is checked only when a move arrives, and only before the slop
                    // is passed.
                    val elapsedMs = android.os.SystemClock.uptimeMillis() - gestureStartMs
                    when {
                        // Long press detected — no scrolling for the rest of this gesture.
                        elapsedMs >= longPressTimeoutMs -> longPressed = true
                        // Finger moved past drag threshold — commit to scroll mode.
                        kotlin.math.abs(cumulativeX) > touchSlop * 1.5f -> pastSlop = true
                    }
                }
                if (pastSlop && !longPressed) {
                    val maxScroll = (currentZoomLevel.value * contentAreaWidthPx - contentAreaWidthPx).coerceAtLeast(0f)
                    val newScroll = (currentScrollOffsetPx.value - deltaX).coerceIn(0f, maxScroll)
                    currentOnScrollChange.value(newScroll)
                    change.consume()
                }
            }
        }

        // The gesture ends only once every pointer is up.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent(PointerEventPass.Initial)
    }
}
