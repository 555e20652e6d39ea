/*
 * Maps a timeline time or output frame number to the enabled clip covering it and the frame to
 * read from that clip's source. resolveFrame converts a frame number to microseconds for resolve,
 * which scans clips in start order and uses positionToSourceFrame for each clip it reports. When
 * the next clip's transition-in overlaps the covering clip, the result carries both clips and a
 * blend progress.
 */
package com.lanlavel.timeline

import com.lanlavel.timeline.db.TransitionType
import com.lanlavel.timeline.model.VideoClip

class FrameResolver {

    fun resolve(
        timelinePositionUs: Long,
        clips: List<VideoClip>,
        outputFps: Double
    ): ResolvedFrame? {
        if (clips.isEmpty()) return null
        // Indices in the result refer to this filtered, sorted list, not to the caller's list.
        val sorted = clips.filter { it.enabled }.sortedBy { it.timelinePositionUs }

        for (i in sorted.indices) {
            val clip = sorted[i]
            val clipStartUs = clip.timelinePositionUs
            val clipEndUs = clip.timelineEndUs

            // Ranges are half-open, covering the start but not the end; where clips overlap, the
            // first in start order is the one matched.
            if (timelinePositionUs < clipStartUs || timelinePositionUs >= clipEndUs) continue

            val sourceFrame = positionToSourceFrame(timelinePositionUs, clip)

            // Check for transition IN (start) to next clip
            if (i + 1 < sorted.size) {
                val nextClip = sorted[i + 1]
                val transType = nextClip.transitionInType
                if (transType != TransitionType.NONE && nextClip.transitionInDurationUs > 0) {
                    val transStartUs = nextClip.timelinePositionUs
                    val transEndUs = transStartUs + nextClip.transitionInDurationUs
                    // Example: A spans 0 to 2,000,000 us and B starts at 1,500,000 with a
                    // 1,000,000 us transition; at 1,750,000 the progress is 250,000 / 1,000,000 =
                    // 0.25, with A as clip and B as transitionClipB.
                    if (timelinePositionUs >= transStartUs && timelinePositionUs < transEndUs) {
                        val progress = (timelinePositionUs - transStartUs).toFloat() / nextClip.transitionInDurationUs.toFloat()
                        val sourceFrameB = positionToSourceFrame(timelinePositionUs, nextClip)
                        return ResolvedFrame(
                            clipIndex = i,
                            clip = clip,
                            sourceFrame = sourceFrame,
                            isInTransition = true,
                            transitionProgress = progress,
                            transitionType = transType,
                            transitionClipB = nextClip,
                            transitionSourceFrameB = sourceFrameB,
                            transitionClipBIndex = i + 1
                        )
                    }
                }
            }

            // Check for transition IN at clip START, blending from the previous clip
            if (i > 0) {
                val transType = clip.transitionInType
                if (transType != TransitionType.NONE && clip.transitionInDurationUs > 0) {
                    val transStartUs = clip.timelinePositionUs
                    val transEndUs = transStartUs + clip.transitionInDurationUs
                    val prevClip = sorted[i - 1]
                    // Here the previous clip becomes A and this clip B, but only while the time is
                    // still before the previous clip's end.
                    if (timelinePositionUs >= transStartUs && timelinePositionUs < transEndUs && timelinePositionUs < prevClip.timelineEndUs) {
                        val progress = (timelinePositionUs - transStartUs).toFloat() / clip.transitionInDurationUs.toFloat()
                        val prevFrame = positionToSourceFrame(timelinePositionUs, prevClip)
                        return ResolvedFrame(
                            clipIndex = i - 1,
                            clip = prevClip,
                            sourceFrame = prevFrame,
                            isInTransition = true,
                            transitionProgress = progress,
                            transitionType = transType,
                            transitionClipB = clip,
                            transitionSourceFrameB = sourceFrame,
                            transitionClipBIndex = i
                        )
                    }
                }
            }

            // With no transition, the covering clip is returned alone with the default transition
            // fields.
            return ResolvedFrame(clipIndex = i, clip = clip, sourceFrame = sourceFrame)
        }
        // Reached when no enabled clip covers the time, including gaps, times before the first
        // start and an all-disabled list.
        return null
    }

    /**
     * With outputFps 0, frame 0 gives NaN and so position 0, while any positive frame becomes
     * Long.MAX_VALUE and matches no clip.
     */
    fun resolveFrame(
        timelineFrame: Int,
        clips: List<VideoClip>,
        outputFps: Double
    ): ResolvedFrame? {
        // The position is computed before truncation. At 30 fps frame 30 maps to 1_000_000 us.
        val positionUs = (timelineFrame.toLong() * 1_000_000.0 / outputFps).toLong()
        return resolve(positionUs, clips, outputFps)
    }

    private fun positionToSourceFrame(timelinePositionUs: Long, clip: VideoClip): Int {
        val clipPosUs = timelinePositionUs - clip.timelinePositionUs
        // Elapsed source frames scale with speed and are truncated: 500,000 us into a clip at
        // speed 2.0 and 30 fps gives 30 frames.
        val sourceFramesElapsed = (clipPosUs * clip.speed * clip.sourceFps / 1_000_000.0).toInt()
        // The clamp keeps the frame between the clip's in and out points; coerceIn needs
        // effectiveOutFrame to be at least sourceInFrame.
        return (clip.sourceInFrame + sourceFramesElapsed).coerceIn(clip.sourceInFrame, clip.effectiveOutFrame)
    }
}
