/*
 * Serves as a Compose effect's cleanup: on dispose it detaches the layout listener from the decor
 * view, then makes the status bars visible again.
 */
package com.lanlavel

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class DecorListenerDisposeEffect2(
    private val decorView: View?,
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // A null view or controller skips only that step.
        decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        controller?.show(WindowInsetsCompat.Type.statusBars())
    }
}
