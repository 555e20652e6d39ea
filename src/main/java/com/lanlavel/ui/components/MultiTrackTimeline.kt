/*
 * Renders an editing timeline: a ruler row, one video track and one row per audio track index,
 * each with a fixed-width control strip on the left and content laid out at the zoomed width. Zoom
 * and scroll position belong to the caller: the composable reads zoomLevel and scrollOffsetPx,
 * reports changes through onZoomChange and onScrollChange, and copies the offset into one
 * input-disabled horizontal scroll state that every track row shares. A pointer handler on the
 * whole column turns two-finger gestures into zoom and pan and one-finger drags into pan, but
 * skips one-finger panning while a clip drag or trim is active, a flag the track composables set
 * through onDragActiveChange. Ruler taps and scrubs are converted from microseconds to a clamped
 * frame index before onSeek. The playhead is drawn as an overlay sized to the column and inset by
 * the label width.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.audio.WaveformGenerator
import com.lanlavel.timeline.model.AudioClip
import com.lanlavel.timeline.model.VideoClip
import com.lanlavel.ui.theme.AppColors
import kotlin.math.abs
import kotlin.math.roundToInt

/*
 * Lays out the timecode ruler, the video track, the audio tracks and their control
 * strips, and wires up scrolling, zoom and clip gestures for the timeline.
 */
