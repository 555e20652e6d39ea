package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFolderInto(context: Context, uri: Uri, galleryFiles: MutableState<List<GalleryFile>>, isLoading: MutableState<Boolean>) {
    val files = loadFolderContents(context, uri)
    galleryFiles.value = files
    // Cleared only after the list is assigned, so loading never ends while the old list shows.
    isLoading.value = false
}

/**
 * The .mcraw and .dng files directly in the picked folder (a document tree), sorted by name;
 * empty when the folder can't be read.
 */
suspend fun loadFolderContents(context: Context, uri: Uri): List<GalleryFile> = withContext(Dispatchers.IO) {
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
    val columns = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE
    )
    val files = mutableListOf<GalleryFile>()
    runCatching {
        context.contentResolver.query(childrenUri, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(1) ?: continue
                if (!name.endsWith(".mcraw", ignoreCase = true) && !name.endsWith(".dng", ignoreCase = true)) continue
                val documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))
                files.add(GalleryFile(documentUri, name, if (cursor.isNull(2)) 0L else cursor.getLong(2)))
            }
        }
    }.onFailure { Log.e("HomeScreen", "Cannot list $uri", it) }
    files.sortedBy { it.name.lowercase() }
}
