package com.lanlavel

import android.net.Uri

/**
 * A gallery item with its URI and display name.
 */
data class GalleryItem(
    val uri: Uri,
    val name: String
)
