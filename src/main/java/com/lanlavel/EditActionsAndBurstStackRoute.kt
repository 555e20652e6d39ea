/*
 * Glue code for the navigation routes. A photo export passes through two steps: onExportRequested
 * stores the edit parameters, metadata and frame index in Compose state and opens the dialog.
 * onPhotoExportConfirmed then reads those values back, picks the DNG raw data or the file
 * descriptor from EditFileDescriptorHolder, queues the job and moves to the export queue.
 * openBurstFrameForEdit fills that holder before it opens the photo editor, so the holder must be
 * set before an export is confirmed. The file also hides the status bar while an effect is active,
 * handles back and home navigation, and defines the slide transitions between routes.
 */
package com.lanlavel

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanlavel.decoder.DngDecoder
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.edit.EditParameters
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.export.PhotoExportConfig
import com.lanlavel.ui.screens.BurstStackScreen
import com.lanlavel.ui.theme.PlayerTheme
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================
// Export Dialog State
// ============================================================

private fun setPendingEditParams(state: MutableState<EditParameters?>, value: EditParameters?) {
  state.value = value
}

internal fun getPendingMetadata(state: MutableState<VideoMetadata?>): VideoMetadata? = state.value

private fun setPendingMetadata(state: MutableState<VideoMetadata?>, value: VideoMetadata?) {
  state.value = value
}

private fun getPendingFrameIndex(state: MutableIntState): Int = state.intValue

private fun setPendingFrameIndex(state: MutableIntState, value: Int) {
  state.intValue = value
}

// ============================================================
// Immersive Mode (hide status bar)
// ============================================================

/**
 * Hide the status bar as a persistent side effect.
 * Re-hides it on layout changes while the effect is active.
 */
private fun DisposableEffectScope.hideStatusBarEffect(activity: Activity?): DisposableEffectResult {
  // With a null activity, the window, decor view and controller are all null, so every call below
  // does nothing and disposal does nothing either.
  val window = activity?.window
  val decorView = window?.decorView
  val insetsController = if (window != null && decorView != null) {
    WindowCompat.getInsetsController(window, decorView)
  } else {
    null
  }

  fun hideBars() {
    insetsController?.apply {
      // Swiping shows the bars only for a moment, and any layout pass that follows hides them
      // again through the listener below.
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      hide(WindowInsetsCompat.Type.statusBars())
    }
  }

  // Initial hide
  hideBars()

  // Re-hide on layout changes
  val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    hideBars()
  }
  // The listener runs on every global layout pass, so a status bar that comes back after a layout
  // change is hidden once more while the effect is active.
  decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)

  // Also hide after short delays
  decorView?.post { hideBars() }
  decorView?.postDelayed({ hideBars() }, 100)
  decorView?.postDelayed({ hideBars() }, 300)
  decorView?.postDelayed({ hideBars() }, 500)

  // Disposal removes the listener and shows the status bar again, so leaving the composition puts
  // the bar back.
  return onDispose {
    decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    insetsController?.show(WindowInsetsCompat.Type.statusBars())
  }
}

// ============================================================
// Navigation Action Handlers
// ============================================================

internal fun popBack(navController: NavHostController) {
  navController.popBackStack()
}

internal fun navigateHomeClearingBackStack(navController: NavHostController) {
  // This pops the existing Home entry and everything above it, so the app arrives at a fresh Home
  // at the top instead of stacking a second Home on the old one.
  navController.navigate(Screen.Home.route) {
    popUpTo(Screen.Home.route) { inclusive = true }
  }
}

// ============================================================
// Edit Screen Callbacks
// ============================================================

internal fun onEditSaved(navController: NavHostController, editParams: EditParameters) {
  navController.popBackStack()
}

internal fun onExportRequested(
    pendingEditParamsState: MutableState<EditParameters?>,
    pendingMetadataState: MutableState<VideoMetadata?>,
    pendingFrameIndexState: MutableIntState,
    showExportDialogState: MutableState<Boolean>,
    editParams: EditParameters,
    metadata: VideoMetadata?,
    frameIndex: Int
) {
  // All three pending values are stored before the dialog flag turns on, so the confirm handler
  // finds them when the dialog is shown.
  setPendingEditParams(pendingEditParamsState, editParams)
  setPendingMetadata(pendingMetadataState, metadata)
  setPendingFrameIndex(pendingFrameIndexState, frameIndex)
  setShowExportDialogValue(showExportDialogState, true)
}

// ============================================================
// Photo Export Callbacks
// ============================================================

