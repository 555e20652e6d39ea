/*
 * Supplies Compose controls for an adjustment panel: two sliders that turn horizontal drags on a
 * thumb into values in a float range, a scrollable icon-and-label category bar, centered text
 * sub-tabs, a section header and a thin divider. Neither slider stores its own position: each
 * draws from the value passed in and reports new values only through onValueChange, so the caller
 * must feed each reported value back for the thumb to move. Both sliders use the same drag,
 * double-tap reset and haptic rules, and differ only in how the track and thumb are drawn. The
 * category bar and sub-tabs follow the same pattern, taking a selected index and reporting taps by
 * index, with all colors read from LightroomTheme.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Draws a label row above a thin track with a draggable thumb. A double tap anywhere in the
 * control, including the label row, reports defaultValue.
 */
@Composable
fun LightroomSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = -1f..1f,
    modifier: Modifier = Modifier,
    valueFormatter: ((Float) -> String)? = null,
    defaultValue: Float = 0f
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Measured inner width of the track box in pixels, not counting its 28dp side padding. It
    // stays 0 until the first layout, and while it is 0 any drag maps to the range start.
    var sliderWidth by remember { mutableFloatStateOf(0f) }
    // Value at which the last drag haptic fired. It is seeded from the first value seen and then
    // changed only by the haptic rules below, never by a new value parameter or by the double tap.
    var lastHapticValue by remember { mutableFloatStateOf(value) }
    val thumbRadius = 10.dp
    val trackHeight = 2.dp
    val thumbRadiusPx = with(density) { thumbRadius.toPx() }

    // Position of value within the range, 0 at start and 1 at end: for example, 0.5 in -1..1 gives
    // (0.5 + 1) / 2 = 0.75.
    val fraction = (value - valueRange.start) / (valueRange.endInclusive - valueRange.start)

    // The long-lived gesture coroutines read these State holders, so they see the latest value and
    // callback without being restarted on every recomposition.
    val currentValue = rememberUpdatedState(value)
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    // Drag position in pixels from the track's left edge. It is reset from the current value at
    // each drag start, then moved by each drag delta.
    var dragOffsetX by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }

    // With no formatter, the value is multiplied by 100 and rounded, and gets a plus sign only
    // when it is positive and the range reaches below zero. So 0.254 in -1..1 shows "+25", -0.3
    // shows "-30", and 0.5 in 0..1 shows "50".
    val displayValue = valueFormatter?.invoke(value) ?: run {
        val intValue = (value * 100).roundToInt()
        if (valueRange.start < 0f && intValue > 0) "+$intValue" else "$intValue"
    }

    // Theme colors are read during composition and captured by the Canvas draw block below.
    val onSurface = LightroomTheme.onSurface
    val onSurfaceVariant = LightroomTheme.onSurfaceVariant
    val trackInactive = LightroomTheme.trackInactive

    // 双击恢复默认值
    val defaultModifier = modifier
        .fillMaxWidth()
        .pointerInput(label) {
            // This gesture coroutine restarts only when label changes. The callback is read from
            // currentOnValueChange, so a newer lambda still takes effect.
            detectTapGestures(
                onDoubleTap = {
                    currentOnValueChange.value(defaultValue)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            )
        }

    Column(modifier = defaultModifier) {
        // 标题 + 数值
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal
            )
            Text(
                text = displayValue,
                color = onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // 滑轨区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .height(24.dp)
                .onSizeChanged { sliderWidth = it.width.toFloat() },
            contentAlignment = Alignment.CenterStart
        ) {
            // 滑轨线
            Canvas(
                modifier = Modifier.fillMaxWidth().height(trackHeight).align(Alignment.Center)
            ) {
                // 未激活轨道（底色）
                drawLine(
                    color = trackInactive,
                    start = Offset(0f, size.height / 2),
                    end = Offset(size.width, size.height / 2),
                    strokeWidth = size.height
                )
                // 激活轨道（到thumb位置）
                val thumbX = size.width * fraction
                // A range that starts below zero is drawn two-sided: the filled part runs from the
                // track midpoint to the thumb, going left for values below the range's midpoint.
                // Otherwise the fill starts at the left edge.
                if (valueRange.start < 0f) {
                    // 双向模式：从中心往左/右
                    val centerX = size.width / 2f
                    drawLine(
                        color = onSurface,
                        start = Offset(centerX, size.height / 2),
                        end = Offset(thumbX, size.height / 2),
                        strokeWidth = size.height
                    )
                } else {
                    // 正向模式：从左到右
                    drawLine(
                        color = onSurface,
                        start = Offset(0f, size.height / 2),
                        end = Offset(thumbX, size.height / 2),
                        strokeWidth = size.height
                    )
                }
            }

            // 拖拽Thumb
            val thumbX = (fraction * sliderWidth - thumbRadiusPx).coerceAtLeast(0f).coerceAtMost(sliderWidth - thumbRadiusPx * 2)

            // The thumb's center sits at fraction times width, clamped so its box of two radii
            // stays inside the track. With width 300px and radius 30px, fraction 0.5 puts the left
            // edge at 120, fraction 0 gives -30 clamped to 0, and fraction 1 gives 270 clamped to
            // 240. Only the thumb takes drags, so a single tap on the bare track leaves the value
            // unchanged.
            Box(
                modifier = Modifier
                    .offset { IntOffset(thumbX.roundToInt(), 0) }
                    .size(thumbRadius * 2)
                    .clip(CircleShape)
                    .background(onSurface)
                    .pointerInput(sliderWidth) {
                        // Keyed on sliderWidth, so the drag handlers restart once the width is
                        // measured. The drag is relative: its starting point comes from the
                        // current value, not from where the finger lands. Each event's x delta is
                        // added, the sum is clamped to 0..width, and the result is mapped linearly
                        // back into the range.
                        detectDragGestures(
                            onDragStart = {
                                isDragging = true
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                dragOffsetX = sliderWidth * ((currentValue.value - valueRange.start) / (valueRange.endInclusive - valueRange.start))
                            },
                            onDragEnd = {
                                isDragging = false
                            },
                            onDragCancel = {
                                isDragging = false
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragOffsetX = (dragOffsetX + dragAmount.x).coerceIn(0f, sliderWidth)
                                val newFraction = if (sliderWidth > 0f) dragOffsetX / sliderWidth else 0f
                                val newValue = (valueRange.start + (valueRange.endInclusive - valueRange.start) * newFraction)

                                val range = valueRange.endInclusive - valueRange.start
                                val center = (valueRange.start + valueRange.endInclusive) / 2f
                                val tickStep = range / 50f // ~2% of range as tick step

                                when {
                                    // 过中心点时强震动
                                    (lastHapticValue < center && newValue >= center) ||
                                    (lastHapticValue > center && newValue <= center) -> {
                                        // Crossing the range midpoint in either direction fires
                                        // the strong pulse. For -1..1, a last value of -0.02 and a
                                        // new value of 0.01 fires here. Because the comparisons
                                        // are strict, starting exactly on the midpoint is not a
                                        // crossing, so moving off it is handled by the tick rule
                                        // instead.
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        lastHapticValue = newValue
                                    }
                                    // 跨刻度线轻震动
                                    abs(newValue - lastHapticValue) >= tickStep -> {
                                        // Otherwise a light tick fires once the value has moved a
                                        // fiftieth of the range from the last haptic point, which
                                        // is 0.04 in -1..1. From a last value of 0.10, a new value
                                        // of 0.15 fires and resets the base, while 0.12 does not.
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        // Resetting the base here, as at the midpoint, spaces
                                        // ticks by distance travelled rather than by fixed grid
                                        // positions. The value reported below is never snapped to
                                        // a tick.
                                        lastHapticValue = newValue
                                    }
                                }

                                currentOnValueChange.value(newValue)
                            }
                        )
                    }
            )
        }
    }
}

