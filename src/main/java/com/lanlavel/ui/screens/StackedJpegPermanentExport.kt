/*
 * Saves the stacked result as a JPEG from state alone, without the view model, using "stacked"
 * when no name is given.
 */
package com.lanlavel.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.lanlavel.viewmodel.BurstStackState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stackedJpegPermanentExport(
    context: Context,
    fileName: String?,
    state: State<BurstStackState>,
) {
    try {
        val savedPath = exportStackedJPEGPermanent(
            context,
            state.value,
            fileName ?: "stacked"
        )
        withContext(Dispatchers.Main) {
            jpegSavedToast(context, savedPath)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            jpegExportFailedToast(context, e)
        }
    }
}
