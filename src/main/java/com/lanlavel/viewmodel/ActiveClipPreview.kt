/*
 * Points the preview cache at the given clip by handing it to switchPreviewCache.
 */
package com.lanlavel.viewmodel

import com.lanlavel.timeline.model.VideoClip

fun TimelineViewModel.activeClipPreview(activeClip: VideoClip) { switchPreviewCache(activeClip) }
