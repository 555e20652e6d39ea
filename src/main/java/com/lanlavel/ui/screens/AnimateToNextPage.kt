/*
 * Animates the pager forward one page from its current page.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun animateToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
