/*
 * Turns an update check result into a toast; checkForUpdateAndNotify calls it on the main thread.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.widget.Toast
import com.lanlavel.UpdateCheckResult

fun showUpdateCheckToast(context: Context, result: UpdateCheckResult) {
    // Only an available update uses the long duration; an error shows its own message text as
    // given.
    when (result) {
        is UpdateCheckResult.UpdateAvailable ->
            Toast.makeText(context, "Update available: v${result.info.version}", Toast.LENGTH_LONG).show()
        is UpdateCheckResult.UpToDate ->
            Toast.makeText(context, "You're up to date!", Toast.LENGTH_SHORT).show()
        is UpdateCheckResult.Error ->
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
