/*
 * Constants are stored by ordinal, so reordering them changes what saved transitions decode to.
 */
package com.lanlavel.timeline.db

enum class TransitionType { NONE, CROSSFADE, DISS_BLACK, DISS_WHITE }
