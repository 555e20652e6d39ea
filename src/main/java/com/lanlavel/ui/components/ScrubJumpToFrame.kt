/*
 * Same offset math as ScrubAnimateToFrame but jumps instantly; toInt truncates, so 121.5 px
 * becomes 121.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun ScrubJumpToFrame(frame: Int, cellWidthPx: Float, listState: LazyListState) {
    val targetOffset = (frame * cellWidthPx).toInt()
    listState.scrollToItem(0, targetOffset.coerceAtLeast(0))
}
