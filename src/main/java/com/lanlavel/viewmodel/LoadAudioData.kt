/*
 * Loads the decoder's audio on the IO dispatcher, returning whatever loadAudio gives, which may be
 * null.
 */
package com.lanlavel.viewmodel

import com.lanlavel.decoder.AudioData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerViewModel.loadAudioData(): AudioData? = withContext(Dispatchers.IO) {
    decoder.loadAudio()
}
