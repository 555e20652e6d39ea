/*
 * Negates the drag so content follows the finger: a 10 px rightward drag scrolls back 10 px.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun ScrubScrollBy(listState: LazyListState, dragAmount: Float) {
    listState.scrollBy(-dragAmount)
}
