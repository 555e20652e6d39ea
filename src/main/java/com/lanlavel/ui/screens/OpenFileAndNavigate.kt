/*
 * Opens one listed file off the caller's thread and, on success, stores its descriptor, sets the
 * gallery to the current list and then calls the callback. The shared isOpeningFileState flag
 * keeps opens from overlapping: it is set before the coroutine starts and cleared once the open
 * returns, whatever the outcome. On an error or a timeout the code only logs and shows a toast,
 * and the callback is not called.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanlavel.FileDescriptorHolder
import com.lanlavel.GalleryItem
import com.lanlavel.GalleryNavigator
import com.lanlavel.util.FileDescriptorHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenFileAndNavigate(private val coroutineScope: CoroutineScope, private val isOpeningFileState: MutableState<Boolean>, private val context: Context, private val file: GalleryFile, private val fileIndex: Int, private val galleryFilesState: MutableState<List<GalleryFile>>) : ((Uri, String) -> Unit) -> Unit {
    override fun invoke(callback: (Uri, String) -> Unit) {
                // Ignore the request while another file is still being opened
                if (!isOpeningFileState.value) {
                    // Set before launch, so a second tap that arrives before the coroutine runs is
                    // already rejected.
                    isOpeningFileState.value = true
                    coroutineScope.launch {
                        val result = FileDescriptorHelper.openAsync(context, file.uri)
                        // Cleared before the result is handled, so a failed or timed-out open lets
                        // the user try again.
                        isOpeningFileState.value = false
                        when (result) {
                            is FileDescriptorHelper.OpenResult.Success -> {
                                // The descriptor and name are stored before the callback runs.
                                FileDescriptorHolder.set(result.pfd, file.name)
                                // The whole current list becomes the gallery, with fileIndex as
                                // its starting position.
                                GalleryNavigator.setGallery(galleryFilesState.value.map { GalleryItem(it.uri, it.name) }, fileIndex)
                                callback(file.uri, file.name)
                            }
                            is FileDescriptorHelper.OpenResult.Error -> {
                                Log.e("HomeScreen", "Failed to open file: ${result.message}", result.exception)
                                Toast.makeText(context, "Cannot open file: ${result.message}", Toast.LENGTH_SHORT).show()
                            }
                            is FileDescriptorHelper.OpenResult.Timeout -> {
                                Log.e("HomeScreen", "Timeout opening file: ${file.uri}")
                                Toast.makeText(context, "File access timed out. External storage may be slow.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
    }
}
