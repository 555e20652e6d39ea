package com.lanlavel.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.BlackWhiteLevelPreset
import com.lanlavel.edit.EditParameters
import com.lanlavel.edit.EditStateManager
import com.lanlavel.ui.components.MetadataInfo
import com.lanlavel.viewmodel.PlaybackSpeed
import com.lanlavel.viewmodel.PlayerState
import com.lanlavel.viewmodel.PlayerViewModel

/**
 * Update last interaction time.
 */
fun updateLastInteractionTime(lastInteractionTime: MutableState<Long>) {
    // Uses wall-clock milliseconds, so a change to the device clock shifts the apparent time since
    // the last interaction.
    setLastInteractionTime(lastInteractionTime, System.currentTimeMillis())
}

private fun setShowGestureHints(showGestureHints: MutableState<Boolean>, show: Boolean) {
    showGestureHints.value = show
}

private fun hasShownGestureHintsOf(hasShownGestureHints: MutableState<Boolean>): Boolean {
    return hasShownGestureHints.value
}

private fun setHasShownGestureHints(hasShownGestureHints: MutableState<Boolean>, shown: Boolean) {
    hasShownGestureHints.value = shown
}

private fun isScreenReadyOf(screenReady: MutableState<Boolean>): Boolean {
    return screenReady.value
}

private fun setScreenReady(screenReady: MutableState<Boolean>, ready: Boolean) {
    screenReady.value = ready
}

fun onGpuReady(viewModel: PlayerViewModel) {
    viewModel.setGpuReady(true)
}

/**
 * onFirstFrameRendered is called only while the state is waiting for a first frame, so later frame
 * callbacks do nothing here.
 */
fun onFirstFrame(viewModel: PlayerViewModel, state: State<PlayerState>, it: Int) {
    // Notify ViewModel when first frame is rendered
    if (playerState(state).isWaitingForFirstFrame) {
        viewModel.onFirstFrameRendered()
    }
}

fun onBrightnessChange(viewModel: PlayerViewModel, it: Float) {
    viewModel.setBrightness(it)
}

fun onVolumeChange(viewModel: PlayerViewModel, it: Float) {
    viewModel.setVolume(it)
}

fun onSkipBackward(viewModel: PlayerViewModel) {
    viewModel.skipBackward()
}

fun onTogglePlayback(viewModel: PlayerViewModel) {
    viewModel.togglePlayback()
}

fun onSkipForward(viewModel: PlayerViewModel) {
    viewModel.skipForward()
}

fun onToggleControls(viewModel: PlayerViewModel) {
    viewModel.toggleControls()
}

fun hideGestureHints(showGestureHints: MutableState<Boolean>) {
    setShowGestureHints(showGestureHints, false)
}

fun showInfoSheet(showInfoSheet: MutableState<Boolean>) {
    setShowInfoSheet(showInfoSheet, true)
}

fun toggleStatsOverlay() {
    PreferencesManager.toggleStatsOverlay()
}

fun showCalibrationSheet(showCalibrationSheet: MutableState<Boolean>) {
    setShowCalibrationSheet(showCalibrationSheet, true)
}

fun onEditClick(viewModel: PlayerViewModel, onEditClick: () -> Unit) {
    // Pause playback before entering edit mode
    viewModel.pausePlayback()
    // The edit callback runs only after the pause request has been made.
    onEditClick()
}

fun toggleHdMode(isHdMode: MutableState<Boolean>) {
    // Flips the current value, so two calls restore the original mode.
    setHdMode(isHdMode, !isHdMode(isHdMode))
}

fun onTogglePlaybackTap(viewModel: PlayerViewModel) {
    viewModel.togglePlayback()
}

fun onSeekToProgress(viewModel: PlayerViewModel, it: Float) {
    viewModel.seekToProgress(it)
}

fun onSeekStart(
    viewModel: PlayerViewModel,
    state: State<PlayerState>,
    wasPlayingBeforeSeek: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>
) {
    // Remember if we were playing before seeking
    setWasPlayingBeforeSeek(wasPlayingBeforeSeek, playerState(state).isPlaying)
    // The playing flag is recorded above, before the pause below, so onSeekEnd resumes only a clip
    // that was playing when the drag began.
    setSeeking(isSeeking, true)
    // Pause during seeking
    viewModel.pausePlayback()
}

fun onSeekProgress(viewModel: PlayerViewModel, progress: Float) {
    // Seek to the new position
    viewModel.seekToProgress(progress)
}

fun onSeekEnd(
    viewModel: PlayerViewModel,
    isSeeking: MutableState<Boolean>,
    wasPlayingBeforeSeek: MutableState<Boolean>
) {
    // Seeking is cleared whether or not playback resumes; a clip that was paused before the drag
    // stays paused after it.
    setSeeking(isSeeking, false)
    // Only resume if we were playing before
    if (wasPlayingBeforeSeek(wasPlayingBeforeSeek)) {
        viewModel.startPlayback()
    }
}

fun onStepForward(viewModel: PlayerViewModel) {
    viewModel.stepForward()
}

fun onStepBackward(viewModel: PlayerViewModel) {
    viewModel.stepBackward()
}

fun onSkipForwardTap(viewModel: PlayerViewModel) {
    viewModel.skipForward()
}

fun onSkipBackwardTap(viewModel: PlayerViewModel) {
    viewModel.skipBackward()
}

fun showSpeedSheet(showSpeedSheet: MutableState<Boolean>) {
    setShowSpeedSheet(showSpeedSheet, true)
}

fun onToggleLoop(viewModel: PlayerViewModel) {
    viewModel.toggleLoop()
}

fun hideInfoSheet(showInfoSheet: MutableState<Boolean>) {
    setShowInfoSheet(showInfoSheet, false)
}

@Composable
fun ColumnScope.MetadataSheetContent(state: State<PlayerState>) {
    // metadata is force-unwrapped, so this throws if it is null; the sheet must only be shown once
    // metadata has loaded.
    MetadataInfo(metadata = playerState(state).metadata!!)
}

fun onSpeedSelected(viewModel: PlayerViewModel, it: PlaybackSpeed) {
    viewModel.setPlaybackSpeed(it)
}

fun hideSpeedSheet(showSpeedSheet: MutableState<Boolean>) {
    setShowSpeedSheet(showSpeedSheet, false)
}

fun onPresetSelected(
    context: Context,
    filePath: String,
    fileName: String,
    editParameters: MutableState<EditParameters>,
    preset: BlackWhiteLevelPreset
) {
    // copy changes only the preset and keeps every other edit value. The save below reads the
    // state after this set, so it stores the new preset. The state is saved on every selection.
    setEditParameters(editParameters, editParameters(editParameters).copy(blackWhiteLevelPreset = preset))
    // Save to EditStateManager
    EditStateManager.saveState(context, EditStateManager.SavedState(filePath, fileName, editParameters(editParameters)))
}

fun hideCalibrationSheet(showCalibrationSheet: MutableState<Boolean>) {
    setShowCalibrationSheet(showCalibrationSheet, false)
}
