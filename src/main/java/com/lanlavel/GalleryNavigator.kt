package com.lanlavel

/**
 * Holds the list of gallery images for navigation in the editor.
 */
object GalleryNavigator {
    private var items: List<GalleryItem> = emptyList()
    /**
     * -1 marks no current item, so getCurrent() returns null and hasPrevious() is false.
     */
    private var currentIndex: Int = -1
    
    /**
     * Set the gallery items and initial index.
     */
    fun setGallery(files: List<GalleryItem>, startIndex: Int) {
        items = files
        // Out-of-range start is clamped, e.g. startIndex 10 with 3 files gives 2. An empty list
        // gives -1, so hasNext() is also false.
        currentIndex = if (files.isEmpty()) -1 else startIndex.coerceIn(0, files.size - 1)
    }
    
    /**
     * Get the total number of images in the gallery.
     */
    fun getCount(): Int = items.size
    
    /**
     * Get the current index (0-based).
     */
    fun getCurrentIndex(): Int = currentIndex
    
    /**
     * Check if there is a next image available.
     */
    fun hasNext(): Boolean = currentIndex < items.size - 1
    
    /**
     * Check if there is a previous image available.
     */
    fun hasPrevious(): Boolean = currentIndex > 0
    
    /**
     * Navigate to and return the next image item.
     * Returns null if already at the last image.
     */
    fun getNext(): GalleryItem? {
        if (hasNext()) {
            // Advanced before the lookup, so the returned item is the new current one.
            currentIndex++
            return items.getOrNull(currentIndex)
        }
        return null
    }
    
    /**
     * Navigate to and return the previous image item.
     * Returns null if already at the first image.
     */
    fun getPrevious(): GalleryItem? {
        if (hasPrevious()) {
            currentIndex--
            return items.getOrNull(currentIndex)
        }
        return null
    }
    
    /**
     * Get the current item without navigation.
     */
    fun getCurrent(): GalleryItem? = items.getOrNull(currentIndex)
    
    /**
     * Clear the gallery data.
     */
    fun clear() {
        items = emptyList()
        currentIndex = -1
    }
}
