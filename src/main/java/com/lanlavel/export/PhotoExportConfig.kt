/*
 * Immutable settings for exporting one photo, defaulting to 8-bit JPEG at quality 95 with metadata
 * embedded.
 */
package com.lanlavel.export

import android.net.Uri

data class PhotoExportConfig(
    val format: PhotoFormat = PhotoFormat.JPEG,
    val quality: Int = 95,
    val bitDepth: BitDepth = BitDepth.BIT_8,
    val embedMetadata: Boolean = true,
    val outputUri: Uri? = null,
    val sourceFileName: String? = null
)