internal fun onPhotoExportConfirmed(
    context: Context,
    fileName: String?,
    uri: Uri?,
    navController: NavHostController,
    showExportDialogState: MutableState<Boolean>,
    pendingMetadataState: MutableState<VideoMetadata?>,
    pendingEditParamsState: MutableState<EditParameters?>,
    pendingFrameIndexState: MutableIntState,
    config: PhotoExportConfig
) {
  // The dialog closes first, so it also stays closed when an early return below stops the export.
  setShowExportDialogValue(showExportDialogState, false)
  // Both pending values use !! and throw if the confirm handler runs before onExportRequested has
  // stored them.
  val metadata = getPendingMetadata(pendingMetadataState)!!
  val editParams = pendingEditParamsValue(pendingEditParamsState)!!

  // DNG exports use the decoded raw data, other files the file descriptor
  val isDng = EditFileDescriptorHolder.isDng()
  // Only one source is fetched: raw DNG bytes for DNG files, or a file descriptor for other files.
  // The other source stays null.
  val rawData: ByteArray? = if (isDng) EditFileDescriptorHolder.getDngRawData() else null
  val fd = if (!isDng) EditFileDescriptorHolder.getFd() else null

  // If the needed source is missing, a short toast appears and the function returns before
  // anything is queued or any navigation happens.
  if (isDng && rawData == null) {
    android.widget.Toast.makeText(context, "DNG raw data not available", android.widget.Toast.LENGTH_SHORT).show()
    return
  }
  if (!isDng && fd == null) {
    android.widget.Toast.makeText(context, "File not available", android.widget.Toast.LENGTH_SHORT).show()
    return
  }

  // The frame index is read once into a local value, so the queued lambda uses the index from the
  // moment of confirmation, not a later state value.
  val exportFrameIndex = getPendingFrameIndex(pendingFrameIndexState)
  // fileName and uri must not be null, because !! throws otherwise. The job label gets the format
  // name and a size string such as "4000x3000". The work itself runs in the lambda, which receives
  // the progress callback.
  ExportQueueManager.startPhotoExport(
      fileName!!,
      uri!!,
      config.format.displayName,
      "${metadata.width}x${metadata.height}",
      editParams,
      exportFrameIndex
  ) { onProgress ->
    exportPhoto(context, metadata, exportFrameIndex, isDng, rawData, editParams, config, fd, onProgress)
  }

  // Home is kept (not inclusive) and the screens above it are dropped, so Back from the export
  // queue returns to Home.
  navController.navigate(Screen.ExportQueue.route) {
    popUpTo(Screen.Home.route)
  }
}

internal fun onPhotoExportDismissed(showExportDialogState: MutableState<Boolean>) {
  setShowExportDialogValue(showExportDialogState, false)
}

// ============================================================
// Route Transitions
// ============================================================

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.slideUpEnterTransition(): EnterTransition =
  slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(450)) +
      fadeIn(tween(450)) +
      scaleIn(tween(450), initialScale = 0.95f)

/**
 * This exit animation mirrors the enter animation above. Slide, fade and a scale to 0.95 all run
 * together over the same 450 ms tween.
 */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.slideDownExitTransition(): ExitTransition =
  slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, tween(450)) +
      fadeOut(tween(450)) +
      scaleOut(tween(450), targetScale = 0.95f)

// ============================================================
// Burst Stack Route
// ============================================================

@Composable
internal fun BurstStackRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
  // The uri arrives URL-encoded and is decoded below; the file name comes as Navigation decoded
  // it. A missing argument falls back to an empty string.
  val encodedUri = backStackEntry.arguments?.getString("uri") ?: ""
  val fileName = backStackEntry.arguments?.getString("fileName") ?: ""
  // A missing argument becomes an empty string here, and it decodes to an empty string as well.
  val uri = URLDecoder.decode(encodedUri, StandardCharsets.UTF_8.toString())
  val context = LocalContext.current

  PlayerTheme {
    // Each callback is remembered with its keys, so the screen gets the same lambda instance
    // across recompositions until the keys change.
    val onBack = remember<() -> Unit>(navController) {
      { navController.popBackStack() }
    }
    val onFrameSelected = remember<(Uri, String) -> Unit>(context, navController) {
      { dngUri, dngFileName -> openBurstFrameForEdit(context, navController, dngUri, dngFileName) }
    }
    BurstStackScreen(uri, fileName, onBack, onFrameSelected)
  }
}

internal fun openBurstFrameForEdit(
    context: Context,
    navController: NavHostController,
    dngUri: Uri,
    dngFileName: String
) {
  // If the resolver returns null, nothing is stored and no navigation happens.
  val descriptor = context.contentResolver.openFileDescriptor(dngUri, "r")
  if (descriptor != null) {
    // Keep the decoded raw data with the descriptor when the DNG can be read
    val decoder = DngDecoder()
    // The decoder is used only to read the raw data and is closed right away. The descriptor
    // itself stays open and goes to the holder.
    if (decoder.openFd(descriptor.fd)) {
      val rawData = decoder.rawData
      decoder.close()
      // If the file opens but gives no raw data, or cannot be opened as a DNG at all, only the
      // descriptor is stored.
      if (rawData != null) {
        EditFileDescriptorHolder.setWithDngData(descriptor, dngFileName, rawData)
      } else {
        EditFileDescriptorHolder.set(descriptor, dngFileName)
      }
    } else {
      EditFileDescriptorHolder.set(descriptor, dngFileName)
    }
    // The editor route always starts at frame index 0 for a frame chosen from the burst.
    navController.navigate(Screen.PhotoEdit.createRoute(dngUri.toString(), dngFileName, 0))
  }
}
