/*
 * Decodes frame zero on the IO dispatcher through decodeFrameInternal.
 */
package com.lanlavel.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerViewModel.decodeFirstFrame() = withContext(Dispatchers.IO) {
    decodeFrameInternal(0)
}
