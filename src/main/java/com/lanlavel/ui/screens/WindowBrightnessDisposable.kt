package com.lanlavel.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class WindowBrightnessDisposable(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.let { w ->
            val layoutParams = w.attributes
            // A negative value hands brightness control back to the system
            layoutParams.screenBrightness = -1f
            // Assigning attributes back is what applies the brightness change; a null window is
            // left untouched.
            w.attributes = layoutParams
        }
    }
}
