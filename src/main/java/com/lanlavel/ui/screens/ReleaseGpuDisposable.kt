/*
 * Releases GPU ownership held under the "Player" name when a Compose disposable effect is
 * disposed.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanlavel.renderer.GpuOwnership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class ReleaseGpuDisposable : DisposableEffectResult {
    override fun dispose() {
        // Launched in a new coroutine on Dispatchers.Default, so dispose returns without waiting
        // for the release to finish.
        CoroutineScope(Dispatchers.Default).launch {
            GpuOwnership.release("Player")
        }
    }
}
