package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.DcpLutRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import LUTs from the chosen folder. Enables the LUT repository when any were imported. */
suspend fun importLutFolder(context: Context, uri: Uri) {
    val count = DcpLutRepository.importLutFolder(context, uri)
    // A count of zero leaves the LUT repository setting unchanged.
    if (count > 0) PreferencesManager.setLutRepoEnabled(true)
    // Toasts must be shown from the main thread.
    withContext(Dispatchers.Main) { showLutImportToast(context, count) }
}
