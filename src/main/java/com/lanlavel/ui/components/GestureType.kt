/*
 * A closed set of gesture results, each with its own payload; None means no gesture, so a when
 * needs no else.
 */
package com.lanlavel.ui.components

sealed class GestureType {
    data class Volume(val value: Float) : GestureType()
    data class Brightness(val value: Float) : GestureType()
    data class DoubleTapSeek(val isForward: Boolean, val seconds: Int) : GestureType()
    data class DoubleTapPlayPause(val isPlaying: Boolean) : GestureType()
    data object None : GestureType()
}
