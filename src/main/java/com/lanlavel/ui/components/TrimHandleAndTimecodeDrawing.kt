/*
 * Draws the timeline's trim handles and shows frame-based timecode labels for them. drawTrimHandle
 * paints a bracket sized to whatever DrawScope it is given. TimecodeDisplay stacks a small label
 * above a timecode string built by formatTimecodeWithFrames, and both texts change color with
 * isActive. Both formatters get seconds by dividing the frame count by fps, and they return a dash
 * placeholder when fps is zero or negative.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.ui.theme.AppColors
import kotlin.math.roundToInt

// Trim handle colors
private val TrimHandleColor = AppColors.Timeline.trimHandle
private val TrimHandleInner = AppColors.Timeline.trimHandleInner

// Timecode color
private val TimecodeColor = AppColors.Timeline.timecodeInactive
private val ActiveTimecodeColor = AppColors.Timeline.timecodeActive

// Horizontal offset of a trim handle, in whole pixels
private fun Density.trimHandleOffset(handleX: Float): IntOffset = IntOffset(handleX.roundToInt(), 0)

// Draws the trim handle bracket (side bar plus top and bottom edges) and its three grip lines
internal fun DrawScope.drawTrimHandle(isDragging: Boolean, isLeft: Boolean) {
    // While dragging, the handle color is forced fully opaque. Otherwise it keeps whatever alpha
    // the theme color carries.
    val color = if (isDragging) TrimHandleColor.copy(alpha = 1f) else TrimHandleColor
    val cornerRadius = 3.dp.toPx()

    // The two sides differ only in where the 4dp vertical bar sits: x = 0 for the left handle,
    // width − 4dp for the right one. The top and bottom edges span the full width in both cases,
    // so each bracket opens toward the trimmed clip.
    if (isLeft) {
        drawRoundRect(
            color = color,
            topLeft = Offset(0f, 0f),
            size = Size(4.dp.toPx(), size.height),
            cornerRadius = CornerRadius(cornerRadius)
        )
        drawRect(
            color = color,
            topLeft = Offset(0f, 0f),
            size = Size(size.width, 4.dp.toPx())
        )
        drawRect(
            color = color,
            topLeft = Offset(0f, size.height - 4.dp.toPx()),
            size = Size(size.width, 4.dp.toPx())
        )
    } else {
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width - 4.dp.toPx(), 0f),
            size = Size(4.dp.toPx(), size.height),
            cornerRadius = CornerRadius(cornerRadius)
        )
        drawRect(
            color = color,
            topLeft = Offset(0f, 0f),
            size = Size(size.width, 4.dp.toPx())
        )
        drawRect(
            color = color,
            topLeft = Offset(0f, size.height - 4.dp.toPx()),
            size = Size(size.width, 4.dp.toPx())
        )
    }

    // The grip lines are 4dp wide, centered horizontally, and spaced 6dp apart starting 8dp above
    // the middle. They end up at −8, −2 and +4 dp from the vertical center.
    val gripY = size.height / 2 - 8.dp.toPx()
    for (i in 0 until 3) {
        drawLine(
            color = TrimHandleInner,
            start = Offset(size.width / 2 - 2.dp.toPx(), gripY + i * 6.dp.toPx()),
            end = Offset(size.width / 2 + 2.dp.toPx(), gripY + i * 6.dp.toPx()),
            strokeWidth = 1.5.dp.toPx()
        )
    }
}

@Composable
internal fun TimecodeDisplay(
    label: String,
    frame: Int,
    fps: Double,
    isActive: Boolean,
    modifier: Modifier = Modifier,
    alignment: TextAlign = TextAlign.Start
) {
    // Only Start and End map directly. Center, Justify and any other TextAlign value center the
    // column's children.
    val horizontalAlignment = when (alignment) {
        TextAlign.End -> Alignment.End
        TextAlign.Start -> Alignment.Start
        else -> Alignment.CenterHorizontally
    }
    
    Column(
        modifier = modifier,
        horizontalAlignment = horizontalAlignment,
        verticalArrangement = Arrangement.Top
    ) {
        // The label borrows the trim handle color when active, while the timecode below uses the
        // separate active timecode color.
        Text(
            text = label,
            color = if (isActive) TrimHandleColor else TimecodeColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp
        )
        val timecode = formatTimecodeWithFrames(frame, fps)
        Text(
            text = timecode,
            color = if (isActive) ActiveTimecodeColor else TimecodeColor,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

// Format timecode with frames (HH:MM:SS:FF)
internal fun formatTimecodeWithFrames(frame: Int, fps: Double): String {
    // A zero or negative frame rate would divide by zero or give nonsense times, so a placeholder
    // is returned instead.
    if (fps <= 0.0) return "--:--:--:--"
    
    val totalSeconds = frame / fps
    val hours = (totalSeconds / 3600).toInt()
    val minutes = ((totalSeconds % 3600) / 60).toInt()
    val secs = (totalSeconds % 60).toInt()
    // The frame within the current second is the remainder of frame over fps. For example, frame
    // 95 at 30 fps gives 3.17 s, so secs is 3 and the frame is 5.
    val frameOfSecond = (frame % fps).toInt()
    
    // The hours field is shown only once it is non-zero. Frame 95 at 30 fps gives "00:03:05",
    // while 90000 frames at 25 fps gives "01:00:00:00".
    return if (hours > 0) {
        String.format("%02d:%02d:%02d:%02d", hours, minutes, secs, frameOfSecond)
    } else {
        String.format("%02d:%02d:%02d", minutes, secs, frameOfSecond)
    }
}

// Format timecode compact (MM:SS)
internal fun formatTimecodeShort(frames: Int, fps: Double): String {
    if (fps <= 0) return "--:--"
    val totalSeconds = frames / fps
    // Minutes are not wrapped at 60, and the minute field has no padding. For example, 4500 frames
    // at 30 fps is 150 s, which formats as "2:30".
    val minutes = (totalSeconds / 60).toInt()
    val seconds = (totalSeconds % 60).toInt()
    return String.format("%d:%02d", minutes, seconds)
}
