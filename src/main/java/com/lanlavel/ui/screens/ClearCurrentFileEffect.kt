/*
 * On leaving composition, clears StorageStateManager's current file; the Unit key means the effect
 * never restarts on recomposition.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.lanlavel.storage.StorageStateManager

@Composable
internal fun ClearCurrentFileEffect() {
    DisposableEffect(Unit) {
        onDispose {
            StorageStateManager.clearCurrentFile()
        }
    }
}
