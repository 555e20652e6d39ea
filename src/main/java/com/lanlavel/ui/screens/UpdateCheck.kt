package com.lanlavel.ui.screens

import android.content.Context
import com.lanlavel.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Check for app updates and show a toast with the result. */
suspend fun checkForUpdateAndNotify(context: Context) {
    val result = AppUpdater.checkForUpdate(context)
    // Switch to Main because toasts need the main thread, whatever dispatcher the caller used.
    withContext(Dispatchers.Main) { showUpdateCheckToast(context, result) }
}
