/*
 * Effect cleanup that clears the cache of whichever surface view the state holds at dispose time.
 */
package com.lanlavel.renderer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Disposable effect for cleaning up the surface view
 */
private class SurfaceViewDisposable(
    private val surfaceView: MutableState<GpuPlayerSurfaceView?>
) : DisposableEffectResult {
    override fun dispose() {
        val view = surfaceView.value
        // Nothing is cleared when no view is set.
        if (view != null) {
            view.clearCache()
        }
    }
}
