/*
 * Removes the given observer from the owner's lifecycle when this composable leaves composition.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
internal fun ObserverRemovalEffect(
    owner: LifecycleOwner,
    observer: LifecycleEventObserver
) {
    // With the Unit key, the owner and observer from the first composition are the ones removed,
    // even if later arguments differ.
    DisposableEffect(Unit) {
        onDispose {
            owner.lifecycle.removeObserver(observer)
        }
    }
}
