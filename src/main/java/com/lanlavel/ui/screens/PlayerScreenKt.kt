/*
 * Top-level helpers that the player screen's composables delegate to: getters and setters over
 * Compose state holders, DisposableEffect bodies for lifecycle, system bars and window brightness,
 * and a zoom-and-pan gesture handler. None of these functions keeps state of its own; each value
 * lives in the MutableState or State the caller passes in. Each effect function does its setup at
 * once and returns the scope's onDispose result, so it must be called as the body of a
 * DisposableEffect for its cleanup to run when the effect leaves or its keys change.
 */
package com.lanlavel.ui.screens

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lanlavel.edit.EditParameters
import com.lanlavel.ui.components.PerformanceStats
import com.lanlavel.viewmodel.PlayerState
import com.lanlavel.viewmodel.PlayerViewModel

// Accessors for the player screen's delegated state.
internal fun playerState(state: State<PlayerState>): PlayerState = state.value

private fun showInfoSheetOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing through the holder is what makes any composable that read this value recompose; a plain
 * local copy would not.
 */
internal fun setShowInfoSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showStats(state: State<Boolean>): Boolean = state.value

private fun showSpeedSheetOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowSpeedSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowCalibrationSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showCalibrationSheetOf(state: MutableState<Boolean>): Boolean = state.value

internal fun editParameters(state: MutableState<EditParameters>): EditParameters = state.value

internal fun setEditParameters(state: MutableState<EditParameters>, parameters: EditParameters) {
    state.value = parameters
}

internal fun isHdMode(state: MutableState<Boolean>): Boolean = state.value

internal fun setHdMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gpuReady(state: MutableState<Boolean>): Boolean = state.value

private fun setGpuReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Registers an empty disposal, for effects that need no cleanup.
 */
fun onDisposeEffect(scope: DisposableEffectScope): DisposableEffectResult {
            return scope.onDispose { }
        }
fun observeLifecycle(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    viewModel: PlayerViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Every event is forwarded to handleLifecycleEvent; the same instance is both added and later
    // removed, which keeps registration balanced.
    val observer = LifecycleEventObserver { owner, event ->
        handleLifecycleEvent(viewModel, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Without this removal the observer would stay on the owner's lifecycle and keep pausing
    // playback on later stops after the screen is gone.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}

fun handleLifecycleEvent(viewModel: PlayerViewModel, owner: LifecycleOwner, event: Lifecycle.Event) {
    // Only ON_STOP acts, pausing playback once the screen is no longer visible; every other event,
    // including ON_START, is ignored, so playback is never resumed here.
    when (event) {
        Lifecycle.Event.ON_STOP -> {
            viewModel.pausePlayback()
        }

        else -> Unit
    }
}

fun hideSystemBarsEffect(
    context: Context,
    view: View,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // A Context that is not itself an Activity gives a null window, and then every step below,
    // including the show on dispose, does nothing.
    val activity = if (context is Activity) context else null
    val window = activity?.window
    val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }

    insetsController?.apply {
        // With transient behaviour, a swipe from an edge reveals the bars briefly while they
        // otherwise stay hidden.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }

    return scope.onDispose {
        // The controller captured at setup is reused, so the bars come back on the same window
        // they were hidden on.
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * Nothing is changed at setup; the effect only resets the brightness override when it is disposed.
 */
fun screenBrightnessEffect(context: Context, scope: DisposableEffectScope): DisposableEffectResult {
    val activity = if (context is Activity) context else null
    val window = activity?.window

    // Hands brightness control back to the system when the screen leaves
    return scope.onDispose {
        window?.let {
            // The attributes are read, edited and assigned back because the window applies a
            // brightness change only when its attributes are set again.
            val params = it.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            it.attributes = params
        }
    }
}

private fun scale(state: MutableState<Float>): Float = state.value

private fun setScale(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun offset(state: MutableState<Offset>): Offset = state.value

private fun setOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

// Zoom is kept between 1x and 5x; panning only applies while zoomed in
fun onTransformGesture(scaleDelegate: MutableState<Float>, offsetDelegate: MutableState<Offset>, zoomChange: Float, panChange: Offset, rotationChange: Float) {
    // Example: scale 4 with zoomChange 1.5 gives 6, which is clamped to 5; scale 1.2 with
    // zoomChange 0.5 gives 0.6, which is clamped to 1.
    scaleDelegate.value = (scaleDelegate.value * zoomChange).coerceIn(1f, 5f)
    // Pan deltas accumulate without bound while zoomed. Once the scale is back to exactly 1x, the
    // offset is reset to zero so the content returns to centre.
    if (scaleDelegate.value > 1f) {
        offsetDelegate.value += panChange
    } else {
        offsetDelegate.value = Offset.Zero
    }
}

/**
 * The stats and the frame time, frame count and FPS accumulator below are separate holders, and
 * each setter replaces only its own value.
 */
private fun stats(state: MutableState<PerformanceStats>): PerformanceStats = state.value

private fun setStats(state: MutableState<PerformanceStats>, stats: PerformanceStats) {
    state.value = stats
}

private fun lastFrameTime(state: MutableState<Long>): Long = state.value

private fun setLastFrameTime(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun frameCount(state: MutableState<Int>): Int = state.value

private fun setFrameCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun fpsAccumulator(state: MutableState<Float>): Float = state.value

private fun setFpsAccumulator(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun lastInteractionTime(state: MutableState<Long>): Long = state.value

internal fun setLastInteractionTime(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * Reading this value inside composition subscribes the caller to it, so a seek that changes it
 * triggers recomposition.
 */
internal fun wasPlayingBeforeSeek(state: MutableState<Boolean>): Boolean = state.value

internal fun setWasPlayingBeforeSeek(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSeeking(state: MutableState<Boolean>): Boolean = state.value

internal fun setSeeking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showGestureHints(state: MutableState<Boolean>): Boolean = state.value
