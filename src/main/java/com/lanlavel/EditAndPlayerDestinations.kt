package com.lanlavel

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.ui.screens.EditScreen
import com.lanlavel.ui.theme.PlayerTheme

// Navigation destinations for the edit and player screens, with the export and
// status-bar handling that the edit destination needs.
@Composable
internal fun editScreenDestination(
    navController: NavHostController,
    context: Context,
    animatedContentScope: androidx.compose.animation.AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val localContext = androidx.compose.ui.platform.LocalContext.current
    // Null when the context isn't an Activity. The insets controller is then null too, so every
    // hide and show call below does nothing.
    val activity = localContext as? Activity
    val encodedUri = backStackEntry.arguments?.getString("uri") ?: ""
    val fileName = backStackEntry.arguments?.getString("fileName") ?: ""
    // Missing arguments fall back to empty strings, so decode never sees null. URLDecoder also
    // turns '+' into a space.
    val uriStr = java.net.URLDecoder.decode(encodedUri, java.nio.charset.StandardCharsets.UTF_8.toString())
    
    val uri = android.net.Uri.parse(uriStr)
    
    // Hide status bar in edit screen
    DisposableEffect(Unit) {
        val window = activity?.window
        val decorView = window?.decorView
        val insetsController = if (window != null && decorView != null) {
            androidx.core.view.WindowCompat.getInsetsController(window, decorView)
        } else {
            null
        }
        
        // Function to hide status bar (can be called repeatedly to maintain hidden state)
        fun hideStatusBar() {
            // Let hidden bars show only transiently on swipe
            insetsController?.systemBarsBehavior = 
                androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Hide status bar
            insetsController?.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars())
        }
        
        // Hide status bar immediately when entering edit screen
        hideStatusBar()
        
        // Hide again on every global layout to maintain hidden state
        val observer = android.view.ViewTreeObserver.OnGlobalLayoutListener {
            hideStatusBar()
        }
        // Re-hides the bar on every layout pass, because a layout change can bring it back. It
        // must be removed in onDispose, or it keeps hiding the bar after this screen is gone.
        decorView?.viewTreeObserver?.addOnGlobalLayoutListener(observer)
        
        // Also hide on next frame to handle intermediate states
        val hideRunnable = Runnable { hideStatusBar() }
        decorView?.post(hideRunnable)
        
        // Additional delayed calls to catch any automatic system UI changes
        decorView?.postDelayed(hideRunnable, 100)
        // Staggered retries at 100, 300 and 500 ms, after the first-frame post.
        decorView?.postDelayed(hideRunnable, 300)
        decorView?.postDelayed(hideRunnable, 500)
        
        // Restore status bar when leaving edit screen
        onDispose {
            // Remove the listener before show(), or the next layout pass would hide the bar again
            // straight away.
            decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(observer)
            decorView?.removeCallbacks(hideRunnable)
            insetsController?.show(androidx.core.view.WindowInsetsCompat.Type.statusBars())
            insetsController?.systemBarsBehavior = 
                androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
        }
    }
    
    EditScreen(
        videoUri = uri,
        fileName = fileName,
        onEdit = { editParams ->
            // Return to the previous screen
            navController.popBackStack()
        },
        onExport = { exportConfig ->
            val job = ExportQueueManager.enqueue(exportConfig)
            
            // Store the file descriptor for this export job to keep it open
            // Try edit-specific holder first (for edit screen) while it holds this file, then main
            // holder as fallback
            val editPfd = EditFileDescriptorHolder.get()?.takeIf { EditFileDescriptorHolder.getFileName() == fileName }
            val pfdToStore = editPfd ?: FileDescriptorHolder.get()
            
            if (pfdToStore != null) {
                // Keyed by job id so the descriptor stays open for the queued export. The edit
                // holder's descriptor wins over the main one.
                ExportQueueManager.storeFileDescriptor(job.id, pfdToStore)
            }
            
            ExportQueueManager.startNext(context)
            // Navigate to Export Queue, keeping Home on the back stack
            navController.navigate(Screen.ExportQueue.route) {
                // Drops everything above Home but keeps Home, so Back from the queue returns to
                // Home, not to this editor.
                popUpTo(Screen.Home.route) { inclusive = false }
            }
        },
        onBack = {
            // Return to the previous screen
            navController.popBackStack()
        },
        onHome = {
            // Return to Home
            navController.navigate(Screen.Home.route) {
                // Inclusive pop plus navigate replaces the existing Home entry with a fresh one
                // and clears everything above it.
                popUpTo(Screen.Home.route) { inclusive = true }
            }
        }
    )
}

internal fun NavArgumentBuilder.playerUriArgument() {
    type = NavType.StringType
}

internal fun NavArgumentBuilder.playerFileNameArgument() {
    type = NavType.StringType
}

/**
 * Slide and fade both run for 450 ms in parallel, combined with +.
 */
internal fun enterSlideUpFade(animatedContentScope: AnimatedContentTransitionScope<*>): EnterTransition {
    return animatedContentScope.slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Up,
        animationSpec = tween(450)
    ) + fadeIn(animationSpec = tween(450))
}

internal fun exitSlideDownFade(animatedContentScope: AnimatedContentTransitionScope<*>): ExitTransition {
    return animatedContentScope.slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Down,
        animationSpec = tween(450)
    ) + fadeOut(animationSpec = tween(450))
}

@Composable
internal fun playerThemeDestination(
    navController: NavHostController,
    animatedContentScope: androidx.compose.animation.AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Extract and decode arguments
    val encodedUri = backStackEntry.arguments?.getString("uri") ?: ""
    val fileName = backStackEntry.arguments?.getString("fileName") ?: ""
    val uri = java.net.URLDecoder.decode(encodedUri, java.nio.charset.StandardCharsets.UTF_8.toString())
    
    val localContext = androidx.compose.ui.platform.LocalContext.current
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // Passed as the MutableState itself so the content can flip it. remember keeps it across
    // recompositions only.
    var isOpeningFile = remember { mutableStateOf(false) }
    
    // Use proper theme for player screen
    PlayerTheme {
        FramePickerRoute(uri, fileName, navController, coroutineScope, localContext, isOpeningFile)
    }
}
