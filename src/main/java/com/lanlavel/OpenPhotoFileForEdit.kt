/*
 * Opens a URI asynchronously for photo editing and clears isOpeningFile as soon as the attempt
 * finishes. On success the descriptor goes into EditFileDescriptorHolder and the PhotoEdit route
 * carries the URI, name and frameIndex. Errors and timeouts are logged and shown as toasts.
 */
package com.lanlavel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.lanlavel.util.FileDescriptorHelper

internal suspend fun openPhotoFileForEdit(
    localContext: Context,
    targetUri: Uri?,
    targetName: String?,
    navController: androidx.navigation.NavHostController,
    frameIndex: Int,
    isOpeningFile: androidx.compose.runtime.MutableState<Boolean>
) {
    // targetUri is asserted non-null before opening; targetName is asserted only in the success
    // branch.
    val result = FileDescriptorHelper.openAsync(
        context = localContext,
        uri = targetUri!!
    )

    isOpeningFile.value = false

    when (result) {
        is FileDescriptorHelper.OpenResult.Success -> {
            // Stored before navigate, so the descriptor is held before the route opens.
            EditFileDescriptorHolder.set(result.pfd, targetName!!)
            navController.navigate(Screen.PhotoEdit.createRoute(targetUri.toString(), targetName, frameIndex))
        }
        is FileDescriptorHelper.OpenResult.Error -> {
            Log.e("MainActivity", "Failed to open for photo edit: ${result.message}", result.exception)
            android.widget.Toast.makeText(
                localContext,
                "Cannot open file: ${result.message}",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        is FileDescriptorHelper.OpenResult.Timeout -> {
            Log.e("MainActivity", "Timeout opening file for photo edit: $targetUri")
            android.widget.Toast.makeText(
                localContext,
                "File access timed out. External storage may be slow.",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }
}
