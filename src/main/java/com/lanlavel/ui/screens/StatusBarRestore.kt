/*
 * Re-shows the system status bars when a Compose DisposableEffect that returns this object leaves
 * composition or restarts on new keys.
 */
package com.lanlavel.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Restores status bar visibility when the effect is disposed. */
class StatusBarRestore(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // A null window makes dispose do nothing.
        window?.let {
            WindowCompat.getInsetsController(it, it.decorView)
                .show(WindowInsetsCompat.Type.statusBars())
        }
    }
}
