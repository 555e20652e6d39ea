/*
 * Private helpers for a multi-track timeline: no-op callbacks, thin readers and writers over
 * Compose state holders, frame seeking, track-control toggles and scroll clamping. The readers
 * take `.value` from a State at the moment they are called, so a handler built once still sees the
 * newest zoom, scroll offset and callbacks. The toggles build a TrackControls with one flag
 * inverted through `copy` and pass it to the owner's callback rather than changing anything
 * locally. Seek and scroll helpers clamp their results before handing them on.
 */
package com.lanlavel.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.IntSize

// No-op defaults for the optional timeline callbacks.
private fun onLabelTimeChange(label: String, timeUs: Long) {
}

private fun onEmptyAction() {
}


private fun onEmptyTap() {
}


private fun onLabelRectChange(label: String, rect: Rect) {
}


private fun onLabelRectSelect(label: String, rect: Rect) {
}


private fun onTrackControlsChange(controls: TrackControls) {
}


private fun onIndexedTrackControls(index: Int, controls: TrackControls) {
}


// ─── Internal helpers ─────────────────────────────────────────────────────────

private fun readTrackWidthPx(trackWidthPx: MutableFloatState): Float =
    trackWidthPx.floatValue


private fun writeTrackWidthPx(trackWidthPx: MutableFloatState, value: Float) {
    trackWidthPx.floatValue = value
}


private fun readClipDragActive(isClipDragActive: MutableState<Boolean>): Boolean =
    isClipDragActive.value


private fun writeClipDragActive(isClipDragActive: MutableState<Boolean>, value: Boolean) {
    isClipDragActive.value = value
}


private fun readZoomLevel(currentZoomLevel: State<Float>): Float =
    currentZoomLevel.value


private fun readScrollOffsetPx(currentScrollOffsetPx: State<Float>): Float =
    currentScrollOffsetPx.value


private fun readTotalDurationUs(currentTotalDurationUs: State<Long>): Long =
    currentTotalDurationUs.value


private fun readOutputFps(currentOutputFps: State<Double>): Double =
    currentOutputFps.value


private fun readTotalFrames(currentTotalFrames: State<Int>): Int =
    currentTotalFrames.value


private fun readOnSeek(currentOnSeek: State<(Int) -> Unit>): (Int) -> Unit =
    currentOnSeek.value


private fun readOnZoomChange(currentOnZoomChange: State<(Float) -> Unit>): (Float) -> Unit =
    currentOnZoomChange.value


private fun readOnScrollChange(currentOnScrollChange: State<(Float) -> Unit>): (Float) -> Unit =
    currentOnScrollChange.value


private fun readCurrentClipDragActive(currentIsClipDragActive: State<Boolean>): Boolean =
    currentIsClipDragActive.value


private fun readTrimmingClipId(currentTrimmingClipId: State<String>): String =
    currentTrimmingClipId.value
/**
 * Stores the measured track width in pixels in the shared float state, where readTrackWidthPx can
 * pick it up.
 */
private fun onTrackWidthMeasured(trackWidthPx: MutableFloatState, size: IntSize) {
    writeTrackWidthPx(trackWidthPx, size.width.toFloat())
}


// Converts a position in microseconds to a frame index clamped to the valid frame range.
private fun seekWithHapticFeedback(
    outputFps: Double,
    totalFrames: Int,
    haptic: HapticFeedback,
    onSeek: (Int) -> Unit,
    positionUs: Long,
) {
    // Example at 30 fps with 2_500_000 µs: 2.5 × 30 = 75.0, truncated to frame 75, then clamped to
    // 0..totalFrames-1. When totalFrames is 0 the upper bound is raised to 0, so coerceIn gets a
    // valid range and the frame is 0.
    val frame = (positionUs * outputFps / 1_000_000.0)
        .toInt()
        .coerceIn(0, (totalFrames - 1).coerceAtLeast(0))

    // The haptic pulse fires before onSeek is called.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onSeek(frame)
}


