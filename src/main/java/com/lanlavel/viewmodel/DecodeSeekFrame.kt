/*
 * Decodes a seek target on IO, trying decodeFrameGpu first and falling back to decodeFrameInternal
 * when it yields null.
 */
package com.lanlavel.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerViewModel.decodeSeekFrame(targetFrame: Int) = withContext(Dispatchers.IO) {
    decodeFrameGpu(targetFrame) ?: decodeFrameInternal(targetFrame)
}
