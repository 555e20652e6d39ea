/*
 * Draws one timeline track of video clips as boxes placed by pixel offset inside a fixed-height
 * Box. Each clip's timeline position and duration are converted from microseconds to pixels with
 * pxPerUs and shifted by the scroll offset. Gestures never move clips directly: taps, double taps,
 * long-press reorders, auto-scroll requests and trim drags are reported through callbacks, and the
 * track redraws from whatever clips it is given next. The transient drag state (dragging id and
 * pixel offset) is remembered state shared by the drop-target calculation, the auto-scroll loop,
 * the layout pass and the gesture handlers. Those handlers read current parameters through
 * rememberUpdatedState because their pointerInput blocks are keyed on clip ids rather than on
 * those values. Filmstrip thumbnails are loaded per clip from ThumbnailCache inside produceState.
 */
package com.lanlavel.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.lanlavel.ThumbnailCache
import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.VideoClip
import com.lanlavel.ui.theme.AppColors

import java.io.File

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref

/**
 * Sixteen fixed colours indexed by the colour map below; that map takes hash codes modulo this
 * list's size, so adding or removing entries reshuffles which colour each clip gets.
 */
private val clipColors = listOf(
    Color(0xFF3A6EA5),
    Color(0xFF5B8C5A),
    Color(0xFF8E4585),
    Color(0xFFB87333),
    Color(0xFF6B8E9B),
    Color(0xFFA0522D),
    Color(0xFFC04040),
    Color(0xFF7B68AE),
    Color(0xFF4A9E8E),
    Color(0xFFCC8833),
    Color(0xFF5775A7),
    Color(0xFF9B5E5E),
    Color(0xFF4E8B4E),
    Color(0xFFAA6DAA),
    Color(0xFF8B7355),
    Color(0xFF5E8B8B),
)

/**
 * Timeline track that lays out video clips and handles tapping, long-press
 * reordering and trimming.
 */
