/*
 * Toasts a DCP folder import's result; importDcpFolder calls it on the main thread.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.widget.Toast

fun showDcpImportToast(context: Context, count: Int) {
    // A count of zero or below shows the no-files message.
    Toast.makeText(
        context,
        if (count > 0) "Imported $count DCP profile(s)"
        else "No .dcp files found",
        Toast.LENGTH_SHORT
    ).show()
}
