/*
 * Renders HistogramData as Compose overlay panels: a full histogram with RGB, luma or parade modes
 * plus clipping readouts, a compact fixed-size RGB plot, and a grid of shadow and highlight
 * clipping badges. Each public composable takes a nullable HistogramData and shows a dim
 * placeholder of similar size when it is null. Every plot builds its shape the same way: start at
 * the bottom-left, step across 256 equal horizontal slots using each bin value as a fraction of
 * the height, then close along the bottom edge so the area under the curve is filled. The clipping
 * readouts compare per-channel percentages against fixed thresholds to pick colors and text.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanlavel.renderer.HistogramData

/**
 * Histogram display component.
 * 
 * Shows RGB histogram with optional parade and luma display modes.
 * Includes clipping indicators.
 */
@Composable
fun Histogram(
    data: HistogramData?,
    mode: HistogramMode = HistogramMode.RGB,
    modifier: Modifier = Modifier,
    showClipping: Boolean = true
) {
    // Near-opaque black backing keeps the translucent curves readable over whatever content sits
    // behind the panel.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color.Black.copy(alpha = 0.85f)
    ) {
        Column(
            modifier = Modifier.padding(8.dp)
        ) {
            // Histogram canvas
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With null data the placeholder box has the same 80dp height as the plots, so
                // switching between no data and data does not change the panel's layout.
                if (data != null) {
                    when (mode) {
                        HistogramMode.RGB -> RgbHistogram(data)
                        HistogramMode.LUMA -> LumaHistogram(data)
                        HistogramMode.PARADE -> ParadeHistogram(data)
                    }
                } else {
                    // Placeholder when no data
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp)
                            .background(Color.DarkGray.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "No data",
                            color = Color.White.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            
            // Clipping indicators
            if (showClipping && data != null) {
                // Clipping readouts need data, so the row and its spacer are skipped entirely when
                // data is null even if showClipping is true.
                Spacer(modifier = Modifier.height(4.dp))
                ClippingIndicators(data)
            }
        }
    }
}

@Composable
private fun RgbHistogram(data: HistogramData) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
    ) {
        val width = size.width
        val height = size.height
        // Splits the canvas into 256 slots, one per bin; on a 512px-wide canvas each slot is 2px
        // and bin 10 sits at x = 20. If a channel has fewer than 256 entries, the curve stops
        // short and the closing segment drops straight to the bottom-right corner.
        val barWidth = width / 256f
        
        // Draw each channel (overlapping translucent)
        listOf(
            Pair(data.red, Color.Red.copy(alpha = 0.5f)),
            Pair(data.green, Color.Green.copy(alpha = 0.5f)),
            Pair(data.blue, Color.Blue.copy(alpha = 0.5f))
        ).forEach { (channel, color) ->
            val path = Path()
            // Starting on the bottom edge gives the filled shape a flat left side on the baseline
            // instead of a diagonal from the first bin.
            path.moveTo(0f, height)
            
            for (i in channel.indices) {
                val x = i * barWidth
                // Canvas y grows downward, so the scaled value is subtracted from the height; the
                // 0.95 factor makes a value of 1 reach 95% of the height, e.g. a 200px canvas with
                // value 0.5 gives y = 200 - 95 = 105. Values above 1 would draw past the top
                // margin.
                val y = height - (channel[i] * height * 0.95f)
                path.lineTo(x, y)
            }
            
            // Dropping to the bottom-right corner and closing back to the start makes the Fill
            // style cover the whole area under the curve.
            path.lineTo(width, height)
            path.close()
            
            // Channels are drawn red, then green, then blue, each at half alpha, so later channels
            // are painted over earlier ones and overlapping regions blend their colors.
            drawPath(
                path = path,
                color = color,
                style = androidx.compose.ui.graphics.drawscope.Fill
            )
        }
    }
}

/**
 * Uses the same path construction as the RGB plot but with the single luma array, drawn in white
 * at 0.7 alpha.
 */
@Composable
private fun LumaHistogram(data: HistogramData) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
    ) {
        val width = size.width
        val height = size.height
        val barWidth = width / 256f
        
        val path = Path()
        path.moveTo(0f, height)
        
        for (i in data.luma.indices) {
            val x = i * barWidth
            val y = height - (data.luma[i] * height * 0.95f)
            path.lineTo(x, y)
        }
        
        path.lineTo(width, height)
        path.close()
        
        drawPath(
            path = path,
            color = Color.White.copy(alpha = 0.7f),
            style = androidx.compose.ui.graphics.drawscope.Fill
        )
    }
}

