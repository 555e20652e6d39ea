/*
 * Wires the export queue screen into navigation and defines shared screen transitions. Picking a
 * video opens a read-only file descriptor, stores it in FileDescriptorHolder and navigates to the
 * edit route. Re-editing a queued job first restores its saved edit parameters, then tries up to
 * four ways to get a readable descriptor before routing to the photo or video editor. Each holder
 * is set before navigate is called, so the descriptor is already stored when the route changes.
 * Both transition helpers combine slide, fade and scale over the same 450 ms.
 */
package com.lanlavel

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanlavel.edit.EditParameters
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.ui.screens.ExportQueueScreen

@Composable
internal fun ExportQueueComposable(navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val context = LocalContext.current

    ExportQueueScreen(
        onNavigateBack = { navController.popBackStack() },
        onSelectVideo = { video ->
            try {
                // A null result means nothing is stored and no navigation happens, while a thrown
                // exception is logged in the catch and the edit route is still opened.
                val pfd = context.contentResolver.openFileDescriptor(video.uri, "r")
                if (pfd != null) {
                    FileDescriptorHolder.set(pfd, video.name)
                    navController.navigate(Screen.Edit.createRoute(video.uri.toString(), video.name))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Navigates without setting FileDescriptorHolder, so the edit route gets only the
                // URI string and file name.
                navController.navigate(Screen.Edit.createRoute(video.uri.toString(), video.name))
            }
        },
        onJobReEdit = { jobId ->
            // Re-open a specific job's source file in the edit screen with its last-used edit params
            val jobEntry = ExportQueueManager.getJobEntry(jobId)
            if (jobEntry != null && jobEntry.sourceUri.isNotEmpty()) {
                // Any exception in this block, including one from EditParameters.fromJson, ends in
                // the same "File access expired" toast as a missing descriptor.
                try {
                    val sourceUri = Uri.parse(jobEntry.sourceUri)
                    // Restore the edit parameters used for this job
                    val last = jobEntry.editParametersJson.let { json ->
                        if (json.isNullOrEmpty()) EditParameters.DEFAULT else EditParameters.fromJson(json)
                    }
                    // Set before any descriptor attempt, so these parameters are stored even when
                    // every attempt fails and the toast is shown.
                    EditParametersHolder.set(last)

                    // 1. Try duplicating the persisted FD attached to the job itself
                    var pfd = ExportQueueManager.duplicateFileDescriptor(jobId)

                    // 2. If that fails, check if EditFileDescriptorHolder already holds the source
                    if (pfd == null && EditFileDescriptorHolder.getFileName() == jobEntry.sourceFileName) {
                        // Only used when the stored file name equals the job's source name; dup
                        // gives a separate descriptor so the holder keeps its own.
                        pfd = EditFileDescriptorHolder.get()?.dup()
                    }

                    // 3. Attempt to open from original URI
                    if (pfd == null) {
                        // Exceptions such as a revoked URI permission become null, so the gallery
                        // folder search still runs.
                        pfd = try { context.contentResolver.openFileDescriptor(sourceUri, "r") } catch (_: Exception) { null }
                    }

                    // 4. Fallback: search by file name in the gallery folder and open a fresh FD from there
                    if (pfd == null) {
                        // Only the first component of the gallery folder setting is used as the
                        // tree URI; when it is null this step is skipped and pfd stays null.
                        val folderUri = PreferencesManager.getGalleryFolder().first
                        if (folderUri != null) {
                            try {
                                // Lists the direct children of the tree's root document, so files
                                // in subfolders are never matched.
                                val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                                    folderUri,
                                    DocumentsContract.getTreeDocumentId(folderUri)
                                )
                                var docId: String? = null
                                context.contentResolver.query(
                                    childUri,
                                    arrayOf(
                                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                                    ),
                                    null, null, null
                                )?.use { cursor ->
                                    val idIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                                    val nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                                    // Stops at the first display-name match, so if two documents
                                    // are both named clip.mp4, the one the cursor returns first is
                                    // opened.
                                    while (cursor.moveToNext() && docId == null) {
                                        if (cursor.getString(nameIdx) == jobEntry.sourceFileName) {
                                            docId = cursor.getString(idIdx)
                                        }
                                    }
                                }
                                if (docId != null) {
                                    val docUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, docId)
                                    pfd = context.contentResolver.openFileDescriptor(docUri, "r")
                                }
                            } catch (_: Exception) {
                                // Gallery folder lookup failed; pfd stays null and the error toast is shown
                            }
                        }
                    }

                    if (pfd != null) {
                        // FileDescriptorHolder receives this descriptor itself, for both photo and
                        // video jobs.
                        FileDescriptorHolder.set(pfd, jobEntry.sourceFileName)
                        // Route editing based on job type (photo vs video)
                        if (jobEntry.isPhotoExport) {
                            // Photo edits also get a duplicate FD in the edit holder
                            EditFileDescriptorHolder.set(pfd.dup(), jobEntry.sourceFileName)
                            // The photo route also carries the job's frameIndex along with the
                            // source URI and name.
                            navController.navigate(
                                Screen.PhotoEdit.createRoute(
                                    sourceUri.toString(),
                                    jobEntry.sourceFileName,
                                    jobEntry.frameIndex
                                )
                            )
                        } else {
                            navController.navigate(
                                Screen.Edit.createRoute(sourceUri.toString(), jobEntry.sourceFileName)
                            )
                        }
                    } else {
                        // Reached when all four lookups return null; the message matches the one
                        // in the catch below.
                        Toast.makeText(context, "File access expired. Please open the file again from Videos tab.", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context, "File access expired. Please open the file again from Videos tab.", Toast.LENGTH_LONG).show()
                }
            } else {
                // Shown when the job is not found or has an empty source URI.
                Toast.makeText(context, "Source file not available for re-edit", Toast.LENGTH_SHORT).show()
            }
        },
        onEmptyQueue = { }
    )
}

// Navigation argument of string type
private fun NavArgumentBuilder.stringArgument() {
    // Meant for a navArgument builder block, where it marks the argument as a string.
    type = NavType.StringType
}

// -------------------------------------------------------------------------
// Screen transitions
// -------------------------------------------------------------------------

private const val ANIM_MS = 450

/**
 * The incoming screen slides up, fades in and grows from 95% to full size; + runs all three at
 * once, each over ANIM_MS.
 */
internal fun AnimatedContentTransitionScope<*>.enterTransition(): EnterTransition {
    val motion = slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(ANIM_MS))
    val fade = fadeIn(tween(ANIM_MS))
    val scale = scaleIn(tween(ANIM_MS), initialScale = 0.95f)
    return motion + fade + scale
}

/**
 * Mirrors enterTransition: the outgoing screen slides down, fades out and shrinks to 95%, all over
 * the same ANIM_MS.
 */
internal fun AnimatedContentTransitionScope<*>.exitTransition(): ExitTransition {
    val motion = slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, tween(ANIM_MS))
    val fade = fadeOut(tween(ANIM_MS))
    val scale = scaleOut(tween(ANIM_MS), targetScale = 0.95f)
    return motion + fade + scale
}