@Composable
fun MultiTrackTimeline(
    videoClips: List<VideoClip>,
    audioClips: List<AudioClip>,
    waveforms: Map<String, WaveformGenerator.WaveformData>,
    totalDurationUs: Long,
    totalFrames: Int,
    outputFps: Double,
    currentFrame: Int,
    zoomLevel: Float,
    scrollOffsetPx: Float,
    selectedClipId: String?,
    selectedAudioClipId: String?,
    onSeek: (Int) -> Unit,
    onZoomChange: (Float) -> Unit,
    onScrollChange: (Float) -> Unit,
    trimmingClipId: String?,
    onClipTap: (String) -> Unit,
    onClipOpen: (String) -> Unit,
    onClipDrag: (String, Float) -> Unit,
    onClipReorder: (Int, Int) -> Unit,
    onClipTrimDrag: (String, Boolean, Int) -> Unit,
    onAudioClipTap: (String) -> Unit,
    onAudioClipOpen: (String) -> Unit,
    onAudioClipMove: (String, Long) -> Unit = {_, _ -> },
    onTransitionTap: (String) -> Unit,
    onBackgroundTap: () -> Unit,
    dragHighlight: Boolean = false,
    dragHighlightY: Float? = null,
    dragHighlightLabel: String = "Drop to add",
    showZoomControls: Boolean = true,
    onZoomFit: () -> Unit = {},
    onZoomReset: () -> Unit = {},
    onVideoClipBounds: (String, androidx.compose.ui.geometry.Rect) -> Unit = {_, _ -> },
    onAudioClipBounds: (String, androidx.compose.ui.geometry.Rect) -> Unit = {_, _ -> },
    videoTrackControls: TrackControls = TrackControls(),
    audioTrackControls: Map<Int, TrackControls> = emptyMap(),
    onVideoTrackControlsChange: (TrackControls) -> Unit = {},
    onAudioTrackControlsChange: (Int, TrackControls) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Measured width of the whole column, set by onSizeChanged; it is zero before the first
    // layout, so every width derived from it is zero until then.
    var trackWidthPx by remember { mutableFloatStateOf(0f) }
    val labelWidthDp = 56.dp
    val labelWidthPx = with(density) { labelWidthDp.toPx() }
    // The content area excludes the 56 dp control strip; the floor at zero keeps a column narrower
    // than the strip from producing a negative width.
    val contentAreaWidthPx = (trackWidthPx - labelWidthPx).coerceAtLeast(0f)

    // Zoom scales only the content: at zoom 1 the whole timeline fits the visible area, and with a
    // 300 px area at zoom 2 the content is 600 px wide.
    val contentWidthPx = contentAreaWidthPx * zoomLevel
    val contentWidthDp = with(density) { contentWidthPx.toDp() }

    // Pixels per microsecond; a zero or negative duration gives 0 instead of dividing by zero.
    // Example: 600 px over 10_000_000 µs is 0.00006 px per µs.
    val pxPerUsDouble = if (totalDurationUs > 0) {
        contentWidthPx.toDouble() / totalDurationUs
    } else {
        0.0
    }
    val pxPerUs = pxPerUsDouble.toFloat()

    // Microseconds per output frame, for example about 33333.3 at 30 fps; 0 when the frame rate is
    // zero or negative.
    val frameDurationUs = if (outputFps > 0) 1_000_000.0 / outputFps else 0.0
    val playheadPositionUs = currentFrame.toLong() * frameDurationUs.toLong()
    val playheadX = playheadPositionUs * pxPerUs - scrollOffsetPx

    // Clips are grouped by their trackIndex, regrouping only when a different list is passed.
    // Indexes need not be contiguous: clips on tracks 0 and 3 give two rows.
    val audioTracks = remember(audioClips) {
        audioClips.groupBy { it.trackIndex }
    }
    // Once any audio track is soloed, the mute flags of all audio tracks are ignored and only
    // soloed tracks stay undimmed; see the per-row rule below.
    val anyAudioSolo = audioTrackControls.values.any { it.solo }

    // === Sync scroll state with external scrollOffsetPx ===

    val trackScrollState = rememberScrollState()
    // Keyed on the external offset: each new value scrolls the shared state to it, rounded and
    // floored at zero. The horizontalScroll modifiers below are disabled, so this effect is the
    // only thing that moves the track rows.
    LaunchedEffect(scrollOffsetPx) {
        val targetScroll = scrollOffsetPx.roundToInt().coerceAtLeast(0)
        if (trackScrollState.value != targetScroll) {
            trackScrollState.scrollTo(targetScroll)
        }
    }

    // === Layout dimensions ===

    val rulerHeightPx = with(density) { 24.dp.toPx() }
    val videoTrackHeightPx = with(density) { 56.dp.toPx() }
    val dividerHeightPx = with(density) { 0.5.dp.toPx() }
    val audioTrackHeightPx = with(density) { 40.dp.toPx() }
    // At least one row of height is reserved even with no audio tracks, matching the 40 dp
    // placeholder drawn below.
    val audioTrackCount = maxOf(1, audioTracks.size)
    // Sums ruler, video track, its divider, each audio row with its divider, and the 4 dp bottom
    // spacer; with two audio tracks that is 24 + 56 + 0.5 + 2 × 40.5 + 4 = 165.5 dp.
    val minTimelineHeightDp = with(density) {
        (rulerHeightPx + videoTrackHeightPx + dividerHeightPx + audioTrackCount * (audioTrackHeightPx + dividerHeightPx) + 4.dp.toPx()).toDp()
    }

    val verticalScrollState = rememberScrollState()

    // === Clip drag state, read by the background gesture handler ===
    var isClipDragActive by remember { mutableStateOf(false) }
    // Whenever trimmingClipId becomes null the drag flag is cleared as well, so one-finger panning
    // is enabled again once no clip is being trimmed.
    LaunchedEffect(trimmingClipId) {
        if (trimmingClipId == null) {
            isClipDragActive = false
        }
    }
    // The pointerInput block is keyed on Unit and never restarts, so it reads these wrappers to
    // see the latest parameters and callbacks rather than the values captured on first
    // composition.
    val currentZoomLevel by rememberUpdatedState(zoomLevel)
    val currentScrollOffsetPx by rememberUpdatedState(scrollOffsetPx)
    val currentTotalDurationUs by rememberUpdatedState(totalDurationUs)
    val currentOutputFps by rememberUpdatedState(outputFps)
    val currentTotalFrames by rememberUpdatedState(totalFrames)
    val currentOnSeek by rememberUpdatedState(onSeek)
    val currentOnZoomChange by rememberUpdatedState(onZoomChange)
    val currentOnScrollChange by rememberUpdatedState(onScrollChange)
    val currentIsClipDragActive by rememberUpdatedState(isClipDragActive)
    val currentTrimmingClipId by rememberUpdatedState(trimmingClipId)
    val currentContentAreaWidthPx by rememberUpdatedState(contentAreaWidthPx)

    // === Main container ===

    val haptic = LocalHapticFeedback.current

    // The column, with the playhead drawn over its ruler and tracks, to the right of the labels
    Box {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minTimelineHeightDp)
            .verticalScroll(verticalScrollState)
            .background(AppColors.Timeline.background)
            .onSizeChanged { size ->
                trackWidthPx = size.width.toFloat()
            }
            .pointerInput(Unit) {
                // Touch slop and long-press timeout come from the platform view configuration and
                // decide when a one-finger drag becomes a pan.
                val touchSlop = viewConfiguration.touchSlop
                val longPressTimeoutMs = viewConfiguration.longPressTimeoutMillis

                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture be tracked even when a clip or
                    // the ruler has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var isPanning = false
                    var accumulatedDx = 0f

                    do {
                        val event = awaitPointerEvent()
                        // The number of pressed pointers is checked on every event, so a gesture
                        // that starts with one finger switches to pinch handling as soon as a
                        // second finger lands.
                        val count = event.changes.count { it.pressed }

                        if (count >= 2) {
                            // Two fingers: pinch to zoom and pan horizontally
                            val zoomRatio = event.calculateZoom()
                            // Skips NaN, infinite, non-positive and unchanged ratios; otherwise
                            // the new level is the current level times the ratio, e.g. 1.5 × 1.2 =
                            // 1.8, passed to onZoomChange without clamping.
                            if (zoomRatio.isFinite() && zoomRatio > 0f && zoomRatio != 1f) {
                                currentOnZoomChange(currentZoomLevel * zoomRatio)
                            }

                            val pan = event.calculatePan()
                            if (pan.x.isFinite() && pan.x != 0f) {
                                // Subtracting pan.x makes a rightward finger motion scroll toward
                                // earlier time; unlike one-finger panning, this value is not
                                // clamped here.
                                currentOnScrollChange(currentScrollOffsetPx - pan.x)
                            }
                            // All changes are consumed so children do not also react to the
                            // two-finger gesture.
                            event.changes.forEach { it.consume() }
                        } else if (count == 1 && !currentIsClipDragActive && currentTrimmingClipId == null) {
                            // One finger: pan once it moved past the touch slop before a long press could start
                            val change = event.changes.first { it.pressed }
                            // Horizontal movement since the previous event only; vertical movement
                            // is ignored here.
                            val dx = change.position.x - change.previousPosition.x

                            // Movement accumulates until it exceeds the slop, and only becomes a
                            // pan if that happens before the long-press timeout; once the timeout
                            // has passed, this gesture never starts panning.
                            if (!isPanning) {
                                accumulatedDx += dx
                                if (abs(accumulatedDx) > touchSlop &&
                                    change.uptimeMillis - down.uptimeMillis < longPressTimeoutMs
                                ) {
                                    isPanning = true
                                }
                            }

                            if (isPanning) {
                                // The scroll limit is content width minus visible width: with 300
                                // px visible at zoom 2 it is 300 px, and at zoom 1 or less it is
                                // 0, so nothing scrolls.
                                val maxScroll = (currentContentAreaWidthPx * currentZoomLevel - currentContentAreaWidthPx)
                                    .coerceAtLeast(0f)
                                currentOnScrollChange((currentScrollOffsetPx - dx).coerceIn(0f, maxScroll))
                                // Changes are consumed only after panning starts, so small
                                // movements and taps still reach children.
                                change.consume()
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
    ) {
        // =========================
        // 1. Ruler + label row
        // =========================
        Row(modifier = Modifier.fillMaxWidth()) {
            // The spacer shifts the ruler right by the strip width so its time axis lines up with
            // the track content.
            Spacer(modifier = Modifier.width(labelWidthDp))
            Box(modifier = Modifier.weight(1f)) {
                // The ruler receives the unscrolled visible width and the offset and positions
                // itself from them, instead of sitting inside the shared scroll state.
                TimecodeRuler(
                    totalDurationUs = totalDurationUs,
                    outputFps = outputFps,
                    pxPerUs = pxPerUsDouble,
                    scrollOffsetPx = scrollOffsetPx,
                    trackWidthPx = contentAreaWidthPx,
                    onTapSeek = { targetUs ->
                        val frameIndex = if (outputFps > 0) {
                            (targetUs / (1_000_000.0 / outputFps)).roundToInt()
                                .coerceIn(0, maxOf(0, totalFrames - 1))
                        } else {
                            // Tap conversion divides by the frame duration, rounds, and clamps to
                            // [0, totalFrames - 1]: at 30 fps, 1_250_000 µs gives 37.5, rounded to
                            // 38. With totalFrames at 0 the upper bound is 0, and a non-positive
                            // frame rate always seeks to frame 0.
                            0
                        }
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onSeek(frameIndex)
                    },
                    onScrubSeek = { targetUs ->
                        val frameIndex = if (outputFps > 0) {
                            (targetUs / (1_000_000.0 / outputFps)).roundToInt()
                                .coerceIn(0, maxOf(0, totalFrames - 1))
                        } else {
                            // Same conversion as a tap, but without haptic feedback on each scrub
                            // step.
                            0
                        }
                        onSeek(frameIndex)
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // =========================
        // 2. Video track row
        // =========================
        Box(modifier = Modifier.fillMaxWidth()) {
            // The video row is a control strip followed by the content, which takes the remaining
            // width.
            Row(modifier = Modifier.fillMaxWidth()) {
                // Track control strip for V1
                TrackControlStrip(
                    label = "V1",
                    isAudio = false,
                    controls = videoTrackControls,
                    onMuteToggle = { onVideoTrackControlsChange(videoTrackControls.copy(muted = !videoTrackControls.muted)) },
                    onSoloToggle = { onVideoTrackControlsChange(videoTrackControls.copy(solo = !videoTrackControls.solo)) },
                    onLockToggle = { onVideoTrackControlsChange(videoTrackControls.copy(locked = !videoTrackControls.locked)) },
                    modifier = Modifier.width(labelWidthDp),
                )

                // Content (wrapped in horizontal scroll + zoom); scrolling is driven by scrollOffsetPx
                Box(modifier = Modifier.weight(1f)) {
                    // Input on this scroll is disabled, so it moves only through the scrollTo call
                    // above; sharing trackScrollState with the audio rows keeps every track at the
                    // same offset.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .horizontalScroll(trackScrollState, enabled = false),
                    ) {
                        // The inner box is the full zoomed width, which gives the scroll container
                        // something wider than itself to scroll across.
                        Box(
                            modifier = Modifier
                                .width(contentWidthDp)
                                .fillMaxHeight(),
                        ) {
                            // This box already starts to the right of the control strip. For the
                            // video track, solo overrides its own mute.
                            // Auto-scroll during a drag is clamped to the same range as panning.
                            VideoTrackComposable(
                                clips = videoClips,
                                selectedClipId = selectedClipId,
                                pxPerUs = pxPerUsDouble,
                                scrollOffsetPx = scrollOffsetPx,
                                trackWidthPx = contentAreaWidthPx,
                                outputFps = outputFps,
                                trimmingClipId = trimmingClipId,
                                onClipTap = onClipTap,
                                onClipDrag = onClipDrag,
                                onClipReorder = onClipReorder,
                                onClipTrimDrag = onClipTrimDrag,
                                onDragActiveChange = { isClipDragActive = it },
                                onAutoScroll = { delta ->
                                    val maxScroll = (contentAreaWidthPx * currentZoomLevel - contentAreaWidthPx)
                                        .coerceAtLeast(0f)
                                    currentOnScrollChange((currentScrollOffsetPx + delta).coerceIn(0f, maxScroll))
                                },
                                onTransitionTap = onTransitionTap,
                                onClipBounds = onVideoClipBounds,
                                trackLocked = videoTrackControls.locked,
                                trackDimmed = videoTrackControls.muted && !videoTrackControls.solo,
                                onClipOpen = onClipOpen,
                            )
                        }
                    }

                    // Drag-over highlight for the video track
                    val isVideoDragOver = dragHighlight && dragHighlightY != null &&
                        dragHighlightY in rulerHeightPx..(rulerHeightPx + videoTrackHeightPx)
                    // dragHighlightY is compared against the column's layout bands: the video band
                    // runs from the ruler's bottom edge to the video track's bottom edge.
                    if (isVideoDragOver) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppColors.accent.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = dragHighlightLabel,
                                color = AppColors.accent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }

        // The divider thickness matches dividerHeightPx, which the height and drag-band
        // calculations rely on.
        HorizontalDivider(
            color = AppColors.Dark.divider,
            thickness = 0.5.dp,
        )

        // =========================
        // 3. Audio track rows
        // =========================
        audioTracks.entries.sortedBy { it.key }.forEachIndexed { index, entry ->
            val trackIndex = entry.key
            // Clips belonging to this track index only; rows are produced in ascending trackIndex
            // order.
            val clips = entry.value
            // A track with no stored controls uses default TrackControls, and toggling one of its
            // buttons reports a copy of those defaults.
            val controls = audioTrackControls[trackIndex] ?: TrackControls()
            // Example: with A1 soloed, an unmuted A2 is dimmed; with no audio solo anywhere, a
            // track is dimmed only by its own mute flag.
            val muted = if (anyAudioSolo) !controls.solo else controls.muted
            // The row's top uses its position in sorted order, not trackIndex, so gaps in the
            // indexes leave no empty bands: the second row starts at 24 + 56 + 0.5 + 40.5 = 121
            // dp, in pixels.
            val trackTopPx = rulerHeightPx + videoTrackHeightPx + dividerHeightPx +
                index * (audioTrackHeightPx + dividerHeightPx)
            val isDragOver = dragHighlight && dragHighlightY != null &&
                dragHighlightY in trackTopPx..(trackTopPx + audioTrackHeightPx)

            Box(modifier = Modifier.fillMaxWidth()) {
                // The label is built from trackIndex + 1, so labels may skip numbers: tracks 0 and
                // 3 show as A1 and A4.
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Track control strip for A1, A2, ...
                    TrackControlStrip(
                        label = "A${trackIndex + 1}",
                        isAudio = true,
                        controls = controls,
                        onMuteToggle = { onAudioTrackControlsChange(trackIndex, controls.copy(muted = !controls.muted)) },
                        onSoloToggle = { onAudioTrackControlsChange(trackIndex, controls.copy(solo = !controls.solo)) },
                        onLockToggle = { onAudioTrackControlsChange(trackIndex, controls.copy(locked = !controls.locked)) },
                        modifier = Modifier.width(labelWidthDp),
                    )

                    Box(modifier = Modifier.weight(1f)) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .horizontalScroll(trackScrollState, enabled = false),
                        ) {
                            Box(
                                modifier = Modifier
                                    .width(contentWidthDp)
                                    .fillMaxHeight(),
                            ) {
                                // Each row gets only its own clips but the full waveform map,
                                // along with the track's lock flag and the solo-aware dim state.
                                AudioTrackRow(
                                    audioClips = clips,
                                    waveforms = waveforms,
                                    selectedAudioClipId = selectedAudioClipId,
                                    pxPerUs = pxPerUsDouble,
                                    scrollOffsetPx = scrollOffsetPx,
                                    trackWidthPx = contentAreaWidthPx,
                                    onAudioClipTap = onAudioClipTap,
                                    onAudioClipOpen = onAudioClipOpen,
                                    onAudioClipMove = onAudioClipMove,
                                    onAudioClipBounds = onAudioClipBounds,
                                    onDragActiveChange = { isClipDragActive = it },
                                    trackLocked = controls.locked,
                                    trackDimmed = muted,
                                )
                            }
                        }

                        // Drag-over highlight for this audio track
                        if (isDragOver) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(AppColors.accent.copy(alpha = 0.12f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = dragHighlightLabel,
                                    color = AppColors.accent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }

                HorizontalDivider(
                    color = AppColors.Dark.divider,
                    thickness = 0.5.dp,
                )
            }
        }

        // =========================
        // 4. Empty audio placeholder
        // =========================
        if (audioTracks.isEmpty()) {
            // Shown only when there are no audio clips; its 40 dp height matches the single row of
            // height reserved in minTimelineHeightDp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(AppColors.Timeline.background),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "No audio tracks",
                    color = AppColors.Dark.textTertiary,
                    fontSize = 10.sp,
                )
            }
        }

        // This bottom spacer is the 4 dp included in the minimum height.
        Spacer(modifier = Modifier.height(4.dp))
    }
    // The playhead is a sibling of the column in the outer Box, sized to it, padded past the
    // control strips and clipped, so it draws over the ruler and tracks but never over the labels.
    // It takes zoom and content width rather than px per µs.
    TimelinePlayhead(
        currentFrame = currentFrame,
        totalDurationUs = totalDurationUs,
        outputFps = outputFps,
        zoomLevel = zoomLevel,
        scrollOffsetPx = scrollOffsetPx,
        trackWidthPx = contentAreaWidthPx,
        modifier = Modifier.matchParentSize().padding(start = labelWidthDp).clipToBounds(),
    )
    }
}