@Composable
private fun ParadeHistogram(data: HistogramData) {
    // Three separate histograms side by side
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each channel gets its own canvas weighted 1f, so each takes about a third of the row
        // minus the two 2dp gaps. Because barWidth is computed per canvas from that canvas's own
        // width, all 256 bins still span each third.
        listOf(
            Pair(data.red, Color.Red),
            Pair(data.green, Color.Green),
            Pair(data.blue, Color.Blue)
        ).forEach { (histogram, color) ->
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp)
            ) {
                val width = size.width
                val height = size.height
                val barWidth = width / 256f
                
                val path = Path()
                path.moveTo(0f, height)
                
                for (i in histogram.indices) {
                    val x = i * barWidth
                    val y = height - (histogram[i] * height * 0.95f)
                    path.lineTo(x, y)
                }
                
                path.lineTo(width, height)
                path.close()
                
                drawPath(
                    path = path,
                    color = color.copy(alpha = 0.7f),
                    style = androidx.compose.ui.graphics.drawscope.Fill
                )
            }
        }
    }
}

/**
 * SpaceBetween pushes the shadow group (low clipping) to the left edge and the highlight group
 * (high clipping) to the right, matching the dark and bright ends of the plot above.
 */
@Composable
private fun ClippingIndicators(data: HistogramData) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Shadow clipping (left side)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ClipIndicator("R", data.clipLowR, Color.Red, isLow = true)
            ClipIndicator("G", data.clipLowG, Color.Green, isLow = true)
            ClipIndicator("B", data.clipLowB, Color.Blue, isLow = true)
        }
        
        // Highlight clipping (right side)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ClipIndicator("R", data.clipHighR, Color.Red, isLow = false)
            ClipIndicator("G", data.clipHighG, Color.Green, isLow = false)
            ClipIndicator("B", data.clipHighB, Color.Blue, isLow = false)
        }
    }
}

