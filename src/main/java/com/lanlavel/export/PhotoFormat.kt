/*
 * Each photo export format carries its file extension, MIME type and user-facing label.
 */
package com.lanlavel.export

enum class PhotoFormat(val extension: String, val mimeType: String, val displayName: String) {
    JPEG("jpg", "image/jpeg", "JPEG"),
    PNG("png", "image/png", "PNG"),
    TIFF("tif", "image/tiff", "TIFF")
}
