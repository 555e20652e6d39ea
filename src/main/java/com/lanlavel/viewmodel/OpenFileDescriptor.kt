/*
 * Swaps in the descriptor taken from FileDescriptorHolder and opens the decoder on it.
 */
package com.lanlavel.viewmodel

import android.os.ParcelFileDescriptor
import com.lanlavel.FileDescriptorHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerViewModel.openFileDescriptor(): Boolean = withContext(Dispatchers.IO) {
    // The old descriptor is closed and cleared first, so a failed take leaves none held.
    fileDescriptor?.close()
    fileDescriptor = null

    val pfd: ParcelFileDescriptor = FileDescriptorHolder.take().component1() ?: return@withContext false
    fileDescriptor = pfd
    decoder.openFd(pfd.fd)
}
