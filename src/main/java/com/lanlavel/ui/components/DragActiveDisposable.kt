/*
 * On disposal, calls the current callback read from State with false, so drag-active is cleared
 * when the effect ends.
 */
package com.lanlavel.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class DragActiveDisposable(
  private val currentOnDragActiveChangeDelegate: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
  override fun dispose() {
    currentOnDragActiveChangeDelegate.value.invoke(false)
  }
}
