/*
 * Keeps parsed DcpMetadata in one process-wide map, keyed by folder URI text, a slash and the file
 * name. Folder-level reads and removals find their entries by that key prefix.
 */
package com.lanlavel.edit

import android.net.Uri

/**
 * Simple in-memory cache for parsed DCP metadata.
 */
object DcpMetadataCache {
    // Key: folder URI + file name combination
    private val cache = mutableMapOf<String, DcpMetadata>()
    
    private fun makeKey(folderUri: Uri, fileName: String): String {
        return "${folderUri}/${fileName}"
    }
    
    fun get(folderUri: Uri, fileName: String): DcpMetadata? {
        return cache[makeKey(folderUri, fileName)]
    }
    
    fun put(folderUri: Uri, fileName: String, metadata: DcpMetadata) {
        cache[makeKey(folderUri, fileName)] = metadata
    }
    
    fun getAll(folderUri: Uri): List<DcpMetadata> {
        val prefix = "${folderUri}/"
        return cache.filterKeys { it.startsWith(prefix) }.values.toList()
    }
    
    fun getUniqueDevices(folderUri: Uri): List<String> {
        // Entries with a null deviceModel are skipped, and repeated models appear once, in natural
        // string order.
        return getAll(folderUri)
            .mapNotNull { it.deviceModel }
            .distinct()
            .sorted()
    }
    
    fun clear() {
        cache.clear()
    }
    
    fun clearFolder(folderUri: Uri) {
        val prefix = "${folderUri}/"
        cache.keys.removeAll { it.startsWith(prefix) }
    }
}
