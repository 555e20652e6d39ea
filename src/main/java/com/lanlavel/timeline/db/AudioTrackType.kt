/*
 * Names the two kinds of audio track: the MCRAW original or imported.
 */
package com.lanlavel.timeline.db

enum class AudioTrackType { MCRAW_ORIGINAL, IMPORTED }
