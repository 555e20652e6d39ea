package com.lanlavel.ui.components

import androidx.compose.runtime.MutableFloatState
import com.lanlavel.timeline.model.VideoClip
import kotlinx.coroutines.delay

// Waits briefly before committing an edited transition duration, so slider drags are debounced.
suspend fun transitionDurationDebounce(
  transitionTargetClip: VideoClip,
  onTransitionDurationChange: (Long) -> Unit,
  durationSeconds: MutableFloatState,
) {
  // Stored microseconds become seconds for comparison with the slider, e.g. 1_500_000 µs becomes
  // 1.5f.
  val currentSeconds = transitionTargetClip.transitionInDurationUs / 1_000_000f
  // Exact float equality, so an unchanged value never triggers a commit.
  if (durationSeconds.floatValue == currentSeconds) return
  delay(300)
  // Reads the state after the delay so the latest drag value is committed. If cancelled during the
  // delay, nothing is committed.
  onTransitionDurationChange((durationSeconds.floatValue * 1_000_000).toLong())
}
