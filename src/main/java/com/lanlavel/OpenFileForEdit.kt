/*
 * Opens a content URI asynchronously for editing and goes to the Edit screen on success, or shows
 * a toast on error or timeout. The descriptor is stored in EditFileDescriptorHolder before
 * navigating, so it is already held when the route opens. isOpeningFile is cleared whatever the
 * outcome, as soon as openAsync returns.
 */
package com.lanlavel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.lanlavel.util.FileDescriptorHelper

internal suspend fun openFileForEdit(
    targetUri: Uri?,
    localContext: Context,
    targetName: String?,
    navController: androidx.navigation.NavHostController,
    isOpeningFile: androidx.compose.runtime.MutableState<Boolean>
) {
    // targetUri must be non-null, and targetName too on success; !! throws otherwise. This check
    // only adds a debug log.
    if (FileDescriptorHelper.isLikelyExternalStorage(targetUri!!)) {
        Log.d("MainActivity", "Opening file from external storage: $targetUri")
    }

    val result = FileDescriptorHelper.openAsync(
        context = localContext,
        uri = targetUri
    )

    isOpeningFile.value = false

    when (result) {
        is FileDescriptorHelper.OpenResult.Success -> {
            EditFileDescriptorHolder.set(result.pfd, targetName!!)
            navController.navigate(Screen.Edit.createRoute(targetUri.toString(), targetName))
        }
        is FileDescriptorHelper.OpenResult.Error -> {
            Log.e("MainActivity", "Failed to open for edit: ${result.message}", result.exception)
            android.widget.Toast.makeText(
                localContext,
                "Cannot open file: ${result.message}",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        is FileDescriptorHelper.OpenResult.Timeout -> {
            // Timeouts get a long toast, errors a short one.
            Log.e("MainActivity", "Timeout opening file for edit: $targetUri")
            android.widget.Toast.makeText(
                localContext,
                "File access timed out. External storage may be slow or unavailable.",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }
}
