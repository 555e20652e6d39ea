/*
 * Lists the direct children of a storage-access tree folder and keeps only files whose name ends
 * in .mcraw. Each kept file becomes a gallery entry that is enriched through the thumbnail cache.
 * The collected list is then published into the UI state, newest first, and the media-loading flag
 * is cleared.
 */
package com.lanlavel.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import com.lanlavel.ThumbnailCache
import com.lanlavel.data.GalleryVideo
import kotlinx.coroutines.flow.update

suspend fun TimelineViewModel.loadMediaItemsFromFolder(folderUri: Uri, context: Context) {
    val videos = mutableListOf<GalleryVideo>()

    try {
        // Children are listed under the tree's own root document, so only direct entries are
        // returned, not the contents of nested folders.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            folderUri,
            DocumentsContract.getTreeDocumentId(folderUri)
        )

        // A null cursor skips the loop and leads to an empty list being published; use closes the
        // cursor even if a row throws.
        context.contentResolver.query(
            childrenUri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
            ),
            null, null, null
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val sizeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
            val modIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)

            while (cursor.moveToNext()) {
                val docId = cursor.getString(idIdx)
                val displayName = cursor.getString(nameIdx)
                val fileSize = cursor.getLong(sizeIdx)
                // When the last-modified column is absent the value is 0, so such files sort after
                // any file with a positive timestamp.
                val lastModified = if (modIdx >= 0) cursor.getLong(modIdx) else 0L

                // The match is case-insensitive, so clip.MCRAW and clip.mcraw both pass; other
                // files are skipped before any URI is built.
                if (!displayName.lowercase().endsWith(".mcraw")) continue

                // The document URI is built within the tree, so it stays under the tree's
                // permission grant.
                val docUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, docId)

                val galleryVideo = GalleryVideo.fromBasicInfo(
                    uri = docUri,
                    displayName = displayName,
                    sizeBytes = fileSize,
                    lastModified = lastModified
                )
                videos.add(ThumbnailCache.enrichWithMetadata(galleryVideo))
            }
        }
    } catch (e: Exception) {
        // The exception is logged and swallowed; the videos gathered before the failure are still
        // published below.
        Log.e("TimelineVM", "Failed to load media items", e)
    }

    // This runs after the try/catch, so the loading flag is cleared even when listing failed.
    _uiState.update {
        it.copy(
            videos = videos.sortedByDescending { v -> v.lastModified },
            isLoadingMedia = false
        )
    }
}
