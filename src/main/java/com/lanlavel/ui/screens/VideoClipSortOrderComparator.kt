package com.lanlavel.ui.screens

import com.lanlavel.timeline.model.VideoClip
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders video clips by their sort order. */
class VideoClipSortOrderComparator<T> : Comparator<T> {
    /**
     * Elements that are not VideoClip throw ClassCastException. Equal sortOrder gives 0, so a
     * stable sort keeps their input order.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as VideoClip).sortOrder, (b as VideoClip).sortOrder)
}
