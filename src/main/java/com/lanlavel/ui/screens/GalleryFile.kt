/*
 * Value record of a gallery entry; size and dimensions default to zero.
 */
package com.lanlavel.ui.screens

import android.net.Uri

data class GalleryFile(
    val uri: Uri,
    val name: String,
    val size: Long = 0L,
    val width: Int = 0,
    val height: Int = 0
)