@Composable
private fun ClipIndicator(
    channel: String,
    percentage: Float,
    color: Color,
    isLow: Boolean
) {
    // The percentage is on a 0 to 100 scale, since it is printed with a percent sign. The dot goes
    // fully opaque above 0.5 and otherwise stays at 0.3 alpha.
    val isClipping = percentage > 0.5f
    // Branches are checked from the highest threshold down, so the first match wins: 7.0 gives red
    // text, 3.2 yellow, 0.8 the channel color, and 0.3 dim white.
    val textColor = when {
        percentage > 5f -> Color.Red
        percentage > 1f -> Color.Yellow
        percentage > 0.5f -> color
        else -> Color.White.copy(alpha = 0.4f)
    }
    
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip indicator dot
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    if (isClipping) color.copy(alpha = 1f) else color.copy(alpha = 0.3f)
                )
        )
        Spacer(modifier = Modifier.width(2.dp))
        // Values below 0.1 show "-" rather than "0.0%", so 0.3 prints "0.3%" while 0.05 prints
        // "-". String.format uses the default locale, so the decimal separator can be a comma.
        Text(
            if (percentage >= 0.1f) String.format("%.1f%%", percentage) else "-",
            color = textColor,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Compact RGB histogram.
 */
@Composable
fun CompactHistogram(
    data: HistogramData?,
    modifier: Modifier = Modifier
) {
    // Log each recomposition for debugging
    if (data != null) {
        // These sums are used only in the debug log line below and are recomputed on every
        // recomposition of this composable.
        val redSum = data.red.sum()
        val greenSum = data.green.sum()
        val blueSum = data.blue.sum()
        android.util.Log.d("CompactHistogram", "Recompose: timestamp=${data.timestamp}, R=$redSum, G=$greenSum, B=$blueSum")
    }
    
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color.Black.copy(alpha = 0.85f)
    ) {
        Column(
            modifier = Modifier.padding(8.dp)
        ) {
            if (data != null) {
                // Use key() to force full recomposition when timestamp changes
                androidx.compose.runtime.key(data.timestamp) {
                    // Mini RGB histogram
                    Canvas(
                        modifier = Modifier
                            .size(180.dp, 70.dp)
                    ) {
                        // The canvas has a fixed 180 by 70dp size, so barWidth is that width in
                        // pixels divided by 256, independent of the modifier passed in.
                        val width = size.width
                        val height = size.height
                        val barWidth = width / 256f
                        
                        // Draw each channel (overlapping translucent)
                        listOf(
                            Pair(data.red, Color.Red.copy(alpha = 0.5f)),
                            Pair(data.green, Color.Green.copy(alpha = 0.5f)),
                            Pair(data.blue, Color.Blue.copy(alpha = 0.5f))
                        ).forEach { (channel, color) ->
                            val path = Path()
                            path.moveTo(0f, height)
                            
                            for (i in channel.indices) {
                                val x = i * barWidth
                                // The 0.9 factor leaves a slightly larger top margin than the full
                                // panel's 0.95, so a value of 1 reaches 90% of the 70dp height.
                                val y = height - (channel[i] * height * 0.9f)
                                path.lineTo(x, y)
                            }
                            
                            path.lineTo(width, height)
                            path.close()
                            
                            drawPath(
                                path = path,
                                color = color,
                                style = androidx.compose.ui.graphics.drawscope.Fill
                            )
                        }
                    }
                }
            } else {
                // The placeholder uses the same 180 by 70dp size as the canvas, so the surface
                // keeps its size while data is absent.
                Box(
                    modifier = Modifier.size(180.dp, 70.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "...",
                        color = Color.White.copy(alpha = 0.3f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Clipping overlay.
 * Shows shadow/highlight clipping per channel as colored badges.
 */
@Composable
fun ClippingOverlay(
    data: HistogramData?,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color.Black.copy(alpha = 0.85f)  // Strong background like histogram
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (data != null) {
                // Keying on timestamp makes the badge subtree a new composition group for each new
                // timestamp, so anything remembered inside it is discarded between frames.
                androidx.compose.runtime.key(data.timestamp) {
                    // Shadows section
                    Column {
                        Text(
                            "Shadows",
                            color = Color.White.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The low clip values feed the shadows row and the high clip values
                            // feed the highlights row below, in R, G, B order in both.
                            ClipBadge("R", data.clipLowR, Color.Red)
                            ClipBadge("G", data.clipLowG, Color.Green)
                            ClipBadge("B", data.clipLowB, Color.Blue)
                        }
                    }
                    
                    // Highlights section
                    Column {
                        Text(
                            "Highlights",
                            color = Color.White.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            ClipBadge("R", data.clipHighR, Color.Red)
                            ClipBadge("G", data.clipHighG, Color.Green)
                            ClipBadge("B", data.clipHighB, Color.Blue)
                        }
                    }
                }
            } else {
                Text(
                    "...",
                    color = Color.White.copy(alpha = 0.3f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}


/**
 * Severity uses the same 0 to 100 scale as ClipIndicator but with much higher thresholds. For
 * example, 80 gives a red badge, 60 orange, 30 yellow, 5 a half-alpha channel color, and 0.5 an
 * almost transparent white badge.
 */
@Composable
private fun ClipBadge(
    channel: String,
    severity: Float,
    color: Color
) {
    val bgColor = when {
        severity >= 75f -> Color.Red.copy(alpha = 0.9f)  // Severe = Red
        severity >= 50f -> Color(0xFFFF6B00).copy(alpha = 0.85f)  // Moderate = Orange
        severity >= 25f -> Color.Yellow.copy(alpha = 0.7f)  // Light = Yellow
        severity >= 1f -> color.copy(alpha = 0.5f)  // Some = Channel color
        else -> Color.White.copy(alpha = 0.1f)
    }
    
    // Black text is used on the bright yellow, orange and red backgrounds at 25 and above, and
    // white text on the dim channel-colored or near-transparent ones.
    val textColor = when {
        severity >= 50f -> Color.Black
        severity >= 25f -> Color.Black.copy(alpha = 0.9f)
        else -> Color.White
    }
    
    Surface(
        shape = RoundedCornerShape(3.dp),
        color = bgColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                channel,
                color = textColor,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(modifier = Modifier.width(2.dp))
            // The fixed 24dp width with end alignment keeps one-, two- and three-digit values the
            // same width, so the R, G and B badges line up across the two rows.
            Text(
                when {
                    // Anything under 1 shows "-", so a value such as 0.5 reads as no clipping here
                    // even though ClipIndicator would print it. Values of 100 or more are capped
                    // at the text "100" so wider numbers never overflow the fixed width.
                    severity < 1f -> "-"
                    severity >= 100f -> "100"
                    else -> "%.0f".format(severity)
                },
                color = textColor,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
                modifier = Modifier.width(24.dp)
            )
        }
    }
}
