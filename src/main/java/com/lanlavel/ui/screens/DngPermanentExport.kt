/*
 * Saves the stacked result as a DNG through exportStackedDNGPermanent, using "stacked" when no
 * file name is given. It then reports the returned path, or the error, in a toast.
 */
package com.lanlavel.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.lanlavel.viewmodel.BurstStackState
import com.lanlavel.viewmodel.BurstStackViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dngPermanentExport(
    context: Context,
    viewModel: BurstStackViewModel,
    fileName: String?,
    state: State<BurstStackState>,
) {
    try {
        val savedPath = exportStackedDNGPermanent(
            context,
            viewModel,
            state.value,
            fileName ?: "stacked"
        )
        // Switches to the main dispatcher before the toast, whatever dispatcher the caller used.
        withContext(Dispatchers.Main) {
            dngSavedToast(context, savedPath)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            dngExportFailedToast(context, e)
        }
    }
}
