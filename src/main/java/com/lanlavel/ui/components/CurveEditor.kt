/*
 * Renders an interactive tone-curve editor in Compose: a padded canvas maps curve points (x and y
 * in 0..1, y pointing up) to screen pixels, and pointer handlers map touches back the other way.
 * Taps select or add points, double-taps delete inner points, and drags move the selected point.
 * Each edit builds a fresh CurvePoints and passes it to the caller's callback rather than changing
 * anything held here. The only local state is the selected index: gesture handlers set it, and the
 * canvas and labels read it to highlight a point and show its values. Layers draw back to front:
 * optional histogram, grid, diagonal, spline, then point markers.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.edit.CurvePoint
import com.lanlavel.edit.CurvePoints

/**
 * Curve editor for Tone Curve adjustments.
 *
 * Features:
 * - Drag to MOVE points
 * - Tap empty area to ADD point
 * - Double-tap a point to REMOVE it
 * - Optional histogram underlay
 * - Optional scale labels
 *
 * @param curvePoints Current curve points
 * @param onCurveChange Callback when curve is modified
 * @param histogramData Optional histogram data (at least 256 values) to show as underlay
 * @param modifier Modifier for the editor
 */
@Composable
fun CurveEditor(
    curvePoints: CurvePoints,
    onCurveChange: (CurvePoints) -> Unit,
    modifier: Modifier = Modifier,
    curveColor: Color = MaterialTheme.colorScheme.primary,
    gridColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
    pointColor: Color = MaterialTheme.colorScheme.primary,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    showLabels: Boolean = true,
    histogramData: FloatArray? = null
) {
    // Index into curvePoints.points in list order, not sorted order, of the highlighted point;
    // null means none. Tap and drag start set it; add, remove and drag end clear it.
    var selectedPointIndex by remember { mutableStateOf<Int?>(null) }
    
    // Latest points, read from inside the gesture callbacks
    val pointsRef = remember { mutableStateOf(curvePoints) }
    // Reassigned on every recomposition because both pointerInput blocks are keyed on Unit and
    // never restart, so their lambdas would otherwise keep the points from the first composition.
    pointsRef.value = curvePoints
    // The same holds for the callback, which copies from the caller's parameters of its moment
    val currentOnCurveChange = rememberUpdatedState(onCurveChange)
    
    // Inset in dp between the canvas edge and the plotting area. The gesture code converts it with
    // density and the draw code with toPx, so hit-testing and drawing use the same pixel inset.
    val paddingDp = 24f
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    
    Column(modifier = modifier) {
        // Input/Output labels row
        if (showLabels) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = selectedPointIndex?.let { 
                        // Shows the selected point's input as a truncated percentage, e.g. x =
                        // 0.456 gives "In: 45%". getOrNull falls back to the plain heading if the
                        // index is past the end of a list that shrank.
                        curvePoints.points.getOrNull(it)?.let { p -> "In: ${(p.x * 100).toInt()}%" } 
                    } ?: "Input",
                    color = labelColor,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = selectedPointIndex?.let { 
                        // Same truncation for output, e.g. y = 0.999 gives "Out: 99%".
                        curvePoints.points.getOrNull(it)?.let { p -> "Out: ${(p.y * 100).toInt()}%" } 
                    } ?: "Output",
                    color = labelColor,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        
        // Main curve editor
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(backgroundColor)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Pixel inset for hit-testing; it must equal the draw-side padding or taps
                        // would land offset from the drawn points.
                        val padding = paddingDp * density
                        // Both handlers invert the draw mapping: x = (px - padding) / drawWidth
                        // and y = 1 - (py - padding) / drawHeight, clamped to 0..1. Example: with
                        // 60 px padding and a 600 px draw width, a tap at px 360 gives x = 0.5,
                        // and taps inside the padding clamp to the edge. A hit is the first point
                        // within 0.08 on both axes, a square box rather than a circle.
                        detectTapGestures(
                            onTap = { offset ->
                                val points = pointsRef.value
                                val drawWidth = size.width - 2 * padding
                                val drawHeight = size.height - 2 * padding
                                
                                val tapX = ((offset.x - padding) / drawWidth).coerceIn(0f, 1f)
                                val tapY = (1f - (offset.y - padding) / drawHeight).coerceIn(0f, 1f)
                                
                                // Check if tapping near existing point
                                val nearPointIndex = points.points.indexOfFirst { p ->
                                    kotlin.math.abs(p.x - tapX) < 0.08f && kotlin.math.abs(p.y - tapY) < 0.08f
                                }
                                
                                if (nearPointIndex >= 0) {
                                    // Tapping an existing point only selects it; the curve is
                                    // unchanged and no callback fires.
                                    selectedPointIndex = nearPointIndex
                                } else {
                                    // Add new point
                                    val newPoint = CurvePoint(tapX, tapY)
                                    // The new list is sorted by x before it is passed on, e.g.
                                    // adding x 0.3 to [0, 0.5, 1] gives [0, 0.3, 0.5, 1].
                                    val newPoints = (points.points + newPoint).sortedBy { it.x }
                                    // Reported through the callback only; pointsRef picks up the
                                    // new list when the caller recomposes with it.
                                    currentOnCurveChange.value(CurvePoints(newPoints))
                                    // Adding a point shifts indices, so the old selection would
                                    // point at the wrong point.
                                    selectedPointIndex = null
                                }
                            },
                            onDoubleTap = { offset ->
                                val points = pointsRef.value
                                val drawWidth = size.width - 2 * padding
                                val drawHeight = size.height - 2 * padding
                                
                                val tapX = ((offset.x - padding) / drawWidth).coerceIn(0f, 1f)
                                val tapY = (1f - (offset.y - padding) / drawHeight).coerceIn(0f, 1f)
                                
                                val nearPointIndex = points.points.indexOfFirst { p ->
                                    kotlin.math.abs(p.x - tapX) < 0.08f && kotlin.math.abs(p.y - tapY) < 0.08f
                                }
                                
                                if (nearPointIndex > 0 && nearPointIndex < points.points.size - 1) {
                                    // Reached only when the hit is neither the first nor the last
                                    // list entry, so the two end entries can't be removed and at
                                    // least two points remain for drawing. Example: with [0, 0.5,
                                    // 1] only the point at 0.5 can be removed.
                                    val newPoints = points.points.toMutableList().apply {
                                        removeAt(nearPointIndex)
                                    }
                                    currentOnCurveChange.value(CurvePoints(newPoints))
                                    // Cleared because removal shifts the indices of later points.
                                    selectedPointIndex = null
                                }
                            }
                        )
                    }
                    .pointerInput(Unit) {
                        // Drag handling has its own pointerInput, also keyed on Unit, and
                        // recomputes the same pixel inset.
                        val padding = paddingDp * density
                        detectDragGestures(
                            onDragStart = { offset ->
                                val points = pointsRef.value
                                val drawWidth = size.width - 2 * padding
                                val drawHeight = size.height - 2 * padding
                                
                                val tapX = ((offset.x - padding) / drawWidth).coerceIn(0f, 1f)
                                val tapY = (1f - (offset.y - padding) / drawHeight).coerceIn(0f, 1f)
                                
                                var nearestIdx = -1
                                var minDist = Float.MAX_VALUE
                                points.points.forEachIndexed { i, p ->
                                    val dx = kotlin.math.abs(p.x - tapX)
                                    val dy = kotlin.math.abs(p.y - tapY)
                                    // Picks the closest point by squared distance, but only among
                                    // points within 0.15 on both axes, a wider box than the 0.08
                                    // used for taps. Example: points (0.2, 0.2) and (0.3, 0.3)
                                    // with a press at (0.27, 0.26) give d = 0.0085 and 0.0025, so
                                    // the second is selected.
                                    val d = dx * dx + dy * dy
                                    if (dx < 0.15f && dy < 0.15f && d < minDist) {
                                        minDist = d
                                        nearestIdx = i
                                    }
                                }
                                
                                selectedPointIndex = if (nearestIdx >= 0) nearestIdx else null
                            },
                            onDrag = { change, _ ->
                                val points = pointsRef.value
                                selectedPointIndex?.let { idx ->
                                    if (idx < 0 || idx >= points.points.size) return@let
                                    
                                    // Uses change.position, the absolute pointer position, rather
                                    // than the drag delta, so the point follows the finger
                                    // directly instead of summing offsets.
                                    val drawWidth = size.width - 2 * padding
                                    val drawHeight = size.height - 2 * padding
                                    
                                    val newX = ((change.position.x - padding) / drawWidth).coerceIn(0f, 1f)
                                    val newY = (1f - (change.position.y - padding) / drawHeight).coerceIn(0f, 1f)
                                    
                                    val newPoints = points.points.toMutableList()
                                    // Neighbours come from x order even though idx is a list
                                    // index. indexOf finds the dragged point through equals, so if
                                    // two points are equal it returns the first one.
                                    val sortedPoints = points.points.sortedBy { it.x }
                                    val curPt = points.points[idx]
                                    val sortedIdx = sortedPoints.indexOf(curPt)
                                    
                                    // End points stay pinned to the edges, inner points stay between neighbours
                                    val correctX = when {
                                        // The first and last points in x order have x forced to 0
                                        // and 1, so only their y moves.
                                        sortedIdx == 0 -> 0f
                                        sortedIdx == sortedPoints.size - 1 -> 1f
                                        else -> {
                                            val prev = sortedPoints.getOrNull(sortedIdx - 1)?.x ?: 0f
                                            val next = sortedPoints.getOrNull(sortedIdx + 1)?.x ?: 1f
                                            // Inner points stay at least 0.02 from each neighbour.
                                            // Example: neighbours at 0.25 and 0.5 give the range
                                            // 0.27..0.48, so dragging to x 0.6 lands at 0.48. If
                                            // the neighbours are under 0.04 apart, lo exceeds hi
                                            // and x stays where it was.
                                            val lo = prev + 0.02f
                                            val hi = next - 0.02f
                                            if (lo <= hi) newX.coerceIn(lo, hi) else curPt.x
                                        }
                                    }
                                    
                                    // Replaced at its list position, so the selected index stays
                                    // valid for the rest of the drag; y is only clamped to 0..1.
                                    newPoints[idx] = CurvePoint(correctX, newY)
                                    // Fires on every drag event, so the caller receives each
                                    // intermediate curve, not just the final one.
                                    currentOnCurveChange.value(CurvePoints(newPoints))
                                }
                                change.consume()
                            },
                            onDragEnd = {
                                val points = pointsRef.value
                                val sortedPoints = points.points.sortedBy { it.x }
                                currentOnCurveChange.value(CurvePoints(sortedPoints))
                                selectedPointIndex = null
                            }
                        )
                    }
            ) {
                // The same 24 dp inset in pixels; drawWidth and drawHeight are the plotting area
                // inside it.
                val padding = paddingDp.dp.toPx()
                val drawWidth = size.width - 2 * padding
                val drawHeight = size.height - 2 * padding
                
                // Draw histogram underlay first (behind everything)
                if (histogramData != null && histogramData.size >= 256) {
                    // Drawn only when at least 256 bins exist; the helper reads just the first
                    // 256.
                    drawHistogramBackground(
                        histogramData = histogramData,
                        padding = padding,
                        drawWidth = drawWidth,
                        drawHeight = drawHeight
                    )
                }
                
                // Draw grid inside the drawable area
                drawCurveGridWithPadding(
                    color = gridColor,
                    padding = padding,
                    drawWidth = drawWidth,
                    drawHeight = drawHeight
                )
                
                // Draw diagonal reference line
                drawLine(
                    color = gridColor,
                    start = Offset(padding, padding + drawHeight),
                    end = Offset(padding + drawWidth, padding),
                    strokeWidth = 1.dp.toPx()
                )
                
                // Draw the curve
                drawCurveWithPadding(
                    curvePoints = curvePoints,
                    color = curveColor,
                    padding = padding,
                    drawWidth = drawWidth,
                    drawHeight = drawHeight
                )
                
                // Draw control points
                curvePoints.points.forEachIndexed { index, point ->
                    val screenX = padding + point.x * drawWidth
                    // Screen y is flipped so y = 1 plots at the top, e.g. y = 0.25 on a 400 px
                    // area with 60 px padding sits at 60 + 300 = 360.
                    val screenY = padding + (1f - point.y) * drawHeight
                    val isSelected = index == selectedPointIndex
                    
                    // Outer ring, larger and fully opaque when selected.
                    drawCircle(
                        color = if (isSelected) pointColor else pointColor.copy(alpha = 0.7f),
                        radius = if (isSelected) 12.dp.toPx() else 10.dp.toPx(),
                        center = Offset(screenX, screenY),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx())
                    )
                    
                    // Filled centre drawn over the ring: white normally, the point colour when
                    // selected.
                    drawCircle(
                        color = if (isSelected) pointColor else Color.White,
                        radius = if (isSelected) 7.dp.toPx() else 6.dp.toPx(),
                        center = Offset(screenX, screenY)
                    )
                }
            }
        }
        
        // Scale labels below the editor
        if (showLabels) {
            // These labels are spread with SpaceBetween, not placed through the canvas mapping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 2.dp, end = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("0", color = labelColor, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp))
                Text("50", color = labelColor, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp))
                Text("100", color = labelColor, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp))
            }
        }
        
        // Instruction text at bottom
        Text(
            text = "Tap to add point • Drag to move • Double-tap to remove",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = labelColor.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}

