/*
 * Draws one 40 dp timeline row of audio clips as bars, placing each clip by turning its
 * microsecond timeline position and trimmed duration into pixels with pxPerUs, less a scroll
 * offset. Clips whose bounds fall outside the track width are skipped. The rest get a normalized
 * waveform, a file-name label, and a mute icon or volume percentage. Unless the track is locked, a
 * long-press drag moves a clip: the horizontal offset builds up in row-level state during the drag
 * and is turned back into microseconds and reported through onAudioClipMove only when the drag
 * ends.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.ui.theme.AppColors
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Bar fill colors picked by the clip's AudioTrackType; their alpha is replaced per clip to show
 * muted and dimmed states.
 */
private val AudioMcrawColor = Color(0xFF4A9B7F)
private val AudioImportedColor = Color(0xFF7B68AE)
private val AudioWaveformColor = Color(0xCCFFFFFF)

/**
 * Two scroll offsets: visualScrollOffsetPx places the bars and scrollOffsetPx decides culling.
 * Callers that pass only scrollOffsetPx get the same value for both.
 */
@Composable
fun AudioTrackRow(
    audioClips: List<AudioClip>,
    waveforms: Map<String, WaveformGenerator.WaveformData>,
    selectedAudioClipId: String?,
    pxPerUs: Double,
    scrollOffsetPx: Float,
    visualScrollOffsetPx: Float = scrollOffsetPx,
    trackWidthPx: Float,
    onAudioClipTap: (String) -> Unit,
    onAudioClipOpen: (String) -> Unit = {},
    onAudioClipMove: (String, Long) -> Unit = { _, _ -> },
    onAudioClipBounds: (String, Rect) -> Unit = { _, _ -> },
    onDragActiveChange: (Boolean) -> Unit = {},
    trackLocked: Boolean = false,
    trackDimmed: Boolean = false,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current

    // Drag state
    var draggingAudioClipId by remember { mutableStateOf<String?>(null) }
    // Horizontal pixels moved since the current drag started. It is shared by the whole row, which
    // works because draggingAudioClipId allows only one dragging clip at a time.
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }
    // The gesture block below is keyed only on clip.id, so it is not restarted when zoom, the
    // callback or the clip list change. These wrappers let onDragEnd read the latest values
    // instead of those captured when the gesture started.
    val currentPxPerUs by rememberUpdatedState(pxPerUs)
    val currentOnAudioClipMove by rememberUpdatedState(onAudioClipMove)
    val currentAudioClips by rememberUpdatedState(audioClips)

    Box(
        modifier = modifier
            .height(40.dp)
            .fillMaxWidth()
    ) {
        // Floor on drawn width so very short clips stay visible and touchable. For example, a
        // 1,000 µs clip at pxPerUs 0.001 is 1 px wide and is drawn 6 dp wide.
        val minWidthPx = with(density) { 6.dp.toPx() }
        audioClips.forEach { clip ->
            // Visual offset for positioning
            val clipStartPx = (clip.timelinePositionUs * pxPerUs) - visualScrollOffsetPx
            // Instant offset used for visibility culling
            val clipStartInstantPx = (clip.timelinePositionUs * pxPerUs) - scrollOffsetPx
            val clipWidthPx = clip.trimmedDurationUs * pxPerUs

            // Zero or negative trimmed durations, or a non-positive pxPerUs, draw nothing.
            if (clipWidthPx <= 0) return@forEach

            // This widened width is used both for drawing and for culling, so a clip widened to
            // the floor is culled by its drawn size.
            val visibleWidthPx = maxOf(clipWidthPx, minWidthPx.toDouble())

            // Visibility culling — skip clips outside the track
            val clipRightPx = clipStartInstantPx + visibleWidthPx
            // Edges are inclusive. With trackWidthPx 1000, a clip starting at -50 px that is 40 px
            // wide ends at -10 and is skipped. A clip ending exactly at 0 is still drawn.
            if (clipRightPx < 0 || clipStartInstantPx > trackWidthPx) return@forEach

            // Read during composition, so starting or ending a drag recomposes the clip. That adds
            // the accent border and removes the tap detector.
            val isDragging = draggingAudioClipId == clip.id
            val isSelected = clip.id == selectedAudioClipId

            // Used as an expression without an else branch, so every AudioTrackType value needs a
            // branch here.
            val barColor = when (clip.audioType) {
                AudioTrackType.MCRAW_ORIGINAL -> AudioMcrawColor
                AudioTrackType.IMPORTED -> AudioImportedColor
            }

            val clipWidthDp = with(density) { visibleWidthPx.toFloat().toDp() }

            // dragOffsetPx is read inside the offset lambda, so drag movement re-places the bar
            // without recomposing it. Alpha: muted gives 0.3 whatever the dimming, otherwise
            // dimmed gives 0.35 and normal gives 0.7. The selection border comes after the
            // background, so it draws over the fill.
            val clipModifier = Modifier
                .offset { IntOffset(
                    if (isDragging) (clipStartPx + dragOffsetPx).roundToInt()
                    else clipStartPx.roundToInt(),
                    0
                ) }
                .width(clipWidthDp)
                .fillMaxHeight()
                .then(
                    if (isDragging) Modifier.border(
                        2.dp, AppColors.accent, RoundedCornerShape(3.dp)
                    ) else Modifier
                )
                .clip(RoundedCornerShape(3.dp))
                .background(barColor.copy(alpha = if (clip.muted) 0.3f else (if (trackDimmed) 0.35f else 0.7f)))
                .then(
                    if (isSelected) Modifier.border(
                        1.5.dp, AppColors.Timeline.trimHandle, RoundedCornerShape(3.dp)
                    ) else Modifier
                )
                .onGloballyPositioned { coords ->
                    onAudioClipBounds(clip.id, coords.boundsInWindow())
                }
                .then(
                    if (trackLocked) Modifier
                    else Modifier
                        // Long-press drag for moving clips
                        .pointerInput(clip.id) {
                            // onDragStart resets the offset so nothing carries over from a
                            // previous drag. Consuming each change keeps enclosing scroll handlers
                            // from also acting on it. Only the x component is used, so vertical
                            // motion does not move the clip.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    draggingAudioClipId = clip.id
                                    dragOffsetPx = 0f
                                    onDragActiveChange(true)
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    dragOffsetPx += dragAmount.x
                                },
                                onDragEnd = {
                                    if (draggingAudioClipId == clip.id && currentPxPerUs > 0) {
                                        // toLong truncates toward zero. For example, a 150 px drag
                                        // at pxPerUs 0.0001 gives 1,500,000 µs.
                                        val deltaUs = (dragOffsetPx / currentPxPerUs).toLong()
                                        // The start is taken from the latest clip list in case the
                                        // clip changed position during the drag. If the clip is no
                                        // longer listed, the value captured at composition is
                                        // used.
                                        val latestStartUs = currentAudioClips.firstOrNull { it.id == clip.id }?.timelinePositionUs
                                            ?: clip.timelinePositionUs
                                        // Clamped so a clip cannot move before the timeline start.
                                        // A start of 200,000 µs with a delta of -500,000 µs
                                        // becomes 0.
                                        val newStartUs = (latestStartUs + deltaUs).coerceAtLeast(0L)
                                        currentOnAudioClipMove(clip.id, newStartUs)
                                    }
                                    draggingAudioClipId = null
                                    dragOffsetPx = 0f
                                    onDragActiveChange(false)
                                },
                                onDragCancel = {
                                    draggingAudioClipId = null
                                    dragOffsetPx = 0f
                                    onDragActiveChange(false)
                                }
                            )
                        }
                )
                // Double-tap opens the clip, single tap reports a tap
                .then(
                    if (trackLocked || isDragging) Modifier
                    else Modifier.pointerInput(clip.id) {
                        // Because onDoubleTap is supplied, the library holds onTap until the
                        // double-tap window passes, so a single tap is reported with a short
                        // delay.
                        detectTapGestures(
                            onDoubleTap = { onAudioClipOpen(clip.id) },
                            onTap = { onAudioClipTap(clip.id) }
                        )
                    }
                )

            // Children stack in order: waveform, then label, then the bottom-right indicator.
            Box(modifier = clipModifier) {
                // Waveform canvas
                val waveform = waveforms[clip.id]
                if (waveform != null) {
                    // Pre-compute peak amplitude for normalization
                    val peak = remember(waveform) {
                        // The peak is computed once per waveform instance so samples can be scaled
                        // to fill the bar height. If the largest absolute bin is 0.25, samples are
                        // multiplied by 4. Below 0.001 the peak is set to 1, so near-silent clips
                        // stay flat instead of being blown up by a tiny divisor.
                        var m = 0f
                        for (i in 0 until waveform.binCount) {
                            val amp = maxOf(abs(waveform.minValues[i]), abs(waveform.maxValues[i]))
                            if (amp > m) m = amp
                        }
                        if (m < 0.001f) 1f else m
                    }
                    // The bins are spread across the whole drawn clip width whatever the zoom, so
                    // each bin is width / binCount pixels wide. With binCount 0 the loop does not
                    // run. The stroke is capped at 2 px, so wide bins draw as thin lines centered
                    // in their slot.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(vertical = 2.dp),
                        onDraw = {
                            val binCount = waveform.binCount
                            val binWidthPx = size.width / binCount
                            val centerY = size.height / 2f
                            val invPeak = 1f / peak

                            for (i in 0 until binCount) {
                                val minVal = waveform.minValues[i] * invPeak
                                val maxVal = waveform.maxValues[i] * invPeak

                                // Canvas y grows downward, so a positive maxVal goes above the
                                // center. With height 36 (center 18), maxVal 1 gives y1 = 0 and
                                // minVal -0.5 gives y2 = 27.
                                val y1 = centerY - maxVal * centerY
                                val y2 = centerY - minVal * centerY

                                drawLine(
                                    color = AudioWaveformColor,
                                    start = Offset(i * binWidthPx + binWidthPx / 2f, y1),
                                    end = Offset(i * binWidthPx + binWidthPx / 2f, y2),
                                    strokeWidth = binWidthPx.coerceAtMost(2f)
                                )
                            }
                        }
                    )
                }

                // Label: file name (top-left)
                Text(
                    text = clip.sourceFileName,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 3.dp, top = 1.dp, end = 3.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Muted indicator (bottom-right corner)
                if (clip.muted) {
                    // The icon and the volume text below share the bottom-right corner and are
                    // never shown together.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.VolumeOff,
                        contentDescription = "Muted",
                        modifier = Modifier
                            .size(14.dp)
                            .align(Alignment.BottomEnd)
                            .padding(end = 2.dp, bottom = 2.dp),
                        tint = Color.White.copy(alpha = 0.6f)
                    )
                }

                // Volume indicator (bottom-right)
                if (!clip.muted && clip.volume != 1.0f) {
                    // Hidden at exactly 1.0. toInt truncates, so 0.75 shows "75%" and 0.999 shows
                    // "99%".
                    Text(
                        text = "${(clip.volume * 100).toInt()}%",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 3.dp, bottom = 1.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 8.sp
                    )
                }
            }
        }
    }
}
