package com.lanlavel.renderer

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

// Helpers for the GpuPlayerSurface composable: small no-op callbacks, getters and setters
// for the surface's remembered state, the disposal effect, and the factory that creates
// and wires the GPU surface view.

fun ignoreHistogram(@Suppress("UNUSED_PARAMETER") histogram: HistogramData) {}

fun doNothing() {}

fun ignoreInt(@Suppress("UNUSED_PARAMETER") value: Int) {}

fun ignoreBoolean(@Suppress("UNUSED_PARAMETER") value: Boolean) {}

fun ignoreBooleanChange(@Suppress("UNUSED_PARAMETER") value: Boolean) {}

fun ignoreView(@Suppress("UNUSED_PARAMETER") view: View) {}

fun getSurfaceView(surfaceView: MutableState<GpuPlayerSurfaceView?>): GpuPlayerSurfaceView? = surfaceView.value

fun setSurfaceView(surfaceView: MutableState<GpuPlayerSurfaceView?>, view: GpuPlayerSurfaceView) {
    surfaceView.value = view
}

/**
 * These accessors read and write Compose state, so writes notify composables that read the same
 * state object.
 */
fun getLastRenderedFrame(lastRenderedFrame: MutableIntState): Int = lastRenderedFrame.intValue

private fun setLastRenderedFrame(lastRenderedFrame: MutableIntState, value: Int) {
    lastRenderedFrame.intValue = value
}

fun getSurfaceReadyCounter(surfaceReadyCounter: MutableIntState): Int = surfaceReadyCounter.intValue

private fun setSurfaceReadyCounter(surfaceReadyCounter: MutableIntState, value: Int) {
    surfaceReadyCounter.intValue = value
}

fun getContainerSize(containerSize: MutableState<IntSize>): IntSize = containerSize.value

private fun setContainerSize(containerSize: MutableState<IntSize>, size: IntSize) {
    containerSize.value = size
}

fun getOutputResolutionApplied(outputResolutionApplied: MutableState<Boolean>): Boolean = outputResolutionApplied.value

fun setOutputResolutionApplied(outputResolutionApplied: MutableState<Boolean>, value: Boolean) {
    outputResolutionApplied.value = value
}

fun getLastCurveUploadTime(lastCurveUploadTime: MutableLongState): Long = lastCurveUploadTime.longValue

fun setLastCurveUploadTime(lastCurveUploadTime: MutableLongState, value: Long) {
    lastCurveUploadTime.longValue = value
}

/**
 * Handles cleanup when the composable leaves composition.
 */
fun DisposableEffectScope.createDisposableEffect(surfaceView: MutableState<GpuPlayerSurfaceView?>): DisposableEffectResult {
    return onDispose {
        // The state holds null when the factory never ran, and then nothing is released; otherwise
        // the last view stored by setSurfaceView is released.
        getSurfaceView(surfaceView)?.release()
    }
}

/**
 * Creates the underlying [GpuPlayerSurfaceView], configures frame parameters and attaches callbacks.
 */
fun createSurfaceView(
    context: Context,
    shaderMode: Int,
    isEditorMode: Boolean,
    frameWidth: Int,
    frameHeight: Int,
    bayerPattern: Int,
    blackLevel: Int,
    whiteLevel: Int,
    wbR: Float,
    wbG: Float,
    wbB: Float,
    colorMatrix: FloatArray?,
    surfaceReadyCounter: MutableIntState,
    surfaceView: MutableState<GpuPlayerSurfaceView?>,
    onSurfaceReady: () -> Unit,
    onFrameRendered: (Int) -> Unit,
    onViewCreated: (GpuPlayerSurfaceView) -> Unit
): GpuPlayerSurfaceView {
    return GpuPlayerSurfaceView(
        context,
        shaderMode,
        isEditorMode
    ).apply {
        // Frame geometry, levels and white balance are set before any callback is attached, so the
        // view is configured before readiness or render events reach the caller.
        setFrameParams(frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
        setColorMatrix(colorMatrix)
        this.onSurfaceReady = {
            // Counts every readiness callback, including repeats if the surface is recreated, and
            // increments before onSurfaceReady so that callback already sees the new count.
            surfaceReadyCounter.intValue++
            onSurfaceReady()
        }
        this.onRenderComplete = onFrameRendered
        // The view is stored before onViewCreated runs, so the callback and the dispose handler
        // both reach this same instance through surfaceView.
        setSurfaceView(surfaceView, this)
        onViewCreated(this)
    }
}

/**
 * Applies the current display rotation to the GPU surface view.
 */
fun applyRotation(surfaceView: GpuPlayerSurfaceView, displayRotation: Float) {
    surfaceView.setRotation(displayRotation)
}

/**
 * Records the current container size.
 */
private fun onContainerSizeChanged(containerSize: MutableState<IntSize>, size: IntSize) {
    setContainerSize(containerSize, size)
}
