/*
 * Names which part of a selection a drag grabbed, or none.
 */
package com.lanlavel.ui.components

internal enum class SelectionDragHandle { NONE, LEFT_EDGE, RIGHT_EDGE, BODY }