private fun seekWithoutHaptic(
    outputFps: Double,
    totalFrames: Int,
    onSeek: (Int) -> Unit,
    positionUs: Long,
) {
    // Same conversion and clamp as the haptic version. At 24 fps, 1_000_000 µs gives frame 24, or
    // the last frame if the timeline is shorter.
    val frame = (positionUs * outputFps / 1_000_000.0)
        .toInt()
        .coerceIn(0, (totalFrames - 1).coerceAtLeast(0))

    onSeek(frame)
}


private fun toggleVideoMuted(
    onVideoTrackControlsChange: (TrackControls) -> Unit,
    videoTrackControls: TrackControls,
) {
    // Only `muted` differs in the value handed to the callback; the other fields come from
    // videoTrackControls as passed in.
    onVideoTrackControlsChange(
        videoTrackControls.copy(muted = !videoTrackControls.muted)
    )
}


private fun toggleVideoSolo(
    onVideoTrackControlsChange: (TrackControls) -> Unit,
    videoTrackControls: TrackControls,
) {
    onVideoTrackControlsChange(
        videoTrackControls.copy(solo = !videoTrackControls.solo)
    )
}


private fun toggleVideoLocked(
    onVideoTrackControlsChange: (TrackControls) -> Unit,
    videoTrackControls: TrackControls,
) {
    onVideoTrackControlsChange(
        videoTrackControls.copy(locked = !videoTrackControls.locked)
    )
}


/**
 * Writes the same drag flag as onAudioClipDragActiveChange, so video and audio clip drags share
 * one state.
 */
private fun onClipDragActiveChange(
    isClipDragActive: MutableState<Boolean>,
    value: Boolean,
) {
    writeClipDragActive(isClipDragActive, value)
}


// Clamps the new scroll offset to the scrollable range of the zoomed content.
private fun scrollByDelta(
    contentAreaWidthPx: Float,
    currentZoomLevel: State<Float>,
    currentScrollOffsetPx: State<Float>,
    currentOnScrollChange: State<(Float) -> Unit>,
    delta: Float,
) {
    // With zoom 3 and a 1000 px content area, maxScroll is 2000. A zoom below 1 gives a negative
    // difference, which is raised to 0, so nothing scrolls.
    val maxScroll =
        (readZoomLevel(currentZoomLevel) * contentAreaWidthPx - contentAreaWidthPx).coerceAtLeast(0f)
    // For example, offset 1900 plus delta 300 gives 2200, which is clamped to 2000. A large
    // negative delta stops at 0.
    val newScroll =
        (readScrollOffsetPx(currentScrollOffsetPx) + delta).coerceIn(0f, maxScroll)

    // The callback is read from its State at call time, so a replaced callback gets the new
    // offset.
    readOnScrollChange(currentOnScrollChange)(newScroll)
}


private fun toggleAudioMuted(
    onAudioTrackControlsChange: (Int, TrackControls) -> Unit,
    trackIndex: Int,
    controls: TrackControls,
) {
    // The track index is passed through unchanged so the callback can tell which audio track the
    // new controls belong to.
    onAudioTrackControlsChange(
        trackIndex,
        controls.copy(muted = !controls.muted)
    )
}


private fun toggleAudioSolo(
    onAudioTrackControlsChange: (Int, TrackControls) -> Unit,
    trackIndex: Int,
    controls: TrackControls,
) {
    onAudioTrackControlsChange(
        trackIndex,
        controls.copy(solo = !controls.solo)
    )
}


private fun toggleAudioLocked(
    onAudioTrackControlsChange: (Int, TrackControls) -> Unit,
    trackIndex: Int,
    controls: TrackControls,
) {
    onAudioTrackControlsChange(
        trackIndex,
        controls.copy(locked = !controls.locked)
    )
}


/**
 * Writes the same drag flag as onClipDragActiveChange.
 */
private fun onAudioClipDragActiveChange(
    isClipDragActive: MutableState<Boolean>,
    value: Boolean,
) {
    writeClipDragActive(isClipDragActive, value)
}