/**
 * Uses the same drag, double-tap reset and haptic rules as LightroomSlider. The track is instead a
 * 4dp gradient bar spanning the full width with no side padding, and the thumb is a white disc
 * with a dark outline drawn in a Canvas.
 */
@Composable
fun GradientSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float> = -1f..1f,
    gradientColors: List<Color>,
    modifier: Modifier = Modifier,
    valueFormatter: ((Float) -> String)? = null,
    defaultValue: Float = 0f
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    var sliderWidth by remember { mutableFloatStateOf(0f) }
    // Base value for haptic distance checks, seeded once and updated only when a haptic fires,
    // exactly as in LightroomSlider.
    var lastHapticValue by remember { mutableFloatStateOf(value) }
    val thumbRadius = 10.dp
    val trackHeight = 4.dp
    val thumbRadiusPx = with(density) { thumbRadius.toPx() }

    val fraction = (value - valueRange.start) / (valueRange.endInclusive - valueRange.start)

    val currentValue = rememberUpdatedState(value)
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    var dragOffsetX by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }

    // Same default formatting as LightroomSlider: multiplied by 100, rounded, with a plus sign
    // only for positive values in a range that reaches below zero.
    val displayValue = valueFormatter?.invoke(value) ?: run {
        val intValue = (value * 100).roundToInt()
        if (valueRange.start < 0f && intValue > 0) "+$intValue" else "$intValue"
    }

    val onSurface = LightroomTheme.onSurface
    val onSurfaceVariant = LightroomTheme.onSurfaceVariant

    // 双击恢复默认值
    val defaultModifier = modifier
        .fillMaxWidth()
        .pointerInput(label) {
            // Double tap reports defaultValue through the latest callback, and the coroutine
            // restarts only when label changes.
            detectTapGestures(
                onDoubleTap = {
                    currentOnValueChange.value(defaultValue)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            )
        }

    Column(modifier = defaultModifier) {
        // 标题 + 数值
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal
            )
            Text(
                text = displayValue,
                color = onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // 滑轨区域（渐变）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .onSizeChanged { sliderWidth = it.width.toFloat() },
            contentAlignment = Alignment.CenterStart
        ) {
            // 渐变轨道
            Canvas(
                modifier = Modifier.fillMaxWidth().height(trackHeight).clip(RoundedCornerShape(2.dp)).align(Alignment.Center)
            ) {
                // The gradient spreads gradientColors evenly from left to right across the canvas
                // and ignores value, so only the thumb shows the current position.
                drawRect(brush = Brush.horizontalGradient(colors = gradientColors))
            }

            // 白色Thumb
            val thumbX = (fraction * sliderWidth - thumbRadiusPx).coerceAtLeast(0f).coerceAtMost(sliderWidth - thumbRadiusPx * 2)
            // Thumb placement and clamping match LightroomSlider. Here sliderWidth is the full row
            // width, so the thumb can reach both outer edges of the control.
            Canvas(
                modifier = Modifier
                    .offset { IntOffset(thumbX.roundToInt(), 0) }
                    .size(thumbRadius * 2)
                    .pointerInput(sliderWidth) {
                        // Drag handling mirrors LightroomSlider: it starts from the position
                        // derived from the current value, is clamped to the track width, and maps
                        // linearly into the range.
                        detectDragGestures(
                            onDragStart = {
                                isDragging = true
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                dragOffsetX = sliderWidth * ((currentValue.value - valueRange.start) / (valueRange.endInclusive - valueRange.start))
                            },
                            onDragEnd = {
                                isDragging = false
                            },
                            onDragCancel = {
                                isDragging = false
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragOffsetX = (dragOffsetX + dragAmount.x).coerceIn(0f, sliderWidth)
                                val newFraction = if (sliderWidth > 0f) dragOffsetX / sliderWidth else 0f
                                val newValue = (valueRange.start + (valueRange.endInclusive - valueRange.start) * newFraction)

                                val range = valueRange.endInclusive - valueRange.start
                                val center = (valueRange.start + valueRange.endInclusive) / 2f
                                val tickStep = range / 50f

                                when {
                                    (lastHapticValue < center && newValue >= center) ||
                                    (lastHapticValue > center && newValue <= center) -> {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        lastHapticValue = newValue
                                    }
                                    // The tick step is again range / 50 from the last haptic
                                    // point.
                                    abs(newValue - lastHapticValue) >= tickStep -> {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        lastHapticValue = newValue
                                    }
                                }

                                currentOnValueChange.value(newValue)
                            }
                        )
                    }
            ) {
                // 白色圆形Thumb
                drawCircle(color = Color.White, radius = (size.minDimension / 2))
                // The outline uses the same radius as the fill, so the 2dp stroke sits over the
                // disc's edge.
                drawCircle(
                    color = Color(0xFF333333),
                    radius = (size.minDimension / 2),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }
    }
}

/** One tab of [LightroomCategoryBar]. */
data class CategoryItem(val icon: ImageVector, val label: String)

/**
 * Renders one tab per category in a horizontally scrollable row. The highlighted tab depends only
 * on selectedIndex, so an index outside the list highlights none. A tap only reports its index,
 * leaving any change to the caller.
 */
@Composable
fun LightroomCategoryBar(
    categories: List<CategoryItem>,
    selectedIndex: Int,
    onCategorySelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(LightroomTheme.background)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        categories.forEachIndexed { index, category ->
            LightroomCategoryTab(
                icon = category.icon,
                label = category.label,
                isSelected = index == selectedIndex,
                onClick = { onCategorySelected(index) }
            )
        }
    }
}

