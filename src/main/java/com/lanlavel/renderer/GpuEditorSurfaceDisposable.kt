/*
 * When the Compose effect ends, this marks the held surface view as superseded, nulls its five
 * callbacks and clears its cache.
 */
package com.lanlavel.renderer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Disposable effect result for [GpuEditorSurfaceView] cleanup.
 */
internal class GpuEditorSurfaceDisposable(
    private val surfaceViewDelegate: MutableState<GpuEditorSurfaceView?>
) : DisposableEffectResult {
    override fun dispose() {
        // If the state holds null, dispose does nothing.
        surfaceViewDelegate.value?.apply {
            isSuperseded = true
            onSurfaceReady = null
            onRenderComplete = null
            onRenderError = null
            onHistogramComputed = null
            onWaveformComputed = null
            clearCache()
        }
    }
}
