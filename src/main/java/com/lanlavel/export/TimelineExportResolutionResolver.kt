package com.lanlavel.export

import com.lanlavel.edit.EditParameters
import com.lanlavel.timeline.model.TimelineProject
import com.lanlavel.timeline.model.VideoClip
import kotlin.math.abs

/**
 * Resolves the final encoder frame size for timeline export.
 *
 * Picks the output aspect ratio from enabled timeline video clips
 * (after crop and rotation). When all enabled clips agree on aspect
 * (within 0.01), that single aspect wins over the project output size.
 * When clips disagree, the project output aspect is the tie-breaker.
 * Then fits that aspect inside the requested resolution as a bounding box.
 *
 * Fitted sizes are even-aligned.
 */
object TimelineExportResolutionResolver {

    fun resolve(
        project: TimelineProject,
        requestedWidth: Int,
        requestedHeight: Int
    ): TimelineResolvedOutput {
        // Non-positive sizes pass through unchanged. Returning here also avoids a division by a
        // zero height below.
        if (requestedWidth <= 0 || requestedHeight <= 0) {
            return TimelineResolvedOutput(
                requestedWidth, requestedHeight,
                requestedWidth, requestedHeight,
                targetAspect = 1f,
                uniformAspect = false
            )
        }

        val enabledSorted = project.videoClips
            .filter { it.enabled }
            .sortedBy { it.sortOrder }

        // With no enabled clips, the requested size is kept and its own aspect is reported as
        // uniform.
        if (enabledSorted.isEmpty()) {
            return TimelineResolvedOutput(
                requestedWidth, requestedHeight,
                requestedWidth, requestedHeight,
                targetAspect = requestedWidth.toFloat() / requestedHeight,
                uniformAspect = true
            )
        }

        // Collect per-clip export-frame aspect (post crop + rotation).
        val clipAspects = enabledSorted.mapNotNull { computeClipExportAspect(it) }

        // Every enabled clip lacked a valid source size, so no clip constrains the aspect.
        if (clipAspects.isEmpty()) {
            return TimelineResolvedOutput(
                requestedWidth, requestedHeight,
                requestedWidth, requestedHeight,
                targetAspect = requestedWidth.toFloat() / requestedHeight,
                uniformAspect = true
            )
        }

        // Check uniformity across ALL enabled clips (within 0.01).
        val firstAspect = clipAspects.first()
        // Clips are compared only with the first one, so two clips up to nearly 0.02 apart can
        // still count as uniform.
        val uniformAspect = clipAspects.all { abs(it - firstAspect) < 0.01f }

        // Decide target aspect:
        //   - Uniform clips → use that clip aspect directly.
        //   - Mixed clips → fall back to the project output size as the tie-breaker.
        val projectAspect = if (project.outputHeight > 0) {
            // A non-positive project height falls back to the first clip's aspect instead of
            // dividing by zero.
            project.outputWidth.toFloat() / project.outputHeight
        } else {
            firstAspect
        }
        val targetAspect = if (uniformAspect) firstAspect else projectAspect

        val requestedAspect = requestedWidth.toFloat() / requestedHeight
        // When the request is already close enough, its exact size is kept so that
        // resolveResolution returns the same object.
        if (abs(requestedAspect - targetAspect) < 0.01f) {
            return TimelineResolvedOutput(
                requestedWidth, requestedHeight,
                requestedWidth, requestedHeight,
                targetAspect, uniformAspect
            )
        }

        val (rw, rh) = fitAspectInBounds(requestedWidth, requestedHeight, targetAspect)
        return TimelineResolvedOutput(
            requestedWidth, requestedHeight,
            rw, rh,
            targetAspect, uniformAspect
        )
    }

    /** Convenience: returns [requested] if unchanged, otherwise ExportResolution.Custom with resolved size. */
    fun resolveResolution(project: TimelineProject, requested: ExportResolution): ExportResolution {
        val r = resolve(project, requested.width, requested.height)
        // Equal dimensions keep the original preset instead of wrapping it in Custom.
        return if (r.resolvedWidth == requested.width && r.resolvedHeight == requested.height) {
            requested
        } else {
            ExportResolution.Custom(r.resolvedWidth, r.resolvedHeight)
        }
    }

    // ---------- internals ----------

    private fun computeClipExportAspect(clip: VideoClip): Float? {
        if (clip.sourceWidth <= 0 || clip.sourceHeight <= 0) return null
        val p: EditParameters = clip.editParameters
        val base = clip.sourceWidth.toFloat() / clip.sourceHeight
        // Account for arbitrary rotation by 90° steps (swaps w/h).
        val rot = ((p.rotation90 % 4) + 4) % 4
        val rOne = when (rot) {
            1, 3 -> 1f / base
            else -> base
        }
        // The crop ratio scales the rotated aspect. For example, 16:9 with a 0.5 x 1.0 crop gives
        // 0.889.
        return if (p.cropEnabled && p.cropWidth > 0f && p.cropHeight > 0f) {
            (p.cropWidth / p.cropHeight) * rOne
        } else {
            rOne
        }
    }

    /**
     * Largest even-dimensioned rectangle of [aspect] that fits inside
     * boundWidth x boundHeight.
     */
    private fun fitAspectInBounds(boundWidth: Int, boundHeight: Int, aspect: Float): Pair<Int, Int> {
        // Clamping to the range 1:20..20:1 keeps the shorter side from collapsing toward zero.
        val a = aspect.coerceIn(0.05f, 20f)
        val boundAspect = boundWidth.toFloat() / boundHeight
        val rawW: Int
        val rawH: Int
        // When the target is wider than the box, width is the limit. For example, a 1920x1080 box
        // at 2.39 gives 1920x803, which aligns to 1920x802.
        if (a >= boundAspect) {
            rawW = boundWidth
            rawH = (boundWidth / a).toInt()
        } else {
            rawH = boundHeight
            rawW = (boundHeight * a).toInt()
        }
        // Even-align dimensions.
        val w = ((rawW / 2) * 2).coerceAtLeast(2)
        val h = ((rawH / 2) * 2).coerceAtLeast(2)
        return w to h
    }
}
