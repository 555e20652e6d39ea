/*
 * Handles one press on a clip: once it is released, it gives haptic feedback, reports the tap,
 * then checks the shared last-tap time to decide whether to also open the clip.
 */
package com.lanlavel.ui.components

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.lanlavel.timeline.model.VideoClip

private suspend fun AwaitPointerEventScope.clipTapGesture(
  haptic: HapticFeedback,
  onClipTap: (String) -> Unit,
  clip: VideoClip,
  onClipOpen: (String) -> Unit,
  lastTapTime: MutableLongState,
) {
  awaitFirstDown(requireUnconsumed = false)
  // A cancelled press returns null, so nothing fires.
  val up = waitForUpOrCancellation()
  if (up != null) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onClipTap(clip.id)
    val now = SystemClock.uptimeMillis()
    // A second tap within 280 ms counts as a double tap and opens the clip.
    if (now - lastTapTime.longValue <= 280L) {
      onClipOpen(clip.id)
      // Zeroing the stored time makes a third quick tap start a new pair instead of opening again.
      lastTapTime.longValue = 0L
    } else {
      lastTapTime.longValue = now
    }
  }
}