@Composable
fun VideoTrackComposable(
    clips: List<VideoClip>,
    selectedClipId: String?,
    pxPerUs: Double,
    scrollOffsetPx: Float,
    visualScrollOffsetPx: Float = scrollOffsetPx,
    trackWidthPx: Float,
    @Suppress("UnusedParameter") outputFps: Double,
    markerUs: Long? = null,
    markerLabel: String? = null,
    trimmingClipId: String?,
    onClipTap: (String) -> Unit,
    onClipDrag: (String, Float) -> Unit,
    onClipReorder: (Int, Int) -> Unit,
    onClipTrimDrag: (clipId: String, isStart: Boolean, deltaFrames: Int) -> Unit,
    onDragActiveChange: (Boolean) -> Unit,
    onAutoScroll: (Float) -> Unit,
    onTransitionTap: (String) -> Unit,
    onClipBounds: (clipId: String, rect: Rect) -> Unit = { _, _ -> },
    trackLocked: Boolean = false,
    trackDimmed: Boolean = false,
    onClipOpen: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    // Id of the clip being long-press dragged, or null; setting it starts the auto-scroll loop,
    // raises that clip's zIndex and enables the drop indicator.
    var draggingClipId by remember { mutableStateOf<String?>(null) }
    // Horizontal finger travel since the drag began plus any auto-scroll added by the loop; only
    // the dragged clip is drawn shifted by it, and it is reset to 0 when a drag starts, ends or is
    // cancelled.
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }

    // Every index used below (neighbours, transitions, drop slots and the arguments of
    // onClipReorder) refers to this timeline order, not to the order of the clips parameter.
    val sortedClips = remember(clips) {
        clips.sortedBy { it.timelinePositionUs }
    }

    // Each clip gets a palette colour picked from its id hash; colours already
    // taken are skipped until the palette has been walked once.
    val clipColorMap = remember(clips) {
        val assignments = mutableMapOf<String, Color>()
        val usedIndices = mutableSetOf<Int>()
        // Walking clips in id order makes the result depend only on the set of ids, so moving
        // clips along the timeline leaves their colours unchanged.
        clips.sortedBy { it.id }.forEach { clip ->
            val baseIndex = (clip.id.hashCode() ushr 1) % clipColors.size
            var candidate = baseIndex
            // With more than 16 clips every slot is taken: the loop steps 16 times and wraps back
            // to baseIndex, so the 17th clip reuses the colour at its own base index.
            for (attempt in 1..clipColors.size) {
                if (candidate !in usedIndices) break
                candidate = (candidate + 1) % clipColors.size
            }
            usedIndices.add(candidate)
            assignments[clip.id] = clipColors[candidate]
        }
        assignments
    }

    // These holders always return the newest argument values, so the auto-scroll coroutine and the
    // gesture callbacks, which outlive single recompositions, use the current clips, zoom, scroll,
    // width and callbacks instead of those captured when they started.
    val latestClips by rememberUpdatedState(sortedClips)
    val latestPxPerUs by rememberUpdatedState(pxPerUs)
    val latestScrollOffsetPx by rememberUpdatedState(scrollOffsetPx)
    val latestTrackWidth by rememberUpdatedState(trackWidthPx)
    val latestOnClipReorder by rememberUpdatedState(onClipReorder)
    val latestOnClipTrimDrag by rememberUpdatedState(onClipTrimDrag)
    val latestOnDragActiveChange by rememberUpdatedState(onDragActiveChange)
    val latestOnAutoScroll by rememberUpdatedState(onAutoScroll)

    // Slot the dragged clip would land in, judged by its centre against the
    // centres of the other clips.
    val dropTargetIndex = if (draggingClipId != null) {
        val dragIndex = sortedClips.indexOfFirst { it.id == draggingClipId }
        if (dragIndex >= 0) {
            val dragged = sortedClips[dragIndex]
            val clipStartPx = dragged.timelinePositionUs * pxPerUs - scrollOffsetPx + dragOffsetPx
            val clipCenterPx = clipStartPx + dragged.timelineDurationUs * pxPerUs / 2.0
            // Starting at size means after the last clip, so the result is an insertion slot in
            // 0..size. The dragged clip is itself in the loop, so a small move left of its own
            // centre yields its own index, which is treated as no move. Example: three 100 px
            // clips at 0, 100 and 200 with no scroll; dragging clip 0 by +160 puts its centre at
            // 210, past centres 50 and 150 but before 250, giving slot 2.
            var target = sortedClips.size
            for (i in sortedClips.indices) {
                val otherStart = sortedClips[i].timelinePositionUs * pxPerUs - scrollOffsetPx
                val otherEnd = otherStart + sortedClips[i].timelineDurationUs * pxPerUs
                val otherCenter = (otherStart + otherEnd) / 2.0
                if (clipCenterPx < otherCenter) {
                    target = i
                    break
                }
            }
            target
        } else {
            -1
        }
    } else {
        -1
    }

    // Poll loop: while a clip is being dragged near the track edges, ask the
    // timeline to scroll so the clip can reach content off-screen.
    LaunchedEffect(draggingClipId) {
        // When the key turns null the relaunched effect returns at once; the previous run was
        // already cancelled by the key change.
        val draggedId = draggingClipId ?: return@LaunchedEffect
        delay(16L)
        // draggingClipId is snapshot state read on each pass, so the loop stops within one tick of
        // the drag ending; it also stops if the dragged id vanishes from the latest clips.
        while (draggingClipId != null) {
            val currentClips = latestClips
            val clipIndex = currentClips.indexOfFirst { it.id == draggedId }
            if (clipIndex < 0) break
            val clipNow = currentClips[clipIndex]
            val clipStartPx = clipNow.timelinePositionUs * latestPxPerUs -
                latestScrollOffsetPx + dragOffsetPx
            val clipEndPx = clipStartPx + clipNow.timelineDurationUs * latestPxPerUs
            // An 80 px edge zone and 6 px per 16 ms tick, about 375 px per second. The right edge
            // is checked first, so a clip reaching into both zones scrolls forward.
            val thresh = 80f
            val scrollSpeed = 6f
            val delta = when {
                clipEndPx > latestTrackWidth - thresh -> scrollSpeed
                clipStartPx < thresh -> -scrollSpeed
                else -> 0f
            }
            if (delta != 0f) {
                latestOnAutoScroll(delta)
                // If the caller adds delta to the scroll offset, adding the same amount here
                // cancels it in the start formula above, so the clip stays under the finger while
                // its timeline position and drop target keep moving.
                dragOffsetPx += delta
            }
            delay(16L)
        }
    }

    // Children are not laid out in a row; each clip, indicator and marker places itself with an
    // offset inside this 56 dp box.
    Box(
        modifier = modifier
            .height(56.dp)
            .fillMaxWidth()
    ) {
        // Snapped right edge of the previously laid out clip; it restarts as null on each
        // recomposition of this content and is updated after every clip, so snapping runs left to
        // right in sorted order.
        var prevRightPx: Int? = null

        sortedClips.forEachIndexed { index, clip ->
            val prevClip = sortedClips.getOrNull(index - 1)
            val nextClip = sortedClips.getOrNull(index + 1)
            val isDragging = clip.id == draggingClipId
            // Example: a 2 s clip (2,000,000 µs) at pxPerUs 0.0001 is 200 px wide. Drawing uses
            // visualScrollOffsetPx while the drag math uses scrollOffsetPx.
            val clipWidthRaw = clip.timelineDurationUs * pxPerUs
            val clipStartRawPx = clip.timelinePositionUs * pxPerUs - visualScrollOffsetPx
            // This floored width only feeds the 40 dp filmstrip threshold; the drawn width comes
            // from the snapped edges below.
            val clipWidthPx = clipWidthRaw.coerceAtLeast(1.0)
            val isSelected = clip.id == selectedClipId

            // Falls back to the first palette colour for an id missing from the map.
            val actualClipColor = clipColorMap[clip.id] ?: clipColors[0]
            // Only the dragged clip follows the finger; every other clip stays at its timeline
            // position.
            val clipStartF = if (isDragging) clipStartRawPx + dragOffsetPx else clipStartRawPx
            val clipEndF = clipStartF + clipWidthRaw
            // Pixel-snapped edges: a clip that is not being dragged starts no
            // earlier than where the previous clip ended, so neighbours never overlap.
            var clipStartPxInt = clipStartRawPx.roundToInt()
            var clipEndPxInt = clipEndF.roundToInt()
            clipStartPxInt = clipStartF.roundToInt()
            // Both edges are rounded separately so adjacent clips meet without gaps; a clip that
            // collapses when rounded, e.g. 10.2 to 10.4 px giving 10 and 10, is widened to 1 px
            // (10 to 11).
            if (clipEndPxInt <= clipStartPxInt) clipEndPxInt = clipStartPxInt + 1
            // Example: the previous clip ended at 100 px and this one rounds to start at 99, so it
            // starts at 100 and becomes one pixel narrower instead of overlapping.
            if (!isDragging && prevRightPx != null && clipStartPxInt < prevRightPx) {
                clipStartPxInt = prevRightPx
                if (clipEndPxInt <= clipStartPxInt) clipEndPxInt = clipStartPxInt + 1
            }
            // clipWidthDp, derived from the snapped width, drives the sample count and the
            // filmstrip cell count.
            val clipWidthPxInt = (clipEndPxInt - clipStartPxInt).coerceAtLeast(1)
            val clipWidthDp = with(density) { clipWidthPxInt.toDp() }
            prevRightPx = clipEndPxInt

            val cornerStart = 4.dp
            val cornerEnd = 4.dp
            val clipShape = RoundedCornerShape(
                topStart = cornerStart,
                topEnd = cornerEnd,
                bottomEnd = cornerEnd,
                bottomStart = cornerStart
            )

            // Clips 40 dp wide or narrower skip thumbnail loading entirely and show neither
            // filmstrip nor placeholder.
            val willShowFilmstrip = clipWidthPx > with(density) { 40.dp.toPx() }
            // One sample per 90 dp, clamped to 3..7: 400 dp gives 4, 100 dp gives 3, 1000 dp gives
            // 7.
            val sampleCount = (clipWidthDp / 90.dp).toInt().coerceIn(3, 7)

            // The keys restart the producer when the source, trimmed range, visibility or sample
            // count change; until the first result the list is empty, so the placeholder shows.
            val thumbs by produceState(
                initialValue = emptyList<String?>(),
                clip.sourceUri, willShowFilmstrip, clip.sourceInFrame, clip.effectiveOutFrame, sampleCount
            ) {
                if (!willShowFilmstrip) {
                    value = emptyList()
                    return@produceState
                }
                val source: Uri = Uri.parse(clip.sourceUri)
                val startFrame: Int = clip.sourceInFrame
                val endFrame: Int = clip.effectiveOutFrame
                // Frames are spread evenly from in to out inclusive: for frames 100..400 with 4
                // samples, t = 0, 1/3, 2/3, 1 gives 100, 200, 300, 400. A zero span, or a reversed
                // one clamped to zero, falls back to the in frame alone.
                val span = (endFrame - startFrame).coerceAtLeast(0)
                val anchors = if (sampleCount > 1 && span != 0) {
                    (0 until sampleCount).map { i ->
                        val t = i.toFloat() / (sampleCount - 1)
                        (startFrame + span * t).roundToInt()
                    }
                } else {
                    listOf(startFrame)
                }
                val result = java.util.ArrayList<String?>()
                for (frame in anchors) {
                    // On a cache miss getFrameThumbnail is called and the path looked up again; a
                    // path that is still null is added as null so list positions keep matching the
                    // anchors.
                    var path = ThumbnailCache.getFrameThumbnailPath(source, frame)
                    if (path == null) {
                        ThumbnailCache.getFrameThumbnail(context, source, frame)
                        path = ThumbnailCache.getFrameThumbnailPath(source, frame)
                    }
                    result.add(path)
                }
                // The complete list is assigned once, so the filmstrip updates once per key change
                // rather than once per frame.
                value = result
            }

            // A locked track gets no tap or drag handlers and no trim handles, but still draws and
            // reports its clip bounds.
            val clipInteractive = !trackLocked
            // Uptime in milliseconds of the last single tap on this clip; 0 means no first tap is
            // pending.
            var lastTapTime by remember(clip.id) { mutableLongStateOf(0L) }
            // True only when at least one sample resolved to a path; it decides whether a
            // clip-coloured border is drawn.
            val hasThumbs = willShowFilmstrip && thumbs.isNotEmpty() && thumbs.any { it != null }
            // Precedence is dragging, then disabled, then dimmed: a disabled clip being dragged
            // still fills at 0.95.
            val fillAlpha = if (isDragging) 0.95f else if (!clip.enabled) 0.40f else if (trackDimmed) 0.35f else 0.85f
            val clipBaseAlpha = if (!clip.enabled) 0.35f else if (trackDimmed) 0.40f else 0.90f
            // Applied through graphicsLayer to the filmstrip, placeholder, label and speed badge,
            // not to the fill or border.
            val contentAlpha = if (clip.enabled && !trackDimmed) 1f else 0.35f
            val borderColor = actualClipColor.copy(alpha = clipBaseAlpha)
            val fillColor = actualClipColor.copy(alpha = fillAlpha)
            val borderWidthPx = with(density) { 3.dp.toPx() }

            Box(
                modifier = Modifier
                    .offset { IntOffset(clipStartPxInt, 0) }
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            constraints.copy(minWidth = clipWidthPxInt, maxWidth = clipWidthPxInt)
                        )
                        // The child is measured at exactly the snapped width whatever the parent's
                        // constraints allow, and placed at the offset given above.
                        layout(placeable.width, placeable.height) {
                            placeable.place(0, 0)
                        }
                    }
                    .fillMaxHeight()
                    .then(if (isDragging) Modifier.zIndex(10f) else Modifier)
                    .drawBehind {
                        val radius = CornerRadius(cornerStart.toPx())
                        drawRoundRect(color = fillColor, cornerRadius = radius)
                        // A white stroke marks the selected or dragged clip; otherwise a
                        // clip-coloured stroke appears only over a filmstrip, and plain clips get
                        // only the fill.
                        if (isSelected || isDragging || hasThumbs) {
                            drawRoundRect(
                                color = if (isSelected || isDragging) Color.White else borderColor,
                                cornerRadius = radius,
                                style = Stroke(width = borderWidthPx)
                            )
                        }
                    }
                    .onGloballyPositioned { coordinates ->
                        onClipBounds(clip.id, coordinates.boundsInRoot())
                    }
                    .then(
                        if (clipInteractive) {
                            // Single tap selects; a second tap within the double-tap
                            // timeout opens the clip.
                            Modifier.pointerInput(clip.id) {
                                awaitEachGesture {
                                    awaitFirstDown()
                                    // A null result means the pointer was cancelled or consumed
                                    // elsewhere, so neither callback fires.
                                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                                    // Example, assuming a 300 ms timeout: an up at 5,000 ms
                                    // records the time and calls onClipTap; an up at 5,200 ms
                                    // opens the clip and resets to 0, so a third quick tap counts
                                    // as a new first tap. onClipTap still fires for the first tap
                                    // of every double tap.
                                    if (up.uptimeMillis - lastTapTime <= viewConfiguration.doubleTapTimeoutMillis) {
                                        lastTapTime = 0L
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onClipOpen(clip.id)
                                    } else {
                                        lastTapTime = up.uptimeMillis
                                        onClipTap(clip.id)
                                    }
                                }
                            }
                        } else {
                            Modifier
                        }
                    )
                    .then(
                        if (clipInteractive) {
                            // Keyed on trimmingClipId so the block restarts when trimming starts
                            // or ends; while any clip is being trimmed it returns at once and
                            // long-press reordering is off on every clip.
                            Modifier.pointerInput(clip.id, trimmingClipId) {
                                if (trimmingClipId != null) return@pointerInput
                                detectDragGesturesAfterLongPress(
                                    onDragStart = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        draggingClipId = clip.id
                                        dragOffsetPx = 0f
                                        latestOnDragActiveChange(true)
                                    },
                                    onDrag = { c, dragAmount ->
                                        c.consume()
                                        dragOffsetPx += dragAmount.x
                                    },
                                    onDragEnd = {
                                        val srcIdx = latestClips.indexOfFirst { it.id == draggingClipId }
                                        if (srcIdx >= 0) {
                                            // The drop slot is searched again here with the latest
                                            // values instead of reading dropTargetIndex, because
                                            // this callback was created in an earlier composition.
                                            val dragged = latestClips[srcIdx]
                                            val draggedStartPx = dragged.timelinePositionUs * latestPxPerUs -
                                                latestScrollOffsetPx + dragOffsetPx
                                            val draggedCenterPx = draggedStartPx +
                                                dragged.timelineDurationUs * latestPxPerUs / 2.0
                                            var targetIdx = latestClips.size
                                            for (i in latestClips.indices) {
                                                val other = latestClips[i]
                                                val oLeftPx = other.timelinePositionUs * latestPxPerUs - latestScrollOffsetPx
                                                val oRightPx = oLeftPx + other.timelineDurationUs * latestPxPerUs
                                                val oMidPx = (oLeftPx + oRightPx) / 2.0
                                                if (draggedCenterPx < oMidPx) {
                                                    targetIdx = i
                                                    break
                                                }
                                            }
                                            // Slots srcIdx and srcIdx + 1 both sit next to the
                                            // clip's own place, so no reorder is sent. Moving
                                            // right, taking the source out first shifts later
                                            // indexes down by one. Example with 4 clips: clip 0
                                            // dropped before clip 3 gives slot 3 and
                                            // onClipReorder(0, 2); clip 3 dropped at the front
                                            // gives slot 0 and onClipReorder(3, 0).
                                            if (targetIdx != srcIdx && targetIdx != srcIdx + 1) {
                                                val actualTarget = if (targetIdx > srcIdx) targetIdx - 1 else targetIdx
                                                latestOnClipReorder(srcIdx, actualTarget)
                                            }
                                        }
                                        draggingClipId = null
                                        dragOffsetPx = 0f
                                        latestOnDragActiveChange(false)
                                    },
                                    onDragCancel = {
                                        draggingClipId = null
                                        dragOffsetPx = 0f
                                        latestOnDragActiveChange(false)
                                    }
                                )
                            }
                        } else {
                            Modifier
                        }
                    )
            ) {
                // Filmstrip: enough 16:9 cells to cover the clip, each showing
                // the nearest of the sampled frames.
                if (thumbs.isNotEmpty()) {
                    // A 16:9 cell at the track's 56 dp height, about 99.6 dp wide.
                    val thumbWidth = 56.dp * (16f / 9f)
                    // Floor plus one extra cell covers the partial cell at the right end: a 300 dp
                    // clip gets 3 + 1 = 4 cells.
                    val cellCount = (clipWidthDp / thumbWidth).toInt().coerceAtLeast(1) + 1
                    Row(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight().graphicsLayer(alpha = contentAlpha),
                        horizontalArrangement = Arrangement.Start
                    ) {
                        for (i in 0 until cellCount) {
                            // Cells map evenly onto samples: 4 cells over 3 samples give 0, 0.67,
                            // 1.33, 2, rounded to 0, 1, 1, 2. getOrNull below turns an index past
                            // a shorter list, such as the single in-frame entry, into null data.
                            val sampleIndex = if (sampleCount > 1 && cellCount > 1) {
                                (i.toFloat() / (cellCount - 1) * (sampleCount - 1)).roundToInt()
                            } else {
                                0
                            }
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(thumbs.getOrNull(sampleIndex)?.let { File(it) })
                                    .crossfade(false)
                                    .build(),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.width(thumbWidth).fillMaxHeight()
                            )
                        }
                    }
                } else if (willShowFilmstrip) {
                    // Placeholder while the thumbnails load.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .background(Color.Black.copy(alpha = 0.15f))
                            .graphicsLayer(alpha = contentAlpha)
                    )
                }

                // Clip label
                Text(
                    text = clip.sourceFileName.removeSuffix(".mcraw"),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 4.dp, top = 2.dp, end = 4.dp)
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                        .graphicsLayer(alpha = contentAlpha)
                )

                // Visible badge when the clip's speed differs from 1.0.
                if (clip.speed != 1.0f) {
                    // Shown only when speed is not exactly 1.0f; formats with one decimal in the
                    // default locale, e.g. 2.0 gives "2.0x" and 0.5 gives "0.5x".
                    Text(
                        text = "%.1fx".format(clip.speed),
                        color = Color.White,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 4.dp, bottom = 2.dp)
                            .background(
                                AppColors.accent.copy(alpha = 0.8f),
                                RoundedCornerShape(2.dp)
                            )
                            .padding(horizontal = 3.dp, vertical = 1.dp)
                            .graphicsLayer(alpha = contentAlpha)
                    )
                }

                // Trim handles on both edges of the clip being trimmed.
                if (clip.id == trimmingClipId && clipInteractive) {
                    // When the handles leave composition (trimming ends, the clip changes or the
                    // track locks) the caller is told no drag is active, which also covers a trim
                    // drag cut off mid-gesture.
                    DisposableEffect(clip.id) {
                        onDispose { latestOnDragActiveChange(false) }
                    }
                    // These remember calls sit inside the if, so the accumulators and flags start
                    // fresh each time the handles appear again.
                    var leftTrimAccumPx by remember { mutableFloatStateOf(0f) }
                    var rightTrimAccumPx by remember { mutableFloatStateOf(0f) }
                    var isLeftTrimDragging by remember { mutableStateOf(false) }
                    var isRightTrimDragging by remember { mutableStateOf(false) }
                    // On-screen width of one source frame at the clip's speed, read by the
                    // gesture handlers as the zoom and speed change.
                    val framePx by rememberUpdatedState(if (clip.sourceFps > 0.0 && clip.speed > 0f && latestPxPerUs > 0.0) {
                        // Pixels per source frame: 1,000,000 / (fps × speed) µs per frame times
                        // pxPerUs. At 30 fps, speed 1 and 0.0001 px/µs that is about 3.33 px; at
                        // speed 2 it halves. Zero fps, speed or zoom gives 0, which turns trim
                        // drags into no-ops.
                        1_000_000.0 / (clip.sourceFps * clip.speed) * latestPxPerUs
                    } else {
                        0.0
                    })

                    val leftHandleColor = if (isLeftTrimDragging) Color.White else AppColors.Timeline.trimHandle
                    // A 36 dp touch area with only a 3 to 4 dp bar drawn at the clip's start;
                    // zIndex 2 places it above the label and badge.
                    Box(
                        modifier = Modifier
                            .width(36.dp)
                            .fillMaxHeight()
                            .align(Alignment.CenterStart)
                            .zIndex(2f)
                            .pointerInput(clip.id) {
                                detectDragGestures(
                                    onDragStart = {
                                        isLeftTrimDragging = true
                                        leftTrimAccumPx = 0f
                                        latestOnDragActiveChange(true)
                                    },
                                    onDragEnd = {
                                        isLeftTrimDragging = false
                                        latestOnDragActiveChange(false)
                                    },
                                    onDragCancel = {
                                        isLeftTrimDragging = false
                                        latestOnDragActiveChange(false)
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        if (framePx > 0.0) {
                                            leftTrimAccumPx += dragAmount.x
                                            // toInt truncates toward zero and the emitted whole
                                            // frames are subtracted, keeping the remainder. At
                                            // 3.33 px per frame a 5 px move emits 1 frame and
                                            // keeps 1.67 px; a further 2 px reaches 3.67 and emits
                                            // another. Leftward drags emit negative deltas the
                                            // same way.
                                            val frameDelta = (leftTrimAccumPx / framePx.toFloat()).toInt()
                                            if (frameDelta != 0) {
                                                leftTrimAccumPx -= frameDelta.toFloat() * framePx.toFloat()
                                                latestOnClipTrimDrag(clip.id, true, frameDelta)
                                            }
                                        }
                                    }
                                )
                            }
                            .drawBehind {
                                val barWidth = if (isLeftTrimDragging) 4.dp.toPx() else 3.dp.toPx()
                                drawRect(color = leftHandleColor, size = Size(barWidth, size.height))
                            }
                    )

                    // Mirrors the left handle, anchored to the clip's end and reporting with
                    // isStart false.
                    val rightHandleColor = if (isRightTrimDragging) Color.White else AppColors.Timeline.trimHandle
                    Box(
                        modifier = Modifier
                            .width(36.dp)
                            .fillMaxHeight()
                            .align(Alignment.CenterEnd)
                            .zIndex(2f)
                            .pointerInput(clip.id) {
                                detectDragGestures(
                                    onDragStart = {
                                        isRightTrimDragging = true
                                        rightTrimAccumPx = 0f
                                        latestOnDragActiveChange(true)
                                    },
                                    onDragEnd = {
                                        isRightTrimDragging = false
                                        latestOnDragActiveChange(false)
                                    },
                                    onDragCancel = {
                                        isRightTrimDragging = false
                                        latestOnDragActiveChange(false)
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        if (framePx > 0.0) {
                                            rightTrimAccumPx += dragAmount.x
                                            // Same truncating accumulator as the left handle, so
                                            // sub-frame movement carries over between drag events.
                                            val frameDelta = (rightTrimAccumPx / framePx.toFloat()).toInt()
                                            if (frameDelta != 0) {
                                                rightTrimAccumPx -= frameDelta.toFloat() * framePx.toFloat()
                                                latestOnClipTrimDrag(clip.id, false, frameDelta)
                                            }
                                        }
                                    }
                                )
                            }
                            .drawBehind {
                                val barWidth = if (isRightTrimDragging) 4.dp.toPx() else 3.dp.toPx()
                                drawRect(
                                    color = rightHandleColor,
                                    topLeft = Offset(size.width - barWidth, 0f),
                                    size = Size(barWidth, size.height)
                                )
                            }
                    )
                }
            }

            // Transition indicator on the boundary with the following clip.
            if (index + 1 < sortedClips.size) {
                // A transition belongs to the following clip's transitionInType, and tapping it
                // reports that clip's id; the selected state also follows that clip.
                val followingClip = sortedClips[index + 1]
                if (followingClip.transitionInType != TransitionType.NONE) {
                    // Uses the unsnapped boundary; subtracting 12 dp centres the 24 dp indicator
                    // on it.
                    val boundaryPx = followingClip.timelinePositionUs * pxPerUs - visualScrollOffsetPx
                    Box(
                        modifier = Modifier.offset {
                            IntOffset((boundaryPx - with(density) { 12.dp.toPx() }).roundToInt(), 0)
                        }
                    ) {
                        TransitionIndicator(
                            followingClip.transitionInType,
                            selectedClipId == followingClip.id,
                            { onTransitionTap(followingClip.id) }
                        )
                    }
                }
            }
        }

        // Drop indicator
        if (draggingClipId != null && dropTargetIndex >= 0) {
            // Drawn only when the drop would move the clip; a slot equal to size puts the line at
            // the end of the last clip.
            val dragIndex = sortedClips.indexOfFirst { it.id == draggingClipId }
            if (dragIndex >= 0 && dropTargetIndex != dragIndex && dropTargetIndex != dragIndex + 1) {
                val indicatorPx = if (dropTargetIndex < sortedClips.size) {
                    sortedClips[dropTargetIndex].timelinePositionUs * pxPerUs - visualScrollOffsetPx
                } else {
                    val lastClip = sortedClips.last()
                    (lastClip.timelinePositionUs + lastClip.timelineDurationUs) * pxPerUs - visualScrollOffsetPx
                }
                Box(
                    modifier = Modifier
                        .offset { IntOffset(indicatorPx.roundToInt(), 0) }
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(AppColors.accent)
                )
            }
        }

        // Marker line with an optional label.
        markerUs?.let { marker ->
            val markerX = ceil(marker * pxPerUs - visualScrollOffsetPx).toInt()
            // ceil rounds the marker up to a whole pixel, e.g. 120.2 becomes 121.
            Box(
                modifier = Modifier
                    .offset { IntOffset(markerX, 0) }
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(AppColors.accent)
            )
            // The label starts at the marker's x, so it extends to the right of the line.
            if (markerLabel != null) {
                Text(
                    text = markerLabel,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .offset { IntOffset(markerX, 0) }
                        .background(
                            AppColors.accent,
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                )
            }
        }
    }
}

