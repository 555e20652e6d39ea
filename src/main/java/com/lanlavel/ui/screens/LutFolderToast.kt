/*
 * Toasts a LUT folder import's result; importLutFolder calls it on the main thread.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.widget.Toast

fun showLutImportToast(context: Context, count: Int) {
    // A count of zero or below shows the no-files message.
    Toast.makeText(
        context,
        if (count > 0) "Imported $count LUT(s)"
        else "No .cube files found",
        Toast.LENGTH_SHORT
    ).show()
}
