/*
 * Smoothly scrolls inside item 0 to frame times cell width, never below 0; frame 3 at 40.5 px
 * gives 121.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun ScrubAnimateToFrame(frame: Int, cellWidthPx: Float, listState: LazyListState) {
    val targetOffset = (frame * cellWidthPx).toInt()
    listState.animateScrollToItem(0, targetOffset.coerceAtLeast(0))
}
