/*
 * Hosts a GPU-rendered editor preview in Compose by wrapping a GpuEditorSurfaceView in an
 * AndroidView and pushing edit parameters to it. Remembered state holders are shared between the
 * composable, the view factory and the view's callbacks: the current view, a ready counter, an
 * initial-grading flag and the latest callbacks. The factory builds and configures a fresh view
 * whenever the raw data or frame size changes, and resets that shared state. A LaunchedEffect
 * waits for the view to report ready, then pushes crop, curves, grading and the frame. Callbacks
 * from a replaced view are dropped by checking its isSuperseded flag.
 */
package com.lanlavel.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.lanlavel.edit.EditParameters

private fun noOp() {}
/**
 * These accessors only read or write .value, so a read inside composition or an effect is still
 * tracked by the snapshot system and triggers recomposition or an effect restart.
 */
private fun surfaceViewOf(surfaceView: androidx.compose.runtime.State<com.lanlavel.renderer.GpuEditorSurfaceView?>) = surfaceView.value
private fun setSurfaceView(surfaceView: androidx.compose.runtime.MutableState<com.lanlavel.renderer.GpuEditorSurfaceView?>, view: com.lanlavel.renderer.GpuEditorSurfaceView) { surfaceView.value = view }
private fun lastRenderedFrameOf(lastRenderedFrame: androidx.compose.runtime.MutableIntState) = lastRenderedFrame.intValue
private fun setLastRenderedFrame(lastRenderedFrame: androidx.compose.runtime.MutableIntState, frame: Int) { lastRenderedFrame.intValue = frame }
private fun setSurfaceReadyCounter(surfaceReadyCounter: androidx.compose.runtime.MutableIntState, count: Int) { surfaceReadyCounter.intValue = count }
private fun surfaceReadyCounterOf(surfaceReadyCounter: androidx.compose.runtime.MutableIntState) = surfaceReadyCounter.intValue
private fun containerSizeOf(containerSize: androidx.compose.runtime.State<androidx.compose.ui.unit.IntSize>) = containerSize.value
private fun setContainerSize(containerSize: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.IntSize>, size: androidx.compose.ui.unit.IntSize) { containerSize.value = size }
private fun initialGradingAppliedOf(initialGradingApplied: androidx.compose.runtime.State<Boolean>) = initialGradingApplied.value
private fun setInitialGradingApplied(initialGradingApplied: androidx.compose.runtime.MutableState<Boolean>, applied: Boolean) { initialGradingApplied.value = applied }
private fun lastReinitClipIdOf(lastReinitClipId: androidx.compose.runtime.State<String?>) = lastReinitClipId.value
private fun setLastReinitClipId(lastReinitClipId: androidx.compose.runtime.MutableState<String?>, clipId: String?) { lastReinitClipId.value = clipId }
private fun autoIdleHighResOf(autoIdleHighRes: androidx.compose.runtime.State<Boolean>) = autoIdleHighRes.value
private fun setAutoIdleHighRes(autoIdleHighRes: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { autoIdleHighRes.value = enabled }
private fun prevHrEnabledOf(prevHrEnabled: androidx.compose.runtime.State<Boolean>) = prevHrEnabled.value
private fun setPrevHrEnabled(prevHrEnabled: androidx.compose.runtime.MutableState<Boolean>, enabled: Boolean) { prevHrEnabled.value = enabled }
private fun currentCrossfadeParamsOf(currentCrossfadeParams: androidx.compose.runtime.State<CrossfadeRenderParams?>) = currentCrossfadeParams.value
private fun currentOnHistogramReadyOf(currentOnHistogramReady: androidx.compose.runtime.State<((HistogramData) -> Unit)?>) = currentOnHistogramReady.value
private fun currentOnWaveformReadyOf(currentOnWaveformReady: androidx.compose.runtime.State<((WaveformBitmap) -> Unit)?>) = currentOnWaveformReady.value
private fun currentOutputWidthOf(currentOutputWidth: androidx.compose.runtime.State<Int>) = currentOutputWidth.value
private fun currentOutputHeightOf(currentOutputHeight: androidx.compose.runtime.State<Int>) = currentOutputHeight.value
private fun currentFrameIndexOf(currentFrameIndex: androidx.compose.runtime.State<Int>) = currentFrameIndex.value
private fun currentExternalRawDataOf(currentExternalRawData: androidx.compose.runtime.State<ByteArray?>) = currentExternalRawData.value

/** Mark the current view superseded when the effect leaves composition. */
private fun DisposableEffectScope.onDisposeSurfaceView(
    surfaceView: MutableState<GpuEditorSurfaceView?>,
): DisposableEffectResult = onDispose {
    // Only the flag is set here; the forwarding callbacks installed by createSurfaceView each test
    // isSuperseded first, so results arriving after disposal are ignored.
    surfaceViewOf(surfaceView)?.isSuperseded = true
}

/**
 * Builds the view used by the AndroidView factory: it retires any previous view, resets the shared
 * state to its not-ready values, publishes the new view, applies frame and colour setup, and
 * installs callbacks that forward only while this view is current.
 */
private fun createSurfaceView(
    surfaceView: androidx.compose.runtime.MutableState<GpuEditorSurfaceView?>,
    initialGradingApplied: androidx.compose.runtime.MutableState<Boolean>,
    lastRenderedFrame: androidx.compose.runtime.MutableIntState,
    surfaceReadyCounter: androidx.compose.runtime.MutableIntState,
    onSurfaceViewCreated: ((GpuEditorSurfaceView) -> Unit)?,
    frameWidth: Int,
    frameHeight: Int,
    bayerPattern: Int,
    blackLevel: Int,
    whiteLevel: Int,
    wbR: Float,
    wbG: Float,
    wbB: Float,
    colorMatrix: FloatArray,
    externalRawData: ByteArray?,
    resolvedOutputWidth: Int,
    resolvedOutputHeight: Int,
    resolvedInitialFrameIndex: Int,
    computeHistogram: Boolean,
    computeWaveform: Boolean,
    currentOnHistogramReady: androidx.compose.runtime.State<((HistogramData) -> Unit)?>,
    currentOnWaveformReady: androidx.compose.runtime.State<((WaveformBitmap) -> Unit)?>,
    onSurfaceReady: () -> Unit,
    onRenderError: ((frameIndex: Int, error: String) -> Unit)?,
    context: android.content.Context,
): GpuEditorSurfaceView {
    // Disable the old view's callbacks before replacing it.
    surfaceViewOf(surfaceView)?.apply {
        isSuperseded = true
        this.onSurfaceReady = null
        this.onRenderComplete = null
        this.onRenderError = null
        this.onHistogramComputed = null
        this.onWaveformComputed = null
    }
    // Resetting the counter to 0 makes the LaunchedEffect in GpuEditorSurface skip pushes until
    // the new view reports ready. Clearing the flag makes external raw data upload again for this
    // view.
    setInitialGradingApplied(initialGradingApplied, false)
    setLastRenderedFrame(lastRenderedFrame, -1)
    setSurfaceReadyCounter(surfaceReadyCounter, 0)
    val view = GpuEditorSurfaceView(context)
    // The view is stored before onSurfaceViewCreated runs, so the caller and the LaunchedEffect
    // see the same instance.
    setSurfaceView(surfaceView, view)
    onSurfaceViewCreated?.invoke(view)
    view.setFrameParams(frameWidth, frameHeight, bayerPattern,
        blackLevel, whiteLevel, wbR, wbG, wbB)
    view.setColorMatrix(colorMatrix)
    // Skip the view's own first render when raw data is supplied externally.
    view.setSkipInitialRender(externalRawData != null)
    // Pre-set the initial output size so the first render uses it.
    if (resolvedOutputWidth > 0 && resolvedOutputHeight > 0) {
        // This is skipped when either size is 0; for example, a frameWidth of 0 gives
        // calculatePreviewDimensions a result of (0, 480).
        view.setInitialRenderParams(resolvedInitialFrameIndex, resolvedOutputWidth, resolvedOutputHeight)
    }
    // Compute histogram/waveform after each render when requested.
    view.setComputeHistogramAfterRender(computeHistogram)
    // Both the waveform computation and its display follow the same flag.
    view.setComputeWaveformAfterRender(computeWaveform)
    view.setShowWaveform(computeWaveform)
    // Ignore results from a view that has since been replaced.
    view.onHistogramComputed = { data ->
        if (!view.isSuperseded) currentOnHistogramReadyOf(currentOnHistogramReady)?.invoke(data)
    }
    view.onWaveformComputed = { data ->
        if (!view.isSuperseded) currentOnWaveformReadyOf(currentOnWaveformReady)?.invoke(data)
    }
    // Count ready callbacks and forward them unless this view was replaced.
    view.onSurfaceReady = {
        if (!view.isSuperseded) {
            // The counter is a key of the LaunchedEffect, so each ready event restarts it and
            // pushes all current edits to the view again.
            setSurfaceReadyCounter(surfaceReadyCounter, surfaceReadyCounterOf(surfaceReadyCounter) + 1)
            // GpuEditorSurface passes an empty lambda here, so the counter increment is the only
            // effect at that call site.
            onSurfaceReady()
        }
    }
    view.onRenderComplete = { _ ->
        noOp()
    }
    view.onRenderError = { frameIndex, error ->
        if (!view.isSuperseded) {
            // The error reports the frame index the view gives, which can differ from the
            // composable's current frameIndex.
            onRenderError?.invoke(frameIndex, error)
        }
    }
    return view
}

/** Update crop transform on the GPU renderer. */
private fun applyCropTransform(
    displayRotationDeg: Float,
    cropX: Float,
    cropY: Float,
    cropWidth: Float,
    cropHeight: Float,
    rotation90: Int,
    rotationFine: Float,
    flipHorizontal: Boolean,
    flipVertical: Boolean,
    surfaceView: GpuEditorSurfaceView,
) {
    // Rotation is set apart from the crop transform; GpuEditorSurface always passes 0f.
    surfaceView.setRotation(displayRotationDeg)
    surfaceView.setCropTransform(
        cropX, cropY, cropWidth, cropHeight,
        rotation90, rotationFine,
        flipHorizontal, flipVertical,
    )
}

/** Track container size changes. */
private fun onContainerSizeChanged(containerSize: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.IntSize>, size: IntSize) { setContainerSize(containerSize, size) }

/**
 * Fits the frame's aspect ratio into an 854 by 480 box, trying full height first. For example,
 * 1920x1080 gives an aspect ratio of 1.777…, a width of 853 and so (853, 480). A 2400x1000 frame
 * gives a width of 1152, which is too wide, so the result is (854, 355).
 */
fun calculatePreviewDimensions(width: Int, height: Int): Pair<Int, Int> {
    val maxWidth = 854
    val maxHeight = 480
    
    val aspectRatio = width.toFloat() / height.toFloat()
    
    // Fit to maxHeight first; fall back to maxWidth when the result is too wide
    val previewHeight = maxHeight
    // When height is 0 and width is positive, the ratio is infinite and toInt gives Int.MAX_VALUE,
    // so the else branch returns (854, 0).
    val calculatedWidth = (previewHeight * aspectRatio).toInt()
    
    return if (calculatedWidth <= maxWidth) {
        Pair(calculatedWidth, previewHeight)
    } else {
        // toInt truncates, so the height is rounded down.
        Pair(maxWidth, (maxWidth / aspectRatio).toInt())
    }
}

/**
 * The editor's live preview: a [GpuEditorSurfaceView] that renders [frameIndex] of the open
 * file (or [externalRawData], a DNG's samples) with [editParams], and reports the histogram of
 * each render.
 */
@Composable
fun GpuEditorSurface(
    frameWidth: Int,
    frameHeight: Int,
    bayerPattern: Int,
    blackLevel: Int,
    whiteLevel: Int,
    wbR: Float,
    wbG: Float,
    wbB: Float,
    colorMatrix: FloatArray,
    frameIndex: Int,
    editParams: EditParameters,
    modifier: Modifier = Modifier,
    externalRawData: ByteArray? = null,
    onHistogramReady: ((HistogramData) -> Unit)? = null,
    onSurfaceViewCreated: ((GpuEditorSurfaceView) -> Unit)? = null,
    onRenderError: ((frameIndex: Int, error: String) -> Unit)? = null,
) {
    // These holders outlive each view: the factory and the view callbacks write them, and the
    // LaunchedEffect reads them.
    val surfaceView = remember { mutableStateOf<GpuEditorSurfaceView?>(null) }
    val initialGradingApplied = remember { mutableStateOf(false) }
    val lastRenderedFrame = remember { mutableIntStateOf(-1) }
    val surfaceReadyCounter = remember { mutableIntStateOf(0) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // The factory runs only once per key, so its callbacks read this State to reach the latest
    // onHistogramReady rather than capturing the first one.
    val currentOnHistogramReady = rememberUpdatedState(onHistogramReady)
    // This is always null, so waveform results have nowhere to go.
    val currentOnWaveformReady = rememberUpdatedState<((WaveformBitmap) -> Unit)?>(null)
    // This is recomputed on every composition, but only the factory uses it, so a change reaches
    // the renderer only when the view is recreated.
    val (outputWidth, outputHeight) = calculatePreviewDimensions(frameWidth, frameHeight)

    // Keyed on Unit, this effect runs once when GpuEditorSurface enters composition and is
    // disposed only when it leaves.
    DisposableEffect(Unit) { GpuEditorSurfaceDisposable(surfaceView) }

    // Grading, crop and the frame are pushed together once the surface is ready, and again on
    // every change.
    LaunchedEffect(editParams, frameIndex, surfaceReadyCounterOf(surfaceReadyCounter)) {
        // The view is null until the factory has run for the first time.
        val view = surfaceViewOf(surfaceView) ?: return@LaunchedEffect
        // A count of 0 means the current view has not yet reported ready. createSurfaceView resets
        // it to 0 for each new view.
        if (surfaceReadyCounterOf(surfaceReadyCounter) == 0) return@LaunchedEffect
        val p = editParams
        applyCropTransform(
            0f, p.cropX, p.cropY, p.cropWidth, p.cropHeight,
            p.rotation90, p.rotationFine, p.flipHorizontal, p.flipVertical, view
        )
        // When no curve data is produced, any curves from an earlier edit are cleared.
        p.toCurveData()?.let { view.uploadCurves(it) } ?: view.clearCurves()
        view.setCurveMode(p.curveMode)
        // This single call carries every grading value plus frameIndex and triggers the render.
        // Highlight recovery is passed as 1f or 0f.
        view.setColorGradingAndRender(
            p.brightness, p.contrast, p.saturation, p.vibrance, p.temperature, p.tint,
            p.highlights, p.midtones, p.shadows, p.whites, p.blacks,
            if (p.highlightRecovery) 1f else 0f,
            p.vignetteAmount, p.vignetteRadius, p.vignetteSoftness, p.gamma,
            p.shadowsColor.red, p.shadowsColor.green, p.shadowsColor.blue, p.shadowsColor.intensity,
            p.midtonesColor.red, p.midtonesColor.green, p.midtonesColor.blue, p.midtonesColor.intensity,
            p.highlightsColor.red, p.highlightsColor.green, p.highlightsColor.blue, p.highlightsColor.intensity,
            p.sharpenAmount, p.sharpenRadius, p.sharpenThreshold, p.nlmDenoise, p.chromaDenoise,
            p.grainAmount, p.grainSize, p.caCorrection, p.dehazeStrength, p.localContrast,
            p.hotPixelFilter, p.toneMapStrength, frameIndex
        )
        // This runs once per view, after grading is set. The view was told to skip its own first
        // render when external data exists, so this upload renders the data with the grading
        // already applied.
        if (!initialGradingAppliedOf(initialGradingApplied)) {
            externalRawData?.let { view.setExternalRawDataAndRender(it, frameWidth, frameHeight, frameIndex) }
            setInitialGradingApplied(initialGradingApplied, true)
        }
        // This records the frame index last pushed to the view.
        setLastRenderedFrame(lastRenderedFrame, frameIndex)
    }

    // New raw data or frame size makes a new view, which takes them from the factory and uploads
    // the data once it is ready.
    key(externalRawData, frameWidth, frameHeight) {
        // Changing any key value discards this AndroidView and runs the factory again. That
        // retires the old view and resets the ready counter, so edits reach the new view only
        // after it reports ready.
        AndroidView(
            factory = { context ->
                createSurfaceView(
                    surfaceView, initialGradingApplied, lastRenderedFrame, surfaceReadyCounter,
                    onSurfaceViewCreated, frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel,
                    wbR, wbG, wbB, colorMatrix, externalRawData, outputWidth, outputHeight, frameIndex,
                    computeHistogram = onHistogramReady != null, computeWaveform = false,
                    currentOnHistogramReady, currentOnWaveformReady, onSurfaceReady = {}, onRenderError,
                    context
                )
            },
            modifier = modifier.onSizeChanged { onContainerSizeChanged(containerSize, it) }
        )
    }
}
