/*
 * Wraps a frame prefetch as a suspend lambda taking a CoroutineScope; the surface view is read
 * from Compose state when the lambda runs, not when it is built.
 */
package com.lanlavel.renderer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda coroutine for prefetching frames
 */
private class PrefetchFramesLambda(
    private val frameIndex: Int,
    private val totalFrames: Int,
    private val surfaceView: MutableState<GpuPlayerSurfaceView?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val view = surfaceView.value
        // With no view set, no prefetch happens.
        if (view != null) {
            view.prefetchFrames(frameIndex, totalFrames, true)
        }
    }
}
