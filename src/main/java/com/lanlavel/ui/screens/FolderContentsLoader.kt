package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

private suspend fun loadFolderInto(context: Context, uri: Uri, galleryFiles: MutableState<List<GalleryFile>>, isLoading: MutableState<Boolean>) {
    val files = loadFolderContents(context, uri)
    galleryFiles.value = files
    // Cleared only after the list is assigned, so loading never ends while the old list shows.
    isLoading.value = false
}
