package com.lanlavel.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanlavel.timeline.model.VideoClip
import com.lanlavel.ui.theme.AppColors
import kotlin.jvm.internal.Ref

// Helper functions for the video track composable: state accessors and setters,
// the snapped-offset and snapped-width layout helpers, clip drawing, and bounds reporting.
private fun ignoreClipBounds(clipId: String, bounds: Rect) {
}

private fun ignoreClipId(clipId: String) {
}

private fun draggingClipIdValue(draggingClipId: MutableState<String?>): String? = draggingClipId.value

private fun setDraggingClipId(draggingClipId: MutableState<String?>, value: String?) {
    draggingClipId.value = value
}

private fun dragOffsetPxValue(dragOffsetPx: MutableFloatState): Float = dragOffsetPx.floatValue

private fun setDragOffsetPx(dragOffsetPx: MutableFloatState, value: Float) {
    dragOffsetPx.floatValue = value
}

private fun currentSortedClipsValue(currentSortedClips: androidx.compose.runtime.State<List<VideoClip>>): List<VideoClip> = currentSortedClips.value

private fun currentPxPerUsValue(currentPxPerUs: androidx.compose.runtime.State<Double>): Double = currentPxPerUs.value

private fun currentScrollOffsetPxValue(currentScrollOffsetPx: androidx.compose.runtime.State<Float>): Float = currentScrollOffsetPx.value

private fun currentTrackWidthPxValue(currentTrackWidthPx: androidx.compose.runtime.State<Float>): Float = currentTrackWidthPx.value

private fun currentOnClipReorderValue(currentOnClipReorder: androidx.compose.runtime.State<(Int, Int) -> Unit>): (Int, Int) -> Unit = currentOnClipReorder.value

private fun currentOnClipTrimDragValue(currentOnClipTrimDrag: androidx.compose.runtime.State<(String, Boolean, Int) -> Unit>): (String, Boolean, Int) -> Unit = currentOnClipTrimDrag.value

private fun currentOnDragActiveChangeValue(currentOnDragActiveChange: androidx.compose.runtime.State<(Boolean) -> Unit>): (Boolean) -> Unit = currentOnDragActiveChange.value

private fun currentOnAutoScrollValue(currentOnAutoScroll: androidx.compose.runtime.State<(Float) -> Unit>): (Float) -> Unit = currentOnAutoScroll.value

private fun thumbnailPathsValue(thumbnailPaths: androidx.compose.runtime.State<List<String>>): List<String> = thumbnailPaths.value

private fun lastTapTimeValue(lastTapTime: MutableLongState): Long = lastTapTime.longValue

private fun setLastTapTime(lastTapTime: MutableLongState, value: Long) {
    lastTapTime.longValue = value
}

/**
 * Only x moves; y is always 0. The IntRef is read when the lambda runs, so the latest snapped
 * start is used.
 */
private fun snappedOffset(snappedStartPx: Ref.IntRef, density: androidx.compose.ui.unit.Density): IntOffset =
    IntOffset(snappedStartPx.element, 0)

private fun snappedWidthLayout(
    snappedWidthPx: Int,
    layoutScope: androidx.compose.ui.layout.MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Widths of zero or less become 1 px, so the clip is always measured and laid out with a
    // positive width.
    val w = snappedWidthPx.coerceAtLeast(1)
    // Drops the parent's width limits so the child can be measured at exactly the snapped width,
    // even beyond the parent's max width. Height constraints pass through unchanged.
    val loose = constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE)
    val p = measurable.measure(loose.copy(minWidth = w, maxWidth = w))
    // The reported size is the snapped width and the child's own height. The child sits at the
    // origin, and any horizontal position comes from the offset modifier.
    return layoutScope.layout(w, p.height) { p.place(0, 0) }
}

private fun drawClipBackground(
    leftRadius: Dp,
    clipFillColor: Color,
    clipAccentColor: Color,
    accentBarHeightPx: Float,
    isDragging: Boolean,
    isSelected: Boolean,
    hasFilmstrip: Boolean,
    drawScope: DrawScope,
) {
    with(drawScope) {
        // The same radius is used on all four corners.
        val cornerRadiusPx = leftRadius.toPx()
        drawRoundRect(
            color = clipFillColor,
            cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
        )

        // The accent bar spans the full width along the bottom edge. It is drawn after the fill,
        // so it covers the fill there.
        drawRect(
            color = clipAccentColor,
            topLeft = Offset(0f, size.height - accentBarHeightPx),
            size = Size(size.width, accentBarHeightPx),
        )

        // Dragging wins over selection, and only one outline is drawn per clip.
        when {
            isDragging -> drawRoundRect(
                color = AppColors.accent,
                cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                style = Stroke(width = 2.5.dp.toPx()),
            )
            isSelected -> drawRoundRect(
                color = AppColors.Timeline.trimHandle,
                cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                style = Stroke(width = 2.5.dp.toPx()),
            )
            else -> {
                // Clips with a filmstrip get a 2 dp outline instead of 1.5 dp.
                val strokeWidth = (if (hasFilmstrip) 2.dp else 1.5.dp).toPx()
                drawRoundRect(
                    color = clipAccentColor,
                    cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                    style = Stroke(width = strokeWidth),
                )
            }
        }

    }
}

private fun reportClipBounds(onClipBounds: (String, Rect) -> Unit, clip: VideoClip, coords: LayoutCoordinates) {
    // Bounds are in window coordinates, not relative to the track.
    onClipBounds(clip.id, coords.boundsInWindow())
}

private fun dragActiveChangeEffect(currentOnDragActiveChange: androidx.compose.runtime.State<(Boolean) -> Unit>, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        currentOnDragActiveChange.value(false)
    }

private fun leftTrimAccumPxValue(leftTrimAccumPx: MutableFloatState): Float = leftTrimAccumPx.floatValue

private fun setLeftTrimAccumPx(leftTrimAccumPx: MutableFloatState, value: Float) {
    leftTrimAccumPx.floatValue = value
}
