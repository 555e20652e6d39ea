/*
 * Decodes the requested frame on the IO dispatcher through decodeFrameInternal, with no GPU
 * attempt.
 */
package com.lanlavel.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerViewModel.decodeNextFrame(nextFrame: Int) = withContext(Dispatchers.IO) {
    decodeFrameInternal(nextFrame)
}
