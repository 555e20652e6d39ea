package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.DcpLutRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import DCP profiles from the chosen folder. Enables the DCP repository when any were imported. */
suspend fun importDcpFolder(context: Context, uri: Uri) {
    val count = DcpLutRepository.importDcpFolder(context, uri)
    // An empty import leaves the DCP repository setting as it was rather than disabling it.
    if (count > 0) PreferencesManager.setDcpRepoEnabled(true)
    // Toasts need the main thread's looper.
    withContext(Dispatchers.Main) { showDcpImportToast(context, count) }
}
