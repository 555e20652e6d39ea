/*
 * Lets the user pick one frame of a clip and passes its index back to the caller. The selected
 * index is local state and changes only through selectFrame, which the slider and a thumbnail tap
 * both reach. The header, the strip's white border and both action buttons read that same index.
 * The preview box only draws the currentPreview the caller passes in, and each visible strip cell
 * loads its own thumbnail through the suspend onThumbnailLoad. A slider move also scrolls the
 * strip, using the cell width in pixels.
 */
package com.lanlavel.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Picks one frame of a clip: a preview of the chosen frame, a strip of frame thumbnails and a
 * slider to scrub, and actions to save the frame as DNG or edit it as a photo.
 */
@Composable
fun FramePicker(
    frameCount: Int,
    fps: Double,
    currentPreview: Bitmap?,
    sourceWidth: Int,
    sourceHeight: Int,
    onThumbnailLoad: suspend (Int) -> Bitmap?,
    onFrameSelected: (Int) -> Unit,
    onSaveDng: (Int) -> Unit,
    onEditFrame: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Starts at frame 0, and onFrameSelected is not called for this first value; it is called only
    // on later changes.
    var selectedFrame by remember { mutableStateOf(0) }
    // The slider position is a float kept apart from selectedFrame, so the thumb can sit between
    // whole frames; the thumbnail tap handler also gets it.
    val sliderPosition = remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val cellWidth = 64.dp
    // The cell width in pixels at the current density, for example 64 dp at density 2.75 gives 176
    // px, used when scrolling the strip to a frame.
    val cellWidthPx = with(LocalDensity.current) { cellWidth.toPx() }
    // Updates the local state first, so the header and border redraw, then tells the caller.
    val selectFrame: (Int) -> Unit = { frame ->
        selectedFrame = frame
        onFrameSelected(frame)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text("Frame $selectedFrame of $frameCount", color = Color.White)
            // The time shows only for a positive rate, which also avoids a division by zero; frame
            // 48 at 24 fps reads 2.00 s.
            if (fps > 0) {
                Text(
                    "  %.2f s".format(selectedFrame / fps),
                    color = Color.Gray
                )
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // A recycled bitmap can't be drawn, so it is skipped and the area stays black until
            // the caller passes another one.
            if (currentPreview != null && !currentPreview.isRecycled) {
                // Width over height, for example 1920 × 1080 gives about 1.78; a zero or negative
                // size falls back to a square.
                val ratio = if (sourceWidth > 0 && sourceHeight > 0) sourceWidth.toFloat() / sourceHeight else 1f
                Image(
                    bitmap = currentPreview.asImageBitmap(),
                    contentDescription = "Frame preview",
                    modifier = Modifier.fillMaxWidth().aspectRatio(ratio)
                )
            }
        }
        LazyRow(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
        ) {
            // Cells are composed only when scrolled into view. produceState starts at null, loads
            // in a coroutine keyed on the index and is cancelled when the cell leaves composition,
            // so the cell shows only its border until the load returns, or for good if it returns
            // null.
            items(frameCount) { frameIndex ->
                val thumbnail by produceState<Bitmap?>(null, frameIndex) { value = onThumbnailLoad(frameIndex) }
                Box(
                    modifier = Modifier
                        .size(cellWidth, 48.dp)
                        .border(1.dp, if (frameIndex == selectedFrame) Color.White else Color.DarkGray)
                        .pointerInput(frameIndex) {
                            // The handler is keyed on frameIndex, so a reused cell restarts it
                            // with its new index; the slider state goes in along with the index.
                            thumbnailStripTap(haptic, selectFrame, frameIndex, sliderPosition)
                        }
                ) {
                    thumbnail?.takeIf { !it.isRecycled }?.let {
                        Image(bitmap = it.asImageBitmap(), contentDescription = "Frame $frameIndex")
                    }
                }
            }
        }
        // The thumb maps to a frame by truncation, so 3.7 selects frame 3. With no frames the
        // range shrinks to 0..0 and the index stays at 0. Only a change of frame selects and
        // scrolls.
        Slider(
            value = sliderPosition.floatValue,
            onValueChange = { value ->
                sliderPosition.floatValue = value
                val frame = value.toInt().coerceIn(0, (frameCount - 1).coerceAtLeast(0))
                if (frame != selectedFrame) {
                    selectFrame(frame)
                    // The strip follows the slider so the chosen frame's thumbnail stays in view
                    scope.launch { ScrubJumpToFrame(frame, cellWidthPx, listState) }
                }
            },
            valueRange = 0f..(frameCount - 1).coerceAtLeast(0).toFloat(),
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Both actions read selectedFrame at click time, so they act on the frame that is
            // highlighted.
            Button(onClick = { onSaveDng(selectedFrame) }) { Text("Save DNG") }
            Button(onClick = { onEditFrame(selectedFrame) }) { Text("Edit frame") }
        }
    }
}