/**
 * Draw the histogram as a background fill.
 */
private fun DrawScope.drawHistogramBackground(
    histogramData: FloatArray,
    padding: Float,
    drawWidth: Float,
    drawHeight: Float
) {
    // The helper checks its own precondition; the loop below reads indices 0..255.
    if (histogramData.size < 256) return
    
    // Normalize histogram (use 95th percentile to avoid outlier dominance)
    val sortedValues = histogramData.sortedDescending()
    // The scale reference is the value at index 5% of the size in descending order, at least 1.
    // For 256 bins that is index 12 (12.8 truncated), the 13th largest value, and any bin above it
    // clamps to full height. The fallback to the largest value applies only when that index is out
    // of range.
    val normalizedMax = sortedValues.getOrElse((histogramData.size * 0.05f).toInt().coerceAtLeast(1)) {
        sortedValues.firstOrNull() ?: 1f
    }
    
    // A zero or negative reference would divide by zero or flip the bars, so nothing is drawn.
    if (normalizedMax <= 0) return
    
    val histogramColor = Color.White.copy(alpha = 0.22f)
    val histogramLineColor = Color.White.copy(alpha = 0.4f)
    
    // Each of the 256 bins gets an equal slice; bin i sits at padding + i * binWidth, so the last
    // vertex is one bin short of the right edge.
    val binWidth = drawWidth / 256f
    
    // Draw histogram bars
    val path = Path()
    // The fill path starts at the bottom-left and the outline path at the first bin, so the fill
    // closes down to the baseline while the outline traces only the top edge.
    val linePath = Path()
    
    path.moveTo(padding, padding + drawHeight) // Bottom-left
    
    var firstPoint = true
    for (i in 0 until 256) {
        // Bin value over the reference, clamped; e.g. a bin at half the reference rises to half
        // the height.
        val normalized = (histogramData[i] / normalizedMax).coerceIn(0f, 1f)
        val barHeight = normalized * drawHeight
        val x = padding + i * binWidth
        val y = padding + drawHeight - barHeight
        
        path.lineTo(x, y)
        
        if (firstPoint) {
            linePath.moveTo(x, y)
            firstPoint = false
        } else {
            linePath.lineTo(x, y)
        }
    }
    
    // Runs from the last bin's top straight to the bottom-right corner, closing the area under the
    // profile.
    path.lineTo(padding + drawWidth, padding + drawHeight) // Bottom-right
    path.close()
    
    // Fill histogram
    drawPath(path, histogramColor)
    
    // Draw histogram outline
    drawPath(
        linePath,
        histogramLineColor,
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f.dp.toPx())
    )
}

