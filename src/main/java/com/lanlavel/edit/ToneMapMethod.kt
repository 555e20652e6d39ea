package com.lanlavel.edit

/** Tone mapping applied to the graded image; stored by ordinal, so NONE stays first. */
enum class ToneMapMethod {
    NONE,
    FILMIC
}
