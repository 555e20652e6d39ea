/*
 * Orders gallery videos newest first by comparing b's lastModified against a's.
 */
package com.lanlavel.viewmodel

import com.lanlavel.data.GalleryVideo

class LastModifiedDescendingComparator<T> : Comparator<GalleryVideo> {
    override fun compare(a: GalleryVideo, b: GalleryVideo): Int {
        return compareValues(b.lastModified, a.lastModified)
    }
}