/**
 * Draw grid within the padded area.
 */
private fun DrawScope.drawCurveGridWithPadding(
    color: Color,
    padding: Float,
    drawWidth: Float,
    drawHeight: Float
) {
    // Four divisions give three inner lines per axis at 25, 50 and 75 percent; the border
    // rectangle supplies the outer edges.
    val gridLines = 4
    
    // Vertical lines
    for (i in 1 until gridLines) {
        val x = padding + (drawWidth * i / gridLines)
        drawLine(
            color = color,
            start = Offset(x, padding),
            end = Offset(x, padding + drawHeight),
            strokeWidth = 1.dp.toPx()
        )
    }
    
    // Horizontal lines
    for (i in 1 until gridLines) {
        val y = padding + (drawHeight * i / gridLines)
        drawLine(
            color = color,
            start = Offset(padding, y),
            end = Offset(padding + drawWidth, y),
            strokeWidth = 1.dp.toPx()
        )
    }
    
    // Draw border
    drawRect(
        color = color,
        topLeft = Offset(padding, padding),
        size = androidx.compose.ui.geometry.Size(drawWidth, drawHeight),
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx())
    )
}

/**
 * Draw the curve within the padded area.
 */
private fun DrawScope.drawCurveWithPadding(
    curvePoints: CurvePoints,
    color: Color,
    padding: Float,
    drawWidth: Float,
    drawHeight: Float
) {
    // With fewer than two points there is nothing to connect, so no curve is drawn.
    if (curvePoints.points.size < 2) return
    
    val path = Path()
    
    // A sorted copy makes the spline run left to right whatever the list order is during a drag.
    val sortedPoints = curvePoints.points.sortedBy { it.x }
    
    val startPoint = sortedPoints.first()
    path.moveTo(
        padding + startPoint.x * drawWidth,
        padding + (1f - startPoint.y) * drawHeight
    )
    
    // Catmull-Rom spline approximation with bezier curves
    for (i in 0 until sortedPoints.size - 1) {
        // Missing neighbours at either end are replaced by the segment's own end points, so
        // tangents at the first and last point use a one-sided difference.
        val p0 = if (i > 0) sortedPoints[i - 1] else sortedPoints[i]
        val p1 = sortedPoints[i]
        val p2 = sortedPoints[i + 1]
        val p3 = if (i + 2 < sortedPoints.size) sortedPoints[i + 2] else sortedPoints[i + 1]
        
        val x1 = padding + p1.x * drawWidth
        val y1 = padding + (1f - p1.y) * drawHeight
        val x2 = padding + p2.x * drawWidth
        val y2 = padding + (1f - p2.y) * drawHeight
        
        val tension = 0.3f
        // Each Bezier control point sits 0.3 times the neighbour-to-neighbour difference, in
        // pixels, away from its end point; y terms take the opposite sign because screen y grows
        // downward. Example: points (0,0), (0.5,0.5), (1,1) on a 300 px square; the first segment
        // has p0 = p1, so cx1 is 0.3 * 0.5 * 300 = 45 px right of the start.
        var cx1 = x1 + tension * (p2.x - p0.x) * drawWidth
        var cy1 = y1 - tension * (p2.y - p0.y) * drawHeight
        var cx2 = x2 - tension * (p3.x - p1.x) * drawWidth
        var cy2 = y2 + tension * (p3.y - p1.y) * drawHeight
        
        path.cubicTo(cx1, cy1, cx2, cy2, x2, y2)
    }
    
    drawPath(
        path = path,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 3.dp.toPx(),
            cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
    )
}