/**
 * A single column holding an icon, a label and an indicator slot. Selection changes the tint, the
 * label weight and whether the underline appears.
 */
@Composable
private fun LightroomCategoryTab(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same tint is used for the icon and the label text.
    val iconTint = if (isSelected) {
        LightroomTheme.onSurface
    } else {
        LightroomTheme.onSurfaceVariant
    }

    // Indication is null, so a tap shows no ripple or press highlight. Each tab keeps its own
    // remembered interaction source.
    Column(
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 图标
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = iconTint
        )

        Spacer(modifier = Modifier.height(4.dp))

        // 文字标签
        Text(
            text = label,
            color = iconTint,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center
        )

        // A selected tab adds a 4dp spacer plus a 2dp bar, and an unselected tab adds a 6dp
        // spacer. Every tab therefore has the same height, and labels do not shift when the
        // selection moves.
        if (isSelected) {
            Spacer(modifier = Modifier.height(4.dp))
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .height(2.dp)
                    .background(
                        color = LightroomTheme.onSurface,
                        shape = RoundedCornerShape(1.dp)
                    )
            )
        } else {
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
}

/**
 * A centered row of text tabs. Like the category bar, it draws the selection from selectedIndex
 * and only reports taps by index.
 */
@Composable
fun LightroomSubTabs(
    tabs: List<String>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEachIndexed { index, tab ->
            val isSelected = index == selectedIndex
            val textColor = if (isSelected) {
                LightroomTheme.onSurface
            } else {
                LightroomTheme.onSurfaceVariant
            }

            // Each tab remembers its interaction source at its own position in the loop, and shows
            // no ripple. The padding makes the touch target larger than the text.
            Text(
                text = tab,
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onTabSelected(index) }
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = textColor,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
            )
        }
    }
}

/**
 * A small, muted heading for a group of controls, with twice as much space above it as below.
 */
@Composable
fun LightroomSectionHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = title,
        modifier = modifier
            .padding(top = 16.dp, bottom = 8.dp),
        color = LightroomTheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * A 1dp full-width line in the theme's divider color, drawn as a filled Box.
 */
@Composable
fun LightroomDivider(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LightroomTheme.divider)
    )
}
