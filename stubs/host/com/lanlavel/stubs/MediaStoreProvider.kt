package com.lanlavel.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the device's media store: under Robolectric nothing answers MediaStore's
 * authority, so this keeps each inserted item (photo or video) as a file under one folder, at
 * its RELATIVE_PATH and DISPLAY_NAME, with its columns, and serves insert, update, query, open and
 * delete. Tests and the start register it; the app's own code never does.
 */
class MediaStoreProvider : ContentProvider() {
    companion object {
        private var root: File? = null
        private val items = mutableMapOf<Long, ContentValues>()

        /** Keeps the media store's files under [folder]. */
        fun register(folder: File) {
            root = folder
            items.clear()
            Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStore.AUTHORITY)
        }

        /** The file behind an item's URI. */
        fun fileOf(uri: Uri): File = items[ContentUris.parseId(uri)]!!.let { values ->
            File(File(root!!, values.getAsString(MediaColumns.RELATIVE_PATH) ?: ""), values.getAsString(MediaColumns.DISPLAY_NAME))
        }

        /** The columns an item has now. */
        fun valuesOf(uri: Uri): ContentValues? = items[ContentUris.parseId(uri)]
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (items.keys.maxOrNull() ?: 0L) + 1
        items[id] = ContentValues(values)
        val item = ContentUris.withAppendedId(uri, id)
        fileOf(item).apply { parentFile!!.mkdirs() }.createNewFile()
        return item
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val item = items[ContentUris.parseId(uri)] ?: return 0
        item.putAll(values)
        return 1
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE)
        val cursor = MatrixCursor(columns)
        val ids = runCatching { listOf(ContentUris.parseId(uri)) }.getOrElse { items.keys.toList() }
        for (id in ids.filter { it in items }) {
            val values = items[id]!!
            val file = fileOf(ContentUris.withAppendedId(uri, id))
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaColumns._ID -> id
                    MediaColumns.SIZE -> file.length()
                    MediaColumns.DATA -> file.absolutePath
                    else -> values.get(column)
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val id = ContentUris.parseId(uri)
        if (id !in items) return 0
        fileOf(uri).delete()
        items.remove(id)
        return 1
    }

    override fun getType(uri: Uri): String? = items[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)
}
