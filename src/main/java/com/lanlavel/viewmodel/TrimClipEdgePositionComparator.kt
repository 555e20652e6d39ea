/*
 * Orders video clips by timelinePositionUs, smallest first; equal positions compare as ties.
 */
package com.lanlavel.viewmodel

import com.lanlavel.timeline.model.VideoClip

class TrimClipEdgePositionComparator : Comparator<VideoClip> {
    override fun compare(a: VideoClip, b: VideoClip): Int = a.timelinePositionUs.compareTo(b.timelinePositionUs)
}
