/*
 * Embeds a GPU-rendering Android view in Compose and pushes every parameter to it through
 * LaunchedEffect blocks keyed on that parameter. The AndroidView factory builds the view, stores
 * it in surfaceView and turns each readiness signal into an increment of surfaceReadyCounter;
 * effects keyed on that counter then replay frame data, output resolution and grading settings.
 * lastRenderedFrame is the shared state that decides whether a change re-renders the last frame,
 * and in editor mode outputResolutionApplied must become true before frame renders start. The
 * top-level helpers below do the same state access, disposal and view creation over explicitly
 * passed state holders.
 */
package com.lanlavel.renderer

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Each view call in the effects goes through surfaceView?., so while surfaceView is null nothing
 * is sent; the factory's direct setup and the counter-keyed replay effects cover values that
 * changed before the view existed or before it was ready.
 */
@Composable
fun GpuPlayerSurface(
    frameIndex: Int,
    frameWidth: Int,
    frameHeight: Int,
    shaderMode: Int = 1,
    bayerPattern: Int = 0,
    blackLevel: Int = 64,
    whiteLevel: Int = 1023,
    wbR: Float = 1.0f,
    wbG: Float = 1.0f,
    wbB: Float = 1.0f,
    externalRawData: ByteArray? = null,
    outputWidth: Int = 0,
    outputHeight: Int = 0,
    totalFrames: Int = 0,
    isPlaying: Boolean = false,
    isScrubbing: Boolean = false,
    brightness: Float = 0f,
    contrast: Float = 0f,
    saturation: Float = 0f,
    vibrance: Float = 0f,
    temperature: Float = 0f,
    tint: Float = 0f,
    highlights: Float = 0f,
    midtones: Float = 0f,
    shadows: Float = 0f,
    whites: Float = 0f,
    blacks: Float = 0f,
    highlightRecovery: Float = 0f,
    vignetteAmount: Float = 0f,
    vignetteRadius: Float = 0.5f,
    vignetteSoftness: Float = 0.5f,
    gamma: Float = 0f,
    shadowsR: Float = 0f,
    shadowsG: Float = 0f,
    shadowsB: Float = 0f,
    shadowsI: Float = 0f,
    midtonesR: Float = 0f,
    midtonesG: Float = 0f,
    midtonesB: Float = 0f,
    midtonesI: Float = 0f,
    highlightsR: Float = 0f,
    highlightsG: Float = 0f,
    highlightsB: Float = 0f,
    highlightsI: Float = 0f,
    sharpenAmount: Float = 0f,
    sharpenRadius: Float = 2f,
    sharpenThreshold: Float = 0f,
    nlmDenoise: Float = 0f,
    chromaDenoise: Float = 0f,
    temporalDenoise: Float = 0f,
    temporalFrameCount: Int = 8,
    temporalMotionSensitivity: Float = 0.5f,
    grainAmount: Float = 0f,
    grainSize: Float = 0.5f,
    caCorrection: Float = 0f,
    dehazeStrength: Float = 0f,
    localContrast: Float = 0f,
    hotPixelFilter: Float = 0f,
    toneMapStrength: Float = 0f,
    curveMode: Int = 0,
    tonemapMode: Int = 0,
    outputColorSpace: Int = 0,
    hdrMode: Int = 0,
    showClipping: Boolean = false,
    lutData: FloatArray? = null,
    lutSize: Int = 0,
    lutStrength: Float = 1.0f,
    curveData: FloatArray? = null,
    colorMatrix: FloatArray? = null,
    computeHistogram: Boolean = false,
    onHistogramReady: (HistogramData) -> Unit = {},
    cropX: Float = 0f,
    cropY: Float = 0f,
    cropWidth: Float = 1f,
    cropHeight: Float = 1f,
    rotation90: Int = 0,
    rotationFine: Float = 0f,
    flipHorizontal: Boolean = false,
    flipVertical: Boolean = false,
    isEditorMode: Boolean = false,
    displayRotation: Float = 0f,
    modifier: Modifier = Modifier,
    onSurfaceReady: () -> Unit = {},
    onFrameRendered: (Int) -> Unit = {},
    onLutLoaded: (Boolean) -> Unit = {},
    onCurvesLoaded: (Boolean) -> Unit = {},
    onViewCreated: (View) -> Unit = {}
) {
    // Set only inside the AndroidView factory, so every effect must tolerate null here.
    var surfaceView by remember { mutableStateOf<GpuPlayerSurfaceView?>(null) }
    // -1 means no frame has been rendered yet; it is reset to -1 when the video dimensions change,
    // and most re-render paths below check for a value of 0 or more first.
    var lastRenderedFrame by remember { mutableIntStateOf(-1) }
    // Counts readiness signals from the view; effects keyed on it rerun on each one, so a second
    // signal (counter 2) replays settings again.
    var surfaceReadyCounter by remember { mutableIntStateOf(0) }
    // Written by onSizeChanged on the modifier; starts at IntSize.Zero.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Becomes false again when frame dimensions change and is set true only by the
    // output-resolution effect; in editor mode the frame effect will not render while it is false.
    var outputResolutionApplied by remember { mutableStateOf(false) }  // Auto-render only after resolution is set
    
    // Re-render when container size changes (viewport changed)
    LaunchedEffect(containerSize) {
        // Skips the initial zero size and the case where there is no frame to redraw.
        if (containerSize != IntSize.Zero && lastRenderedFrame >= 0) {
            surfaceView?.renderFrame(lastRenderedFrame)
        }
    }
    
    // Pass frame parameters to the surface
    LaunchedEffect(frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB) {
        // The factory applies the same parameters at creation; this covers later changes.
        surfaceView?.setFrameParams(frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
    }
    
    // Reset output resolution state when video dimensions change (new video loaded)
    LaunchedEffect(frameWidth, frameHeight) {
        // Zero dimensions are ignored, so an unloaded or unknown frame size does not clear render
        // state. Flipping outputResolutionApplied changes a key of the frame effect, so it reruns,
        // and with lastRenderedFrame at -1 any frameIndex counts as needing a render.
        if (frameWidth > 0 && frameHeight > 0) {
            android.util.Log.d("GpuPlayerSurface", "Video dimensions changed to ${frameWidth}x${frameHeight}, resetting render state")
            lastRenderedFrame = -1
            outputResolutionApplied = false
        }
    }
    
    // Set external raw data when available
    LaunchedEffect(externalRawData, frameWidth, frameHeight, surfaceReadyCounter) {
        // The readiness counter is a key, so the data is pushed again once the view reports ready,
        // even if the array itself is unchanged.
        if (externalRawData != null && frameWidth > 0 && frameHeight > 0) {
            android.util.Log.d("GpuPlayerSurface", "Setting external raw data: ${frameWidth}x${frameHeight}, ${externalRawData.size} bytes")
            surfaceView?.setExternalRawData(externalRawData, frameWidth, frameHeight)
        }
    }
    
    // Set color matrix
    LaunchedEffect(colorMatrix) {
        // Runs on every colorMatrix change; passing null is forwarded unchanged.
        surfaceView?.setColorMatrix(colorMatrix)
        // Re-render if paused to show the change immediately
        if (lastRenderedFrame >= 0 && !isPlaying) {
            // In editor mode, update the preview caches instead
            if (isEditorMode) {
                // Editor mode refreshes the view's preview caches instead of drawing one frame.
                surfaceView?.updateCaches(true)
            } else {
                surfaceView?.renderFrame(lastRenderedFrame)
            }
        }
    }
    
    // Set output resolution in cache for editor preview when dimensions change
    // Also renders the first frame to avoid blank canvas
    LaunchedEffect(outputWidth, outputHeight, surfaceReadyCounter) {
        // Wait for both surfaceReadyCounter > 0 AND surfaceView to be ready
        if (outputWidth > 0 && outputHeight > 0 && surfaceReadyCounter > 0 && surfaceView != null) {
            // Requires positive output size, a ready signal and a stored view; otherwise nothing
            // here runs and the flag stays false.
            surfaceView?.setOutputResolution(outputWidth, outputHeight)
            // The 32 ms pause sits between setting the resolution and flipping the flag, so the
            // frame effect, which is keyed on the flag, cannot start rendering before it.
            kotlinx.coroutines.delay(32)
            // Mark as applied BEFORE rendering - this enables regular renders
            outputResolutionApplied = true
            android.util.Log.d("GpuPlayerSurface", "Output resolution applied: ${outputWidth}x${outputHeight}")
            // First-frame case in editor mode: render frameIndex, wait 100 ms, then record it so
            // later effects treat a frame as present.
            if (isEditorMode && lastRenderedFrame < 0) {
                android.util.Log.d("GpuPlayerSurface", "Rendering initial frame after output resolution set")
                surfaceView?.renderFrame(frameIndex)
                kotlinx.coroutines.delay(100)
                lastRenderedFrame = frameIndex
            } else if (lastRenderedFrame >= 0 && !isPlaying) {
                surfaceView?.updateCaches(true)
            }
        }
    }
    
    // Apply color grading and re-render the last frame
    LaunchedEffect(
        brightness, contrast, saturation, vibrance, temperature, tint, highlights, midtones, shadows, whites,
        blacks, highlightRecovery, vignetteAmount, vignetteRadius, vignetteSoftness, gamma, shadowsR, shadowsG,
        shadowsB, shadowsI, midtonesR, midtonesG, midtonesB, midtonesI, highlightsR, highlightsG, highlightsB,
        highlightsI, sharpenAmount, sharpenRadius, sharpenThreshold, nlmDenoise, chromaDenoise, temporalDenoise,
        temporalFrameCount, grainAmount, grainSize, caCorrection, dehazeStrength, localContrast, hotPixelFilter,
        toneMapStrength
    ) {
        // Nothing is sent before a first frame exists; the readiness effect below sends the full
        // grading set once the view is ready.
        if (lastRenderedFrame >= 0) {
            surfaceView?.setColorGradingAndRender(
                brightness, contrast, saturation, vibrance, temperature, tint, highlights, midtones, shadows,
                whites, blacks, highlightRecovery, vignetteAmount, vignetteRadius, vignetteSoftness, gamma,
                shadowsR, shadowsG, shadowsB, shadowsI, midtonesR, midtonesG, midtonesB, midtonesI, highlightsR,
                highlightsG, highlightsB, highlightsI, sharpenAmount, sharpenRadius, sharpenThreshold, nlmDenoise,
                chromaDenoise, grainAmount, grainSize, caCorrection, dehazeStrength, localContrast, hotPixelFilter,
                toneMapStrength, lastRenderedFrame
            )
        }
    }
    
    // Apply curve mode
    LaunchedEffect(curveMode) {
        // Unlike the LUT and curve effects, this one and the next three issue no renderFrame call
        // of their own.
        surfaceView?.setCurveMode(curveMode)
    }
    
    // Apply tonemap mode
    LaunchedEffect(tonemapMode) {
        surfaceView?.setTonemapMode(tonemapMode)
    }
    
    // Apply output color space
    LaunchedEffect(outputColorSpace) {
        surfaceView?.setOutputColorSpace(outputColorSpace)
    }
    
    // Apply HDR mode
    LaunchedEffect(hdrMode) {
        surfaceView?.setHdrMode(hdrMode)
    }
    
    // Apply temporal denoising parameters
    LaunchedEffect(temporalDenoise, temporalFrameCount, temporalMotionSensitivity) {
        // Strength and frame count first, then motion sensitivity, then the on/off switch, which
        // is derived from strength: any value above 0 enables it.
        surfaceView?.setTemporalDenoise(temporalDenoise, temporalFrameCount)
        surfaceView?.setTemporalMotionSensitivity(temporalMotionSensitivity)
        surfaceView?.enableTemporalDenoise(temporalDenoise > 0f)
    }
    
    // Enable/disable clipping indicators
    LaunchedEffect(showClipping) {
        // The view takes the clipping flag as an Int, 1 for on and 0 for off.
        surfaceView?.setShowClipping(if (showClipping) 1 else 0)
    }
    
    // Enable/disable highlight recovery
    LaunchedEffect(highlightRecovery > 0f) {
        // The key is the boolean, so the effect reruns only when the value crosses zero: 0 to 0.3
        // runs it, 0.3 to 0.6 does not.
        surfaceView?.setHighlightRecoveryEnabled(highlightRecovery > 0f)
    }
    
    // Apply crop transform when changed
    LaunchedEffect(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical) {
        // With a rendered frame, the transform is applied and that frame redrawn in one call;
        // before that it is only stored.
        if (lastRenderedFrame >= 0) {
            surfaceView?.setCropTransformAndRender(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical, lastRenderedFrame)
        } else {
            surfaceView?.setCropTransform(cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical)
        }
    }
    
    // Re-apply all settings once the surface is ready
    LaunchedEffect(surfaceReadyCounter) {
        // Replays grading, curve and tonemap modes, clipping, highlight recovery, LUT and curves
        // after each readiness signal, following a 16 ms pause.
        if (surfaceReadyCounter > 0 && surfaceView != null) {
            kotlinx.coroutines.delay(16)
            surfaceView?.setColorGrading(
                brightness, contrast, saturation, vibrance, temperature, tint, highlights, midtones, shadows,
                whites, blacks, highlightRecovery, vignetteAmount, vignetteRadius, vignetteSoftness, gamma,
                shadowsR, shadowsG, shadowsB, shadowsI, midtonesR, midtonesG, midtonesB, midtonesI, highlightsR,
                highlightsG, highlightsB, highlightsI, sharpenAmount, sharpenRadius, sharpenThreshold, nlmDenoise,
                chromaDenoise, grainAmount, grainSize, caCorrection, dehazeStrength, localContrast, hotPixelFilter,
                toneMapStrength
            )
            surfaceView?.setCurveMode(curveMode)
            surfaceView?.setTonemapMode(tonemapMode)
            surfaceView?.setShowClipping(if (showClipping) 1 else 0)
            surfaceView?.setHighlightRecoveryEnabled(highlightRecovery > 0f)
            if (lutData != null && lutSize > 0) {
                // The empty callback means this replay neither reports through onLutLoaded nor
                // re-renders.
                surfaceView?.uploadLut(lutData, lutSize) { }
                surfaceView?.setLutStrength(lutStrength)
            }
            // Only a 1024-element curve array is uploaded, the same size check as the curve effect
            // below.
            if (curveData != null && curveData.size == 1024) {
                surfaceView?.uploadCurves(curveData) { }
            }
        }
    }
    
    // Upload 3D LUT when changed - auto triggers re-render
    LaunchedEffect(lutData, lutSize) {
        // A non-null lutData with lutSize 0 matches neither branch, so nothing changes.
        if (lutData != null && lutSize > 0) {
            // The callback reads lastRenderedFrame through state when it runs, so it sees the
            // value at completion, not at launch.
            surfaceView?.uploadLut(lutData, lutSize) { success ->
                onLutLoaded(success)
                // Auto re-render when paused to show LUT effect
                if (success && lastRenderedFrame >= 0 && !isPlaying) {
                    surfaceView?.renderFrame(lastRenderedFrame)
                }
            }
        } else if (lutData == null) {
            // Clear LUT when removed
            surfaceView?.clearLut()
            // Auto re-render when paused to remove LUT effect
            if (lastRenderedFrame >= 0 && !isPlaying) {
                surfaceView?.renderFrame(lastRenderedFrame)
            }
        }
    }
    
    // Update LUT strength - auto triggers re-render
    LaunchedEffect(lutStrength) {
        // Forwarded on every change; the redraw happens only when paused with a frame present.
        surfaceView?.setLutStrength(lutStrength)
        // Auto re-render when paused to show strength change
        if (lastRenderedFrame >= 0 && !isPlaying) {
            surfaceView?.renderFrame(lastRenderedFrame)
        }
    }

    // Remembered across recompositions so the 50 ms throttle below compares against the previous
    // upload.
    var lastCurveUploadTime by remember { mutableLongStateOf(0L) }

    // Upload tone curves when changed - auto triggers re-render
    LaunchedEffect(curveData) {
        // Example: last upload at 1000 ms, now 1020 ms, gap 20 < 50, so wait 30 ms and record
        // about 1050. A newer curveData restarts this effect and cancels the waiting coroutine, so
        // rapid edits upload only the latest array.
        if (curveData != null && curveData.size == 1024) {
            // Throttle uploads to at most one every 50 ms
            val now = System.currentTimeMillis()
            val timeSinceLastUpload = now - lastCurveUploadTime
            if (timeSinceLastUpload < 50) {
                kotlinx.coroutines.delay(50 - timeSinceLastUpload)
            }
            lastCurveUploadTime = System.currentTimeMillis()
            surfaceView?.uploadCurves(curveData) { success ->
                onCurvesLoaded(success)
                // Auto re-render when paused to show curve change
                if (success && lastRenderedFrame >= 0 && !isPlaying) {
                    surfaceView?.renderFrame(lastRenderedFrame)
                }
            }
        } else if (curveData == null) {
            // Clear curves when removed
            surfaceView?.clearCurves()
            // Auto re-render when paused
            if (lastRenderedFrame >= 0 && !isPlaying) {
                surfaceView?.renderFrame(lastRenderedFrame)
            }
        }
    }
    
    // Changes whenever one of the listed color parameters changes
    val colorParamsVersion = remember(
        contrast, brightness, saturation, vibrance, temperature, tint, highlights, shadows, whites, blacks,
        gamma, shadowsR, shadowsG, shadowsB, shadowsI, midtonesR, midtonesG, midtonesB, midtonesI,
        highlightsR, highlightsG, highlightsB, highlightsI, vignetteAmount, vignetteRadius, vignetteSoftness,
        sharpenAmount, sharpenRadius, chromaDenoise, grainAmount, grainSize, lutStrength,
        lutData?.hashCode(), curveData?.hashCode()
    ) {
        System.currentTimeMillis()
    }
    
    // Compute histogram when requested and when color parameters change
    LaunchedEffect(computeHistogram, colorParamsVersion) {
        // Waits 30 ms after the change before requesting the histogram.
        if (computeHistogram && lastRenderedFrame >= 0) {
            // Small delay to ensure render complete
            kotlinx.coroutines.delay(30)
            surfaceView?.computeHistogram { histogramData ->
                onHistogramReady(histogramData)
            }
        }
    }
    
    // Compute histogram once the first frame has been rendered
    LaunchedEffect(computeHistogram, lastRenderedFrame >= 0) {
        // Runs when the first frame has been rendered, whatever its index.
        if (computeHistogram && lastRenderedFrame >= 0) {
            // Keyed on the boolean, so this fires when lastRenderedFrame goes from -1 to any
            // index, not on every frame.
            kotlinx.coroutines.delay(50)
            surfaceView?.computeHistogram { histogramData ->
                onHistogramReady(histogramData)
            }
        }
    }
    
    // Also compute histogram periodically during playback when enabled
    LaunchedEffect(computeHistogram, isPlaying) {
        // The loop ends only when computeHistogram or isPlaying changes, which cancels the
        // coroutine at one of its delays.
        if (computeHistogram && isPlaying) {
            // Compute histogram every ~150ms during playback
            kotlinx.coroutines.delay(150)
            while (true) {
                if (lastRenderedFrame >= 0) {
                    surfaceView?.computeHistogram { histogramData ->
                        onHistogramReady(histogramData)
                    }
                }
                kotlinx.coroutines.delay(150)  // ~6-7 Hz refresh rate
            }
        }
    }
    
    // Render when frame changes (for preview-style scrubbing)
    // In editor mode, wait for outputResolutionApplied before rendering
    // Note: frameIndex is used as the key so LaunchedEffect restarts on frame change
    LaunchedEffect(frameIndex, surfaceReadyCounter, isPlaying, isScrubbing, outputResolutionApplied) {
        // Outside editor mode rendering is always allowed; in editor mode it waits for the output
        // resolution.
        val canRender = !isEditorMode || outputResolutionApplied
        // A frame equal to the last rendered one is skipped, so a rerun caused by another key does
        // not redraw it.
        val needsRendering = frameIndex != lastRenderedFrame
        
        if (surfaceView != null && surfaceReadyCounter > 0 && canRender && needsRendering) {
            // Logs frame 0 and every 30th frame, for example 30, 60, 90.
            if (frameIndex == 0 || frameIndex % 30 == 0) {  // Log less frequently
                android.util.Log.d("GpuPlayerSurface", "Rendering frame: $frameIndex (surfaceReady: $surfaceReadyCounter, scrubbing: $isScrubbing)")
            }
            // The scrubbing path needs a known total; with totalFrames 0 a normal render is used
            // instead.
            if (isScrubbing && totalFrames > 0) {
                surfaceView?.renderFrameScrubbing(frameIndex, totalFrames)
            } else {
                surfaceView?.renderFrame(frameIndex)
            }
            // Recorded right after the call is issued, which enables the paused re-render paths
            // above.
            lastRenderedFrame = frameIndex
        }
    }
    
    // Signal scrubbing end when not scrubbing
    LaunchedEffect(isScrubbing) {
        // Only the transition to not scrubbing, or an initial false, sends the end signal.
        if (!isScrubbing) {
            surfaceView?.endScrubbing()
        }
    }
    
    // Disable preview mode
    LaunchedEffect(Unit) {
        // Unit key: runs once when this composable enters composition.
        surfaceView?.setPreviewMode(false)
    }
    
    // Continuous render during playback
    LaunchedEffect(frameIndex, isPlaying) {
        // During playback each frame change is rendered on the IO dispatcher; indexes at or past
        // the total are skipped, for example frame 240 when totalFrames is 240.
        if (isPlaying && totalFrames > 0) {
            withContext(Dispatchers.IO) {
                if (frameIndex < totalFrames) {
                    surfaceView?.renderFrame(frameIndex)
                }
            }
        }
    }
    
    // Cleanup on composition disposal to prevent resource leaks
    DisposableEffect(Unit) {
        // Releases whichever view surfaceView holds when the composable leaves composition.
        onDispose {
            surfaceView?.release()
        }
    }
    
    // The factory runs once per view instance; update runs on recomposition and only applies
    // rotation.
    AndroidView(
        factory = { context ->
            GpuPlayerSurfaceView(context, shaderMode, isEditorMode).apply {
                // Initial parameters go straight to the new view because the keyed effects only
                // reach it through surfaceView.
                setFrameParams(frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
                setColorMatrix(colorMatrix)
                // Each completed render is reported to the caller with its frame index.
                this.onRenderComplete = onFrameRendered
                // Readiness increments the counter first, restarting every effect keyed on it,
                // then notifies the caller.
                this.onSurfaceReady = {
                    surfaceReadyCounter++
                    onSurfaceReady()
                }
                // Writing the state makes the view visible to all effects that later run or rerun.
                surfaceView = this
                onViewCreated(this)
            }
        },
        modifier = modifier.onSizeChanged { containerSize = it },
        update = { view ->
            // Update display rotation for viewport transform
            view.setRotation(displayRotation)
        }
    )
}

// Helpers for the GpuPlayerSurface composable: small no-op callbacks, getters and setters
// for the surface's remembered state, the disposal effect, and the factory that creates
// and wires the GPU surface view.

fun ignoreHistogram(@Suppress("UNUSED_PARAMETER") histogram: HistogramData) {}

/**
 * No-op matching the shape of the () -> Unit callbacks such as onSurfaceReady.
 */
fun doNothing() {}

/**
 * No-op for Int callbacks such as onFrameRendered.
 */
fun ignoreInt(@Suppress("UNUSED_PARAMETER") value: Int) {}

/**
 * No-op for Boolean callbacks such as onLutLoaded.
 */
fun ignoreBoolean(@Suppress("UNUSED_PARAMETER") value: Boolean) {}

/**
 * Same no-op as ignoreBoolean under another name, for callbacks such as onCurvesLoaded.
 */
fun ignoreBooleanChange(@Suppress("UNUSED_PARAMETER") value: Boolean) {}

/**
 * No-op for the onViewCreated callback.
 */
fun ignoreView(@Suppress("UNUSED_PARAMETER") view: View) {}

/**
 * Reads the state value, so a read during composition is tracked by the snapshot system.
 */
fun getSurfaceView(surfaceView: MutableState<GpuPlayerSurfaceView?>): GpuPlayerSurfaceView? = surfaceView.value

/**
 * Writing the state notifies readers of surfaceView.
 */
fun setSurfaceView(surfaceView: MutableState<GpuPlayerSurfaceView?>, view: GpuPlayerSurfaceView) {
    surfaceView.value = view
}

/**
 * Reads intValue, avoiding boxing of the Int.
 */
fun getLastRenderedFrame(lastRenderedFrame: MutableIntState): Int = lastRenderedFrame.intValue

/**
 * Writing -1 here marks that no frame has been rendered, as in the composable.
 */
private fun setLastRenderedFrame(lastRenderedFrame: MutableIntState, value: Int) {
    lastRenderedFrame.intValue = value
}

/**
 * Returns the readiness count; 0 means no ready signal yet.
 */
fun getSurfaceReadyCounter(surfaceReadyCounter: MutableIntState): Int = surfaceReadyCounter.intValue

/**
 * Any new value restarts effects that use the counter as a key.
 */
private fun setSurfaceReadyCounter(surfaceReadyCounter: MutableIntState, value: Int) {
    surfaceReadyCounter.intValue = value
}

/**
 * IntSize.Zero means no size has been measured.
 */
fun getContainerSize(containerSize: MutableState<IntSize>): IntSize = containerSize.value

/**
 * Plain state write; no comparison with the previous size.
 */
private fun setContainerSize(containerSize: MutableState<IntSize>, size: IntSize) {
    containerSize.value = size
}

/**
 * Reads the flag that gates editor-mode rendering.
 */
fun getOutputResolutionApplied(outputResolutionApplied: MutableState<Boolean>): Boolean = outputResolutionApplied.value

/**
 * Setting true in editor mode lets the frame effect render.
 */
fun setOutputResolutionApplied(outputResolutionApplied: MutableState<Boolean>, value: Boolean) {
    outputResolutionApplied.value = value
}

/**
 * Time in milliseconds of the last curve upload, 0 before any upload.
 */
fun getLastCurveUploadTime(lastCurveUploadTime: MutableLongState): Long = lastCurveUploadTime.longValue

/**
 * Stores the timestamp used for the 50 ms curve-upload throttle.
 */
fun setLastCurveUploadTime(lastCurveUploadTime: MutableLongState, value: Long) {
    lastCurveUploadTime.longValue = value
}

/**
 * Handles cleanup when the composable leaves composition.
 */
fun DisposableEffectScope.createDisposableEffect(surfaceView: MutableState<GpuPlayerSurfaceView?>): DisposableEffectResult {
    // The state is read inside onDispose, so the view stored at disposal time is the one released.
    return onDispose {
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
    // Same setup as the inline factory, except that onSurfaceReady is attached before
    // onRenderComplete.
    return GpuPlayerSurfaceView(
        context,
        shaderMode,
        isEditorMode
    ).apply {
        setFrameParams(frameWidth, frameHeight, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB)
        setColorMatrix(colorMatrix)
        // Increments intValue directly, so effects keyed on the counter rerun before the caller is
        // notified.
        this.onSurfaceReady = {
            surfaceReadyCounter.intValue++
            onSurfaceReady()
        }
        this.onRenderComplete = onFrameRendered
        // The view is stored in state before onViewCreated runs, so the callback can already rely
        // on it.
        setSurfaceView(surfaceView, this)
        onViewCreated(this)
    }
}

/**
 * Applies the current display rotation to the GPU surface view.
 */
fun applyRotation(surfaceView: GpuPlayerSurfaceView, displayRotation: Float) {
    // View.setRotation takes degrees and turns the view around its pivot.
    surfaceView.setRotation(displayRotation)
}

/**
 * Records the current container size.
 */
private fun onContainerSizeChanged(containerSize: MutableState<IntSize>, size: IntSize) {
    // Forwards to the private setter, which writes the state without comparing sizes.
    setContainerSize(containerSize, size)
}
