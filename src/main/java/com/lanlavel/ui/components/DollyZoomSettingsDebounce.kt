package com.lanlavel.ui.components

import androidx.compose.runtime.MutableFloatState
import com.lanlavel.edit.EditParameters
import kotlin.math.abs
import kotlinx.coroutines.delay

// Commits dolly zoom settings after a short delay, only when they differ from the stored parameters.
suspend fun dollyZoomSettingsDebounce(
  params: EditParameters,
  onDollyZoomSettingsChange: (Float, Float) -> Unit,
  dollyZoomAmount: MutableFloatState,
  dollyZoomDuration: MutableFloatState,
) {
  // The 0.001 tolerance absorbs float rounding, so equal settings are not committed again.
  if (abs(dollyZoomAmount.floatValue - params.dollyZoomAmount) > 0.001f ||
    abs(dollyZoomDuration.floatValue - params.dollyZoomDuration) > 0.001f
  ) {
    delay(120)
    // Both values are read after the delay, committing the newest pair together.
    onDollyZoomSettingsChange(dollyZoomAmount.floatValue, dollyZoomDuration.floatValue)
  }
}
