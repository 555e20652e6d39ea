/*
 * Wires two navigation destinations: a frame picker that opens a chosen frame for editing, and an
 * edit destination that reads its route arguments, holds landscape orientation and drives a photo
 * export dialog. The picker shares a MutableState<Boolean> flag with openPhotoFileForEdit so only
 * one open starts at a time. The edit destination keeps pending edit parameters, metadata and
 * frame index in remembered state that onExportRequested fills, and shows the dialog only when the
 * show flag is set and both params and metadata are present. The helper functions supply the
 * argument types and matching transitions for the edit route.
 */
package com.lanlavel

import android.app.Activity
import android.content.Context
import android.net.Uri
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.edit.EditParameters
import com.lanlavel.ui.components.PhotoExportDialog
import com.lanlavel.ui.screens.EditScreen
import com.lanlavel.ui.screens.FramePickerScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the picker for one file, but when an edit is requested it prefers the current gallery
 * item's uri and name, falling back to the route's own uri and fileName when
 * GalleryNavigator.getCurrent() returns null.
 */
@Composable
fun FramePickerRoute(
    uri: String,
    fileName: String,
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    localContext: Context,
    isOpeningFile: androidx.compose.runtime.MutableState<Boolean>
) {
    FramePickerScreen(
        filePath = uri,
        fileName = fileName,
        onBackClick = { navController.popBackStack() },
        onEditFrameClick = { frameIndex ->
            val item = GalleryNavigator.getCurrent()
            val targetUri = item?.uri ?: Uri.parse(uri)
            val targetName = item?.name ?: fileName
            
            // Ignore further selections while a file is still being opened
            if (!isOpeningFileValue(isOpeningFile)) {
                // The flag is set before the coroutine launches, so a second tap that arrives
                // before the open finishes still sees true; the same state object is handed to
                // openPhotoFileForEdit.
                setIsOpeningFileValue(isOpeningFile, true)
                coroutineScope.launch {
                    openPhotoFileForEdit(localContext, targetUri, targetName, navController, frameIndex, isOpeningFile)
                }
            }
        }
    )
}

/**
 * Route argument types: uri and fileName are strings and frameIndex is an Int, matching the
 * getString and getInt reads in EditScreenDestination.
 */
internal fun uriArgument(builder: androidx.navigation.NavArgumentBuilder) {
    builder.type = NavType.StringType
}

internal fun fileNameArgument(builder: androidx.navigation.NavArgumentBuilder) {
    builder.type = NavType.StringType
}

internal fun frameIndexArgument(builder: androidx.navigation.NavArgumentBuilder) {
    builder.type = NavType.IntType
}

/**
 * Enter and exit mirror each other, combining a 450 ms slide, fade and scale between 0.95 and full
 * size, so all three effects run together.
 */
internal fun enterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return scope.slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Up,
        animationSpec = tween(450)
    ) + fadeIn(
        animationSpec = tween(450)
    ) + scaleIn(
        animationSpec = tween(450),
        initialScale = 0.95f
    )
}

internal fun exitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
    return scope.slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Down,
        animationSpec = tween(450)
    ) + fadeOut(
        animationSpec = tween(450)
    ) + scaleOut(
        animationSpec = tween(450),
        targetScale = 0.95f
    )
}

@Composable
internal fun AnimatedContentScope.EditScreenDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing argument falls back to an empty string or frame 0, so the screen still opens. The
    // uri arrives URL-encoded and is decoded as UTF-8 before parsing, turning "%3A%2F%2F" back
    // into "://".
    val encodedUri = backStackEntry.arguments?.getString("uri") ?: ""
    val fileName = backStackEntry.arguments?.getString("fileName") ?: ""
    val frameIndex = backStackEntry.arguments?.getInt("frameIndex") ?: 0
    val uri = URLDecoder.decode(encodedUri, StandardCharsets.UTF_8.toString())
    val videoUri = Uri.parse(uri)
    val context = LocalContext.current
    // The context may not be an Activity, in which case the orientation requests below are skipped
    // through the safe calls.
    val activity = context as? Activity
    val showExportDialog = remember { mutableStateOf(false) }
    val pendingEditParams = remember { mutableStateOf<EditParameters?>(null) }
    val pendingMetadata = remember { mutableStateOf<VideoMetadata?>(null) }
    // Starts at the route's frame index and can be overwritten by the frame index that is passed
    // in when export is requested.
    val pendingFrameIndex = remember { mutableIntStateOf(frameIndex) }

    // Keyed on Unit, so landscape is requested once on entry and reset to unspecified when the
    // destination leaves composition.
    DisposableEffect(Unit) {
        activity?.requestedOrientation =
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        onDispose {
            activity?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // The title uses the route's frame index, e.g. "clip.mp4 (Frame 12)", even if the pending
    // index changes later.
    val screenTitle = "$fileName (Frame $frameIndex)"
    EditScreen(
        videoUri = videoUri,
        fileName = fileName,
        videoName = screenTitle,
        onEditComplete = { params ->
            onEditSaved(navController, params)
        },
        onEditAndExportPhoto = { editParams, metadata, currentFrameIndex ->
            onExportRequested(
                pendingEditParams,
                pendingMetadata,
                pendingFrameIndex,
                showExportDialog,
                editParams,
                metadata,
                currentFrameIndex
            )
        },
        onCancel = { popBack(navController) },
        onClose = { navigateHomeClearingBackStack(navController) },
        isLaunchedFromIntent = true,
        frameIndex = frameIndex
    )

    // All three conditions must hold; if the show flag is true while params or metadata are still
    // null, the dialog stays hidden.
    if (showExportDialogValue(showExportDialog) &&
        pendingEditParamsValue(pendingEditParams) != null &&
        getPendingMetadata(pendingMetadata) != null
    ) {
        PhotoExportDialog(
            filename = fileName,
            onExport = { config ->
                onPhotoExportConfirmed(
                    context,
                    fileName,
                    videoUri,
                    navController,
                    showExportDialog,
                    pendingMetadata,
                    pendingEditParams,
                    pendingFrameIndex,
                    config
                )
            },
            onDismiss = { onPhotoExportDismissed(showExportDialog) }
        )
    }
}

/**
 * Thin accessors keep the state reads and writes used by the callbacks above in one place.
 */
private fun isOpeningFileValue(isOpeningFile: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return isOpeningFile.value
}

private fun setIsOpeningFileValue(
    isOpeningFile: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    isOpeningFile.value = value
}

private fun showExportDialogValue(
    showExportDialog: androidx.compose.runtime.MutableState<Boolean>
): Boolean {
    return showExportDialog.value
}

internal fun setShowExportDialogValue(
    showExportDialog: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    showExportDialog.value = value
}

internal fun pendingEditParamsValue(
    pendingEditParams: androidx.compose.runtime.MutableState<EditParameters?>
): EditParameters? {
    return pendingEditParams.value
}
