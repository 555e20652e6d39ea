/*
 * Defines the shared slide, fade and scale transitions for navigation and the composable for the
 * player destination. The composable reads an encoded URI and a file name from its back-stack
 * arguments, URL-decodes the URI and passes both, with its callbacks, to PlayerScreen inside
 * PlayerTheme. The edit, next and previous callbacks share one isOpeningFile state, so only one
 * open coroutine starts at a time. That state object is handed to openVideoFile and
 * openFileForEdit. The next and previous callbacks are null when GalleryNavigator reports no
 * neighbour.
 */
package com.lanlavel

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanlavel.ui.screens.PlayerScreen
import com.lanlavel.ui.theme.PlayerTheme
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This duration goes to tween for the slide, the fade and the scale, so all three run for the same
 * number of milliseconds and finish together.
 */
const val ANIMATION_DURATION = 450
/**
 * These argument keys are read from the back-stack entry, so the route that registers this
 * destination must use the same names.
 */
const val KEY_URI = "uri"
const val KEY_FILE_NAME = "fileName"

/**
 * The content moves toward the start edge while it fades in from fully transparent and grows from
 * 95% to full size.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFromRight(): EnterTransition {
    return slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(ANIMATION_DURATION)
    ) + fadeIn(
        animationSpec = tween(ANIMATION_DURATION),
        initialAlpha = 0f
    ) + scaleIn(
        animationSpec = tween(ANIMATION_DURATION),
        initialScale = 0.95f
    )
}

/**
 * This mirrors enterFromRight: the content moves toward the end edge, fades to fully transparent
 * and shrinks to 95%.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.exitToRight(): ExitTransition {
    return slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(ANIMATION_DURATION)
    ) + fadeOut(
        animationSpec = tween(ANIMATION_DURATION),
        targetAlpha = 0f
    ) + scaleOut(
        animationSpec = tween(ANIMATION_DURATION),
        targetScale = 0.95f
    )
}

@Composable
fun AnimatedContentScope.PlayerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val encodedUri = backStackEntry.arguments?.getString(KEY_URI).orEmpty()
    val decodedFileName = backStackEntry.arguments?.getString(KEY_FILE_NAME).orEmpty()
    // The URI arrives URL-encoded so it fits in a route, and decoding turns, for example, "%2F"
    // back into "/". The file name is used exactly as it arrives.
    val decodedUri = URLDecoder.decode(encodedUri, StandardCharsets.UTF_8.toString())
    // Prevents starting another open while one is still in progress
    val isOpeningFileState = remember { mutableStateOf(false) }
    // The delegate reads and writes the same MutableState object that is passed to the open
    // functions, so the lambdas below see any change those functions make.
    var isOpeningFile by isOpeningFileState
    // The flag is read through the delegate on each call, not captured at creation, so this lambda
    // sees the current value even though it is remembered.
    val onGalleryItemSelected = remember(coroutineScope, context, navController) {
        { item: GalleryItem ->
            if (!isOpeningFile) {
                // The flag is set before launching so a second tap during the open is ignored; the
                // opener clears it.
                isOpeningFile = true
                coroutineScope.launch {
                    openVideoFile(context, item, navController, isOpeningFileState)
                }
            }
        }
    }
    PlayerTheme {
        val navigateBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onOpenFileClick = remember(decodedUri, decodedFileName, coroutineScope, context, navController) {
            {
                // If GalleryNavigator has a current item, its uri and name are used. Otherwise the
                // values come from the route arguments.
                val currentItem = GalleryNavigator.getCurrent()
                val uriToOpen = currentItem?.uri ?: Uri.parse(decodedUri)
                val nameToOpen = currentItem?.name ?: decodedFileName
                if (!isOpeningFile) {
                    isOpeningFile = true
                    coroutineScope.launch {
                        openFileForEdit(
                            targetUri = uriToOpen,
                            localContext = context,
                            targetName = nameToOpen,
                            navController = navController,
                            isOpeningFile = isOpeningFileState
                        )
                    }
                }
            }
        }
        // The check runs on every recomposition. The result is null when there is no next item,
        // and a null from getNext is ignored.
        val onNextVideo: (() -> Unit)? = if (GalleryNavigator.hasNext()) remember(onGalleryItemSelected) {
            {
                GalleryNavigator.getNext()?.let { onGalleryItemSelected(it) }
            }
        } else null
        val onPreviousVideo: (() -> Unit)? = if (GalleryNavigator.hasPrevious()) remember(onGalleryItemSelected) {
            {
                GalleryNavigator.getPrevious()?.let { onGalleryItemSelected(it) }
            }
        } else null
        // hasNext and hasPrevious are queried again here, separately from the checks that built
        // the callbacks above.
        PlayerScreen(
            filePath = decodedUri,
            fileName = decodedFileName,
            onBackClick = navigateBack,
            onEditClick = onOpenFileClick,
            onNextVideo = onNextVideo,
            onPreviousVideo = onPreviousVideo,
            hasNextVideo = GalleryNavigator.hasNext(),
            hasPreviousVideo = GalleryNavigator.hasPrevious()
        )
    }
}
