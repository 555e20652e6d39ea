/*
 * Ends a Compose disposable effect by removing the global layout listener from the decor view and
 * showing the status bars again.
 */
package com.lanlavel

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class DecorListenerDisposeEffect(
    private val decorView: View?,
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        // A null view or controller skips just its own step.
        controller?.show(WindowInsetsCompat.Type.statusBars())
    }
}
