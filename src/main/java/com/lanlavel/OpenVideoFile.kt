/*
 * Opens a gallery item for playback. After the async open it clears isOpeningFile, then stores the
 * descriptor in FileDescriptorHolder and navigates to Player, or shows a short toast on error or
 * timeout.
 */
package com.lanlavel

import android.content.Context
import com.lanlavel.util.FileDescriptorHelper

internal suspend fun openVideoFile(
    localContext: Context,
    item: GalleryItem,
    navController: androidx.navigation.NavHostController,
    isOpeningFile: androidx.compose.runtime.MutableState<Boolean>
) {
    val result = FileDescriptorHelper.openAsync(
        context = localContext,
        uri = item.uri
    )

    isOpeningFile.value = false

    when (result) {
        is FileDescriptorHelper.OpenResult.Success -> {
            FileDescriptorHolder.set(result.pfd, item.name)
            navController.navigate(Screen.Player.createRoute(item.uri.toString(), item.name)) {
                // Pops back to and including the latest Player entry, so a newly opened video
                // replaces the previous player instead of stacking a second one.
                popUpTo(Screen.Player.route) { inclusive = true }
            }
        }
        is FileDescriptorHelper.OpenResult.Error -> {
            // Unlike the edit openers, failures here are not logged.
            android.widget.Toast.makeText(
                localContext,
                "Cannot open file: ${result.message}",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        is FileDescriptorHelper.OpenResult.Timeout -> {
            android.widget.Toast.makeText(
                localContext,
                "File access timed out. Storage may be slow.",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