/**
 * The 24 dp marker on the boundary between two clips that shows the transition into the second
 * one (its first letter); tapping it opens that transition.
 */
@Composable
private fun TransitionIndicator(type: TransitionType, selected: Boolean, onTap: () -> Unit) {
    // Lets the pointerInput(type) block keep running across recompositions while still calling the
    // newest onTap.
    val currentOnTap by rememberUpdatedState(onTap)
    // Size is set before the offset, so the 24 dp circle, a 12 dp corner radius on a 24 dp box, is
    // shifted 16 dp down inside the track.
    Box(
        modifier = Modifier
            .width(24.dp)
            .height(24.dp)
            .offset(y = 16.dp)
            .background(if (selected) AppColors.accent else Color.DarkGray, RoundedCornerShape(12.dp))
            .pointerInput(type) { detectTapGestures { currentOnTap() } },
        contentAlignment = Alignment.Center
    ) {
        // Shows only the first character of the enum constant's name.
        Text(text = type.name.take(1), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

// Helper functions for the video track composable: state accessors and setters,
// the snapped-offset and snapped-width layout helpers, clip drawing, and bounds reporting.
private fun ignoreClipBounds(clipId: String, bounds: Rect) {
}

private fun ignoreClipId(clipId: String) {
}

/**
 * Reads and writes through these wrappers act on the same state objects, so reads inside
 * composition or snapshot-observing scopes are tracked as direct reads would be.
 */
private fun draggingClipIdValue(draggingClipId: MutableState<String?>): String? = draggingClipId.value

private fun setDraggingClipId(draggingClipId: MutableState<String?>, value: String?) {
    draggingClipId.value = value
}

private fun dragOffsetPxValue(dragOffsetPx: MutableFloatState): Float = dragOffsetPx.floatValue

private fun setDragOffsetPx(dragOffsetPx: MutableFloatState, value: Float) {
    dragOffsetPx.floatValue = value
}

/**
 * Each returns whatever the State holder currently stores, matching how the latest values above
 * are read.
 */
private fun currentSortedClipsValue(currentSortedClips: androidx.compose.runtime.State<List<VideoClip>>): List<VideoClip> = currentSortedClips.value

private fun currentPxPerUsValue(currentPxPerUs: androidx.compose.runtime.State<Double>): Double = currentPxPerUs.value

private fun currentScrollOffsetPxValue(currentScrollOffsetPx: androidx.compose.runtime.State<Float>): Float = currentScrollOffsetPx.value

private fun currentTrackWidthPxValue(currentTrackWidthPx: androidx.compose.runtime.State<Float>): Float = currentTrackWidthPx.value

private fun currentOnClipReorderValue(currentOnClipReorder: androidx.compose.runtime.State<(Int, Int) -> Unit>): (Int, Int) -> Unit = currentOnClipReorder.value

private fun currentOnClipTrimDragValue(currentOnClipTrimDrag: androidx.compose.runtime.State<(String, Boolean, Int) -> Unit>): (String, Boolean, Int) -> Unit = currentOnClipTrimDrag.value

private fun currentOnDragActiveChangeValue(currentOnDragActiveChange: androidx.compose.runtime.State<(Boolean) -> Unit>): (Boolean) -> Unit = currentOnDragActiveChange.value

private fun currentOnAutoScrollValue(currentOnAutoScroll: androidx.compose.runtime.State<(Float) -> Unit>): (Float) -> Unit = currentOnAutoScroll.value

private fun thumbnailPathsValue(thumbnailPaths: androidx.compose.runtime.State<List<String>>): List<String> = thumbnailPaths.value

/**
 * longValue reads the primitive value of the state holder without boxing.
 */
private fun lastTapTimeValue(lastTapTime: MutableLongState): Long = lastTapTime.longValue

private fun setLastTapTime(lastTapTime: MutableLongState, value: Long) {
    lastTapTime.longValue = value
}

/**
 * The offset is horizontal only and reads the ref's element at call time, so a lambda calling it
 * picks up later writes to the ref.
 */
private fun snappedOffset(snappedStartPx: Ref.IntRef, density: androidx.compose.ui.unit.Density): IntOffset =
    IntOffset(snappedStartPx.element, 0)

private fun snappedWidthLayout(
    snappedWidthPx: Int,
    layoutScope: androidx.compose.ui.layout.MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Width is floored at 1 px, so a snapped width of 0 still lays out; the result takes the
    // child's measured height.
    val w = snappedWidthPx.coerceAtLeast(1)
    val loose = constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE)
    // Measuring with equal minimum and maximum forces the child to exactly w, whatever the
    // incoming constraints allowed.
    val p = measurable.measure(loose.copy(minWidth = w, maxWidth = w))
    return layoutScope.layout(w, p.height) { p.place(0, 0) }
}

/**
 * Draw order is fill, then a bottom bar of accentBarHeightPx in clipAccentColor, then exactly one
 * border.
 */
private fun drawClipBackground(
    cornerRadius: Dp,
    clipFillColor: Color,
    clipAccentColor: Color,
    accentBarHeightPx: Float,
    isDragging: Boolean,
    isSelected: Boolean,
    hasFilmstrip: Boolean,
    drawScope: DrawScope,
) {
    with(drawScope) {
        val cornerRadiusPx = cornerRadius.toPx()
        drawRoundRect(
            color = clipFillColor,
            cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
        )

        drawRect(
            color = clipAccentColor,
            topLeft = Offset(0f, size.height - accentBarHeightPx),
            size = Size(size.width, accentBarHeightPx),
        )

        // Dragging takes precedence over selected; otherwise the accent-coloured stroke is 2 dp
        // over a filmstrip and 1.5 dp without one.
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
    // Reports bounds relative to the window rather than to the layout root.
    onClipBounds(clip.id, coords.boundsInWindow())
}

/**
 * Returns the dispose result, so it must be the final expression of a DisposableEffect block; on
 * dispose it reads the holder at that moment and calls the newest callback with false.
 */
private fun dragActiveChangeEffect(currentOnDragActiveChange: androidx.compose.runtime.State<(Boolean) -> Unit>, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        currentOnDragActiveChange.value(false)
    }

/**
 * Read and write the left trim accumulator, in pixels, through its float state holder.
 */
private fun leftTrimAccumPxValue(leftTrimAccumPx: MutableFloatState): Float = leftTrimAccumPx.floatValue

private fun setLeftTrimAccumPx(leftTrimAccumPx: MutableFloatState, value: Float) {
    leftTrimAccumPx.floatValue = value
}
