/*
 * Keeps up to ten DcpData entries by file name in access order and evicts the least recently used
 * one. All methods synchronise on the object.
 */
package com.lanlavel.edit

object DcpDataCache {
    private const val MAX_CACHE_SIZE = 10
    private val cache = LinkedHashMap<String, DcpData>()

    @Synchronized
    fun get(fileName: String): DcpData? {
        // Re-insert so the entry becomes the most recently used
        val data = cache.remove(fileName)
        if (data != null) {
            cache[fileName] = data
        }
        return data
    }

    @Synchronized
    fun put(fileName: String, data: DcpData) {
        // Replacing an existing key never evicts. The first key is the least recently read or
        // written.
        if (cache.size >= MAX_CACHE_SIZE && !cache.containsKey(fileName)) {
            val oldestKey = cache.keys.first()
            cache.remove(oldestKey)
        }
        cache[fileName] = data
    }

    @Synchronized
    fun clear() {
        cache.clear()
    }
}
