/*
 * Builds the app's navigation graph: one NavHost whose destinations render screens and turn their
 * callbacks into navigate calls on a shared NavHostController. Two remembered flags, for
 * onboarding seen and permissions held, are read once to pick the start destination. The
 * onboarding and permission handlers then update those flags and remove their own screen from the
 * back stack as they move on. The home destination maps MainScreen's callbacks to route strings
 * built by each Screen's createRoute. Per-destination helpers supply the enter and exit
 * transitions.
 */
package com.lanlavel

import android.net.Uri
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController
import com.lanlavel.permission.PermissionManager
import com.lanlavel.permission.PermissionScreen
import com.lanlavel.ui.screens.MainScreen
import com.lanlavel.ui.screens.OnboardingScreen

/**
 * The app's root: the NavHost over [Screen]'s routes. It starts at onboarding until the user
 * chose not to see it again, then at the permission screen until access is granted, then at home.
 */
@Composable
fun MainScreen() {
    val context = LocalContext.current
    val navController = rememberNavController()
    // Held in MutableState so onboardingDone and permissionDestination can change them in place;
    // the stored preference is read only on first composition, since remember keeps the state
    // across recompositions.
    val hasSeenOnboarding = remember { mutableStateOf(PreferencesManager.hasSeenOnboarding()) }
    // Checked against the system only when first composed; after that, within this file, only the
    // PermissionScreen grant callback changes it.
    val hasPermissions = remember { mutableStateOf(PermissionManager.hasAllPermissions(context)) }
    // Chosen once: the graph keeps its start destination while the flags change during the run.
    val startDestination = remember {
        when {
            !hasSeenOnboarding.value -> Screen.Onboarding.route
            !hasPermissions.value -> Screen.Permission.route
            else -> Screen.Home.route
        }
    }
    NavHost(navController = navController, startDestination = startDestination) {
        // Onboarding, permission and home share the 450 ms fade-and-scale pair, so the first
        // screens cross-fade into each other.
        composable(
            Screen.Onboarding.route,
            enterTransition = { enterFadeScale() },
            exitTransition = { exitFadeScale() }
        ) {
            OnboardingScreen(
                onOnboardingFinished = { dontShowAgain ->
                    onboardingDone(navController, hasSeenOnboarding, hasPermissions, dontShowAgain)
                },
                onFolderSelected = { uri, name -> registerGalleryFolder(uri, name) }
            )
        }
        composable(
            Screen.Permission.route,
            enterTransition = { enterFadeScale() },
            exitTransition = { exitFadeScale() }
        ) { entry ->
            permissionDestination(navController, hasPermissions, entry)
        }
        composable(
            Screen.Home.route,
            enterTransition = { enterFadeScale() },
            exitTransition = { exitFadeScale() }
        ) { entry ->
            mainRoute(navController, entry)
        }
        composable(
            Screen.ExportQueue.route,
            enterTransition = { enterTransition() },
            exitTransition = { exitTransition() }
        ) { entry ->
            ExportQueueComposable(navController, this, entry)
        }
        composable(
            Screen.TimelineProjects.route,
            enterTransition = { enterFromStart(this) },
            exitTransition = { exitToEnd(this) }
        ) { entry ->
            timelineProjectsDestination(navController, this, entry)
        }
        // The three arguments are declared by name so the values put in by
        // Screen.Timeline.createRoute can be read back from the entry; mainRoute fills in only uri
        // and fileName.
        composable(
            Screen.Timeline.route,
            arguments = listOf(
                navArgument("projectId") { optionalStringArgument() },
                navArgument("uri") { optionalStringArgumentForUri() },
                navArgument("fileName") { optionalStringArgumentForFileName() }
            ),
            enterTransition = { enterFromStartForTimeline(this) },
            exitTransition = { exitToEndForTimeline(this) }
        ) { entry ->
            timelineDestination(navController, context, this, entry)
        }
        composable(
            Screen.Settings.route,
            enterTransition = { enterFromStartForSettings(this) },
            exitTransition = { exitToEndForSettings(this) }
        ) { entry ->
            settingsDestination(navController, this, entry)
        }
        // Unlike the other destinations, these argument names come from the KEY_URI and
        // KEY_FILE_NAME constants, and both are typed as plain strings by the helpers at the end
        // of the file.
        composable(
            Screen.Player.route,
            arguments = listOf(
                navArgument(KEY_URI) { playerRouteUriArgument(this) },
                navArgument(KEY_FILE_NAME) { playerRouteFileNameArgument(this) }
            ),
            enterTransition = { enterFromRight() },
            exitTransition = { exitToRight() }
        ) { entry ->
            PlayerRoute(navController, entry)
        }
        // Several home callbacks lead here, including non-DNG edits, the burst stack entry and
        // stabilize-on-playback, each passing the video's uri string and name.
        composable(
            Screen.Edit.route,
            arguments = listOf(
                navArgument("uri") { playerUriArgument() },
                navArgument("fileName") { playerFileNameArgument() }
            ),
            enterTransition = { enterSlideUpFade(this) },
            exitTransition = { exitSlideDownFade(this) }
        ) { entry ->
            editScreenDestination(navController, context, this, entry)
        }
        composable(
            Screen.PhotoEdit.route,
            arguments = listOf(
                navArgument("uri") { uriArgument(this) },
                navArgument("fileName") { fileNameArgument(this) },
                navArgument("frameIndex") { frameIndexArgument(this) }
            ),
            enterTransition = { enterTransition(this) },
            exitTransition = { exitTransition(this) }
        ) { entry ->
            EditScreenDestination(navController, entry)
        }
        composable(
            Screen.FramePicker.route,
            arguments = listOf(
                navArgument("uri") { uriArgument(this) },
                navArgument("fileName") { fileNameArgument(this) }
            ),
            enterTransition = { enterSlideUpFade(this) },
            exitTransition = { exitSlideDownFade(this) }
        ) { entry ->
            playerThemeDestination(navController, this, entry)
        }
        composable(
            Screen.BurstStack.route,
            enterTransition = { slideUpEnterTransition() },
            exitTransition = { slideDownExitTransition() }
        ) { entry ->
            BurstStackRoute(navController, entry)
        }
    }
}

