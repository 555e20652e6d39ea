/*
 * Holds one lookup result: the clip and source frame to show, plus, when blending, the second
 * clip, its frame, progress and transition type.
 */
package com.lanlavel.timeline

import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.VideoClip

data class ResolvedFrame(
    val clipIndex: Int,
    val clip: VideoClip,
    val sourceFrame: Int,
    val isInTransition: Boolean = false,
    val transitionProgress: Float = 0f,
    val transitionType: TransitionType = TransitionType.NONE,
    val transitionClipB: VideoClip? = null,
    val transitionSourceFrameB: Int = 0,
    val transitionClipBIndex: Int = -1
)
