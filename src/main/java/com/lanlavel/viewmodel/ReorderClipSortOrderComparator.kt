/*
 * Sorts video clips by sortOrder ascending; clips that share a sortOrder compare as zero.
 */
package com.lanlavel.viewmodel

import com.lanlavel.timeline.model.VideoClip

class ReorderClipSortOrderComparator : Comparator<VideoClip> {
    override fun compare(a: VideoClip, b: VideoClip): Int = a.sortOrder.compareTo(b.sortOrder)
}
