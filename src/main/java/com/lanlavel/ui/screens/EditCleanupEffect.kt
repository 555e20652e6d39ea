package com.lanlavel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun EditCleanupEffect() {
    DisposableEffect(Unit) {
        onDispose {
            // A new scope is not tied to the composition, so cleanup still runs after dispose.
            CoroutineScope(Dispatchers.Default).launch {
                cleanupEditScreen()
            }
        }
    }
}

/** Gives the GPU back when the editor closes. */
private suspend fun cleanupEditScreen() {
    releaseEditGpu()
}
