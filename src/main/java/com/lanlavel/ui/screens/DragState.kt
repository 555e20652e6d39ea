/*
 * Holds whether a drag is active, which video is dragged, and its offset; defaults mean no drag.
 */
package com.lanlavel.ui.screens

import com.lanlavel.data.GalleryVideo

internal data class DragState(
    val isDragging: Boolean = false,
    val video: GalleryVideo? = null,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f
)