// Helpers that draw over the full canvas without padding
private fun DrawScope.drawCurveGrid(color: Color) {
    // The same three-lines-per-axis grid as the padded version, but it spans the whole DrawScope
    // size and has no border rectangle.
    val width = size.width
    val height = size.height
    val gridLines = 4
    
    for (i in 1 until gridLines) {
        val x = width * i / gridLines
        drawLine(color, Offset(x, 0f), Offset(x, height), 1.dp.toPx())
    }
    
    for (i in 1 until gridLines) {
        val y = height * i / gridLines
        drawLine(color, Offset(0f, y), Offset(width, y), 1.dp.toPx())
    }
}

/**
 * Unpadded form of drawCurveWithPadding: the same sorted spline with tension 0.3, but points map
 * to the full canvas as x times width and (1 - y) times height.
 */
private fun DrawScope.drawCurve(curvePoints: CurvePoints, color: Color) {
    if (curvePoints.points.size < 2) return
    
    val width = size.width
    val height = size.height
    
    val path = Path()
    
    val startPoint = curvePoints.points.sortedBy { it.x }.first()
    path.moveTo(startPoint.x * width, (1f - startPoint.y) * height)
    
    val sortedPoints = curvePoints.points.sortedBy { it.x }
    
    for (i in 0 until sortedPoints.size - 1) {
        val p0 = if (i > 0) sortedPoints[i - 1] else sortedPoints[i]
        val p1 = sortedPoints[i]
        val p2 = sortedPoints[i + 1]
        val p3 = if (i + 2 < sortedPoints.size) sortedPoints[i + 2] else sortedPoints[i + 1]
        
        val x1 = p1.x * width
        val y1 = (1f - p1.y) * height
        val x2 = p2.x * width
        val y2 = (1f - p2.y) * height
        
        val tension = 0.3f
        var cx1 = x1 + tension * (p2.x - p0.x) * width
        var cy1 = y1 - tension * (p2.y - p0.y) * height
        var cx2 = x2 - tension * (p3.x - p1.x) * width
        var cy2 = y2 + tension * (p3.y - p1.y) * height
        
        path.cubicTo(cx1, cy1, cx2, cy2, x2, y2)
    }
    
    drawPath(
        path = path,
        color = color,
        style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 3.dp.toPx(),
            cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
    )
}

/**
 * Passes only the three required arguments to CurveEditor, so it gets the theme colours, labels
 * shown and no histogram.
 */
@Composable
fun CompactCurveEditor(
    curvePoints: CurvePoints,
    onCurveChange: (CurvePoints) -> Unit,
    modifier: Modifier = Modifier
) {
    CurveEditor(curvePoints, onCurveChange, modifier)
}
