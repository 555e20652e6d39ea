/*
 * Shows the system bars again when a Compose disposable effect is disposed, so they are visible
 * after it leaves composition.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class WindowInsetsRestoreDisposable(
    private val windowInsetsController: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // A null controller makes dispose do nothing.
        windowInsetsController?.show(
            WindowInsetsCompat.Type.systemBars()
        )
    }
}
