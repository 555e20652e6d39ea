package com.lanlavel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.lanlavel.EditParametersHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun EditCleanupEffect() {
    DisposableEffect(Unit) {
        onDispose {
            // Dropped at once, before whatever opens next (a re-edit hands its job's in afresh)
            EditParametersHolder.clear()
            // A new scope is not tied to the composition, so cleanup still runs after dispose.
            CoroutineScope(Dispatchers.Default).launch {
                cleanupEditScreen()
            }
        }
    }
}

/**
 * Gives the GPU back when the editor closes; its parameters were dropped on dispose, so that the
 * next file opened starts from its own saved session or the defaults.
 */
private suspend fun cleanupEditScreen() {
    releaseEditGpu()
}
