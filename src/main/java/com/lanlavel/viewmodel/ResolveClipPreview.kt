/*
 * Switches the preview cache to the given clip, the same call that activeClipPreview makes.
 */
package com.lanlavel.viewmodel

import com.lanlavel.timeline.model.VideoClip

fun TimelineViewModel.resolveClipPreview(clip: VideoClip) { switchPreviewCache(clip) }
