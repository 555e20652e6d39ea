/*
 * Shows a long toast with the saved JPEG's name under the Pictures/Lanlavel/Stacked folder.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.widget.Toast

internal fun jpegSavedToast(context: Context, savedPath: String) {
    Toast.makeText(
        context,
        "Saved to Pictures/Lanlavel/Stacked/$savedPath",
        Toast.LENGTH_LONG
    ).show()
}
