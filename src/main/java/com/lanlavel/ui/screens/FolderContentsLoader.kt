package com.lanlavel.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import com.lanlavel.PreferencesManager
import com.lanlavel.ThumbnailCache
import com.lanlavel.data.GalleryVideo
import com.lanlavel.decoder.DngDecoder
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.RawFrameData
import com.lanlavel.renderer.PhotoRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFolderInto(context: Context, uri: Uri, galleryFiles: MutableState<List<GalleryFile>>, isLoading: MutableState<Boolean>) {
    val files = loadFolderContents(context, uri)
    galleryFiles.value = files
    // Cleared only after the list is assigned, so loading never ends while the old list shows.
    isLoading.value = false
}

/**
 * The .mcraw and .dng files directly in the picked folder (a document tree), sorted by name, each
 * with its frame size (a clip's from ThumbnailCache, which reads and caches its metadata and
 * thumbnail; 0 when the file can't be read); empty when the folder can't be read.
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
                val (width, height) = if (name.endsWith(".dng", ignoreCase = true)) {
                    withDng(context, documentUri) { it.width to it.height } ?: (0 to 0)
                } else {
                    if (ThumbnailCache.getMetadata(documentUri) == null) ThumbnailCache.getThumbnail(context, documentUri)
                    ThumbnailCache.getMetadata(documentUri).let { (it?.width ?: 0) to (it?.height ?: 0) }
                }
                files.add(GalleryFile(documentUri, name, if (cursor.isNull(2)) 0L else cursor.getLong(2), width, height))
            }
        }
    }.onFailure { Log.e("HomeScreen", "Cannot list $uri", it) }
    files.sortedBy { it.name.lowercase() }
}

/** A listed file as home shows it: ThumbnailCache's metadata, and whether a clip is a burst. */
class HomeEntry(val file: GalleryFile, val video: GalleryVideo, val isBurst: Boolean) {
    val isDng: Boolean get() = file.name.endsWith(".dng", ignoreCase = true)

    fun matches(filter: VideoTypeFilter): Boolean = when (filter) {
        VideoTypeFilter.ALL -> true
        VideoTypeFilter.VIDEO -> !isDng && !isBurst && !video.isTimelapse
        VideoTypeFilter.BURST -> isBurst
        VideoTypeFilter.TIMELAPSE -> video.isTimelapse
    }
}

/** Home's entries for [files], with each file's last-modified time from its provider. */
suspend fun loadHomeEntries(context: Context, files: List<GalleryFile>): List<HomeEntry> = withContext(Dispatchers.IO) {
    files.map { file ->
        val lastModified = DocumentFile.fromSingleUri(context, file.uri)?.lastModified() ?: 0L
        val video = ThumbnailCache.createGalleryVideo(file.uri, file.name, file.size, lastModified)
        val isBurst = !file.name.endsWith(".dng", ignoreCase = true) && runCatching {
            context.contentResolver.openFileDescriptor(file.uri, "r")?.use { pfd ->
                val decoder = NativeDecoder()
                try { decoder.openFd(pfd.fd) && decoder.isBurstFile() } finally { decoder.close() }
            }
        }.getOrNull() == true
        HomeEntry(file, video, isBurst)
    }
}

/** Runs [block] on the opened DNG behind [uri]; null when it can't be opened. */
private fun <T> withDng(context: Context, uri: Uri, block: (DngDecoder) -> T): T? = runCatching {
    context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
        val decoder = DngDecoder()
        try { if (decoder.openFd(pfd.fd)) block(decoder) else null } finally { decoder.close() }
    }
}.onFailure { Log.e("HomeScreen", "Cannot read DNG $uri", it) }.getOrNull()

/** A DNG's thumbnail: PhotoRenderer's picture of its raw data, 256 pixels on the longer side. */
suspend fun dngThumbnail(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    val frame = withDng(context, uri) { dng ->
        dng.rawData?.let {
            RawFrameData(it, dng.width, dng.height, dng.iso, dng.exposureTime, dng.asShotNeutral,
                dng.sensorArrangement, dng.blackLevel, dng.whiteLevel, 0)
        }
    } ?: return@withContext null
    val renderer = PhotoRenderer()
    try {
        val bitmap = (if (renderer.init(frame)) renderer.renderToBitmap() else null) ?: return@withContext null
        val scale = 256f / maxOf(frame.width, frame.height)
        Bitmap.createScaledBitmap(bitmap, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true)
    } finally {
        renderer.release()
    }
}

/** The entries of [filter]'s type, ordered by the stored sort field and order. */
fun List<HomeEntry>.shownAs(
    filter: VideoTypeFilter,
    sortBy: PreferencesManager.SortBy,
    sortOrder: PreferencesManager.SortOrder
): List<HomeEntry> {
    val byField: Comparator<HomeEntry> = when (sortBy) {
        PreferencesManager.SortBy.NAME -> compareBy { it.file.name.lowercase() }
        PreferencesManager.SortBy.DATE -> compareBy { it.video.lastModified }
        PreferencesManager.SortBy.SIZE -> compareBy { it.file.size }
        PreferencesManager.SortBy.DURATION -> compareBy { it.video.durationMs }
    }
    return filter { it.matches(filter) }
        .sortedWith(if (sortOrder == PreferencesManager.SortOrder.DESCENDING) byField.reversed() else byField)
}
