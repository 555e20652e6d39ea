/*
 * Exports the stacked result as a DNG and, when a URI comes back, opens the edit screen with it. A
 * null URI or a thrown exception shows a toast instead, and the busy flag is cleared on every
 * path.
 */
package com.lanlavel.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavel.viewmodel.BurstStackState
import com.lanlavel.viewmodel.BurstStackViewModel

import kotlin.text.substringBeforeLast

internal suspend fun dngEditExport(
    context: Context,
    viewModel: BurstStackViewModel,
    fileName: String?,
    state: State<BurstStackState>,
    onNavigateToEdit: (android.net.Uri, String) -> Unit,
    isExportingForEdit: MutableState<Boolean>,
) {
    try {
        val dngUri = exportStackedDNGForEdit(
            context,
            viewModel,
            state.value,
            fileName ?: "stacked"
        )
        // A null result is a failure that threw nothing, so it gets its own message.
        if (dngUri != null) {
            // Get base filename without extension
            val baseFilename = fileName?.substringBeforeLast(".") ?: "stacked"
            // For example, "IMG_01.jpg" gives "IMG_01_stacked.dng", a name without a dot is kept
            // whole, and a null name gives "stacked_stacked.dng".
            val dngFileName = "${baseFilename}_stacked.dng"

            // Navigate to edit screen with the export URI and filename
            onNavigateToEdit(dngUri, dngFileName)
        } else {
            android.widget.Toast.makeText(context, "Failed to export DNG for editing", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        android.util.Log.e("BurstStackScreen", "Failed to export for edit", e)
        android.widget.Toast.makeText(context, "Export failed: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        // This runs after failures too, so the caller's flag cannot stay true.
        isExportingForEdit.value = false
    }
}
