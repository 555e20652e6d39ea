/*
 * Removes a lifecycle observer from its owner when a Compose disposable effect ends, so the
 * observer no longer gets lifecycle events.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverRemovalDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // The owner and observer are fixed at construction.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
