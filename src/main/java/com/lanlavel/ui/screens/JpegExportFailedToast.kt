/*
 * Shows a short toast with the exception's message after a failed JPEG export.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.widget.Toast

internal fun jpegExportFailedToast(context: Context, e: Exception) {
    Toast.makeText(
        context,
        "Export failed: ${e.message}",
        Toast.LENGTH_SHORT
    ).show()
}
