/*
 * Installs a once-keyed disposable effect whose disposal does nothing.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun NoOpDisposeEffect() {
    DisposableEffect(Unit) {
        onDispose { }
    }
}