/**
 * Each callback turns the Uri into a string with toString and pushes a route without popUpTo, so
 * Home stays below the opened screen and Back returns to it.
 */
@Composable
private fun mainRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val context = LocalContext.current
    MainScreen(
        onOpenPlayer = { uri, name ->
            navController.navigate(
                Screen.Player.createRoute(uri.toString(), name)
            )
        },
        onOpenEdit = { uri, name ->
            // A DNG is one photo: the photo editor opens it with its samples
            if (name.endsWith(".dng", ignoreCase = true)) openBurstFrameForEdit(context, navController, uri, name)
            else navController.navigate(
                Screen.Edit.createRoute(uri.toString(), name)
            )
        },
        onOpenBurstStack = { uri, name ->
            navController.navigate(
                Screen.Edit.createRoute(uri.toString(), name)
            )
        },
        onOpenFramePicker = { uri, name ->
            navController.navigate(
                Screen.FramePicker.createRoute(uri.toString(), name)
            )
        },
        onOpenBurstSequence = { uri, name ->
            navController.navigate(
                Screen.BurstStack.createRoute(uri.toString(), name)
            )
        },
        onOpenStabilizeOnPlayback = { video ->
            navController.navigate(
                Screen.Edit.createRoute(video.uri.toString(), video.name)
            )
        },
        onOpenSettings = {
            navController.navigate(Screen.Settings.route)
        },
        onOpenExportQueue = {
            navController.navigate(Screen.ExportQueue.route)
        },
        onOpenTimeline = { uri, name ->
            // Without a video the project list opens instead of the editor
            if (uri != null) {
                // uri and name go into the route as named arguments; projectId is left to whatever
                // createRoute does when it is absent.
                navController.navigate(
                    Screen.Timeline.createRoute(uri = uri.toString(), fileName = name)
                )
            } else {
                navController.navigate(Screen.TimelineProjects.route)
            }
        }
    )
}

/**
 * Registers the folder picked during onboarding in three places: as the gallery folder, as a
 * repository entry, and as the default repository. The repository is added before it is made the
 * default.
 */
private fun registerGalleryFolder(uri: Uri, name: String) {
    PreferencesManager.saveGalleryFolder(uri, name)
    PreferencesManager.addMcrawRepository(uri, name)
    PreferencesManager.setDefaultMcrawRepository(uri)
}

/**
 * Persists the flag only when the user asked not to see onboarding again. Otherwise the preference
 * stays false and the next launch starts at onboarding again. For example, with dontShowAgain
 * false and permissions already granted, this goes to Home now, but the next start still shows
 * onboarding.
 */
private fun onboardingDone(
    navController: NavHostController,
    hasSeenOnboarding: MutableState<Boolean>,
    hasPermissions: MutableState<Boolean>,
    dontShowAgain: Boolean
) {
    if (dontShowAgain) {
        PreferencesManager.setHasSeenOnboarding(true)
        // Keeps the in-memory flag in step with the stored preference for the rest of this
        // composition.
        hasSeenOnboarding.value = true
    }
    // The target uses the permission flag as it is now, so a user who already granted access skips
    // the permission screen.
    navController.navigate(
        if (hasPermissions.value) Screen.Home.route else Screen.Permission.route
    ) {
        // Removing onboarding inclusively means Back from the next screen leaves the graph instead
        // of reopening onboarding.
        popUpTo(Screen.Onboarding.route) { inclusive = true }
    }
}

/**
 * Fades in while growing from 95% to full size, both over 450 ms and started together by the plus
 * operator.
 */
private fun enterFadeScale(): androidx.compose.animation.EnterTransition {
    return fadeIn(androidx.compose.animation.core.tween(450)) +
           scaleIn(androidx.compose.animation.core.tween(450), initialScale = 0.95f)
}

/**
 * Mirrors enterFadeScale: fades out while shrinking to 95% over the same 450 ms.
 */
private fun exitFadeScale(): androidx.compose.animation.ExitTransition {
    return fadeOut(androidx.compose.animation.core.tween(450)) +
            scaleOut(androidx.compose.animation.core.tween(450), targetScale = 0.95f)
}

/**
 * On grant, sets the shared flag first, then replaces the permission screen with Home, so Back
 * from Home does not return to the permission request.
 */
@Composable
private fun permissionDestination(
    navController: NavHostController,
    hasPermissions: MutableState<Boolean>,
    backStackEntry: NavBackStackEntry
) {
    PermissionScreen(onPermissionGranted = {
                        hasPermissions.value = true
                        navController.navigate(Screen.Home.route) {
                            popUpTo(Screen.Permission.route) { inclusive = true }
                        }
                    })
}

/**
 * Only the type is set, so the argument keeps the navigation library's defaults of non-nullable
 * with no default value.
 */
private fun playerRouteUriArgument(navArgumentBuilder: NavArgumentBuilder) {
    navArgumentBuilder.type = NavType.StringType
}

/**
 * Same setup as the uri argument: a required string with no default.
 */
private fun playerRouteFileNameArgument(navArgumentBuilder: NavArgumentBuilder) {
    navArgumentBuilder.type = NavType.StringType
}
