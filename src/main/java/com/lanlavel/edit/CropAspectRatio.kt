package com.lanlavel.edit

/** Aspect ratio the crop is held to; stored by ordinal, so FREE stays first. */
enum class CropAspectRatio {
    FREE
}
