/*
 * Builds the app's whole navigation graph in Compose and picks where it opens. It reads the
 * permission and onboarding flags into remembered state, derives the start route from them, and
 * registers one destination per Screen route, all with the same 450 ms fade-and-scale enter and
 * exit transitions. Screens pass files to each other through route strings: a file path or content
 * URI is URL-encoded before `navigate` and read back from the back stack entry's arguments. The
 * onboarding and permission callbacks flip the local flags and pop their own screen, so Back never
 * returns to them once they are done.
 */
package com.lanlavel

import android.content.Context
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanlavel.permission.PermissionManager
import com.lanlavel.ui.screens.OnboardingScreen
import java.io.File

// Root composable: picks the start screen from onboarding and permission state and
// declares the navigation route table.
@Composable
fun McrawPlayerApp() {
    // The context is used only for the one-time permission check below.
    val context = LocalContext.current
    val navController = rememberNavController()
    // `remember` evaluates the check once, when this composable first enters composition. After
    // that the flag changes only through the permission screen's callback, not by re-querying the
    // system.
    var hasPermissions by remember { mutableStateOf(PermissionManager.hasAllPermissions(context)) }
    // Read once in the same way. It is set to true only from the onboarding callback below.
    var hasSeenOnboarding by remember { mutableStateOf(PreferencesManager.hasSeenOnboarding()) }

    // Order matters because onboarding is tested first. With onboarding unseen and permissions
    // granted the app opens on Onboarding; with onboarding seen and permissions missing it opens
    // on Permission; with both true it opens on Home. A user missing both sees onboarding first
    // and reaches the permission screen through the callback.
    val startDest = when {
        !hasSeenOnboarding -> Screen.Onboarding.route
        !hasPermissions -> Screen.Permission.route
        else -> Screen.Home.route
    }

    // The start destination only decides the first screen shown. Every later move goes through
    // `navController.navigate` or `popBackStack` in the callbacks.
    NavHost(navController = navController, startDestination = startDest) {
        composable(
            Screen.Onboarding.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // The flag is set before navigating, so a recomposition that recomputes `startDest`
            // agrees with the screen being navigated to.
            OnboardingScreen(
                onOnboardingFinished = { mapFilesystemEnabled ->
                    hasSeenOnboarding = true
                    if (!hasPermissions) {
                        // `popUpTo` with `inclusive = true` removes Onboarding itself from the
                        // back stack. Pressing Back on the next screen therefore leaves the app
                        // instead of replaying onboarding.
                        navController.navigate(Screen.Permission.route) {
                            popUpTo(Screen.Onboarding.route) { inclusive = true }
                        }
                    } else {
                        // The same pop applies when permissions are already granted, so Home
                        // becomes the bottom of the stack.
                        navController.navigate(Screen.Home.route) {
                            popUpTo(Screen.Onboarding.route) { inclusive = true }
                        }
                    }
                },
                onImportSampleRequested = { _, _ -> }
            )
        }

        composable(
            Screen.Permission.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // On grant, the flag flips and Home replaces Permission on the back stack in one step.
            PermissionScreen(
                onPermissionsGranted = {
                    hasPermissions = true
                    navController.navigate(Screen.Home.route) {
                        // Inclusive pop: Back from Home does not reopen the permission screen.
                        popUpTo(Screen.Permission.route) { inclusive = true }
                    }
                }
            )
        }

        composable(
            Screen.Home.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // Inside a NavHost, `hiltViewModel` scopes the view model to this back stack entry.
            // The ExportQueue destination therefore gets its own, separate HomeViewModel instance.
            val vm = hiltViewModel<HomeViewModel>()
            // Each emission of the view model's state flow recomposes HomeScreen with the new
            // lists and modes.
            val state by vm.state.collectAsState()
            
            // System document picker for media files
            val saf = rememberOpenMediaLauncher { uri, fileName ->
                if (uri != null) {
                    // SAF gives content:// URI - pass to player
                    val encodedUri = java.net.URLEncoder.encode(uri.toString(),
                        "UTF-8")
                    navController.navigate(Screen.Player.createRoute(encodedUri, fileName ?: "File"))
                }
            }
            
            // Most parameters come straight from the view model state and most callbacks forward
            // to one view model method. `onFileClick` and `onEditClick` URL-encode the file path
            // the same way as the picker branch before building the Player or Edit route.
            // `onToggleFilterSheet` reads the current `showFilterSheet` value to choose between
            // hide and show. `onBatchConvert` and `onImportMaps` each wrap the single file's path
            // in a one-element list for `importMediaFiles`.
            HomeScreen(
                files = state.files,
                albums = state.albums,
                favorites = state.favorites,
                recents = state.recents,
                statsSummary = state.statsSummary,
                searchQuery = state.searchQuery,
                sortMode = state.sortMode,
                viewMode = state.viewMode,
                selectedAlbumFilter = null,
                showFilterSheet = state.showFilterSheet,
                onSearchChanged = { vm.onSearchQueryChanged(it) },
                onSortChanged = { vm.onSortModeChanged(it) },
                onViewModeChanged = { vm.onViewModeChanged(it) },
                onRefresh = { vm.refresh() },
                onFileClick = { file ->
                    val encoded = java.net.URLEncoder.encode(file.path, "UTF-8")
                    navController.navigate(Screen.Player.createRoute(encoded, file.name))
                },
                onEditClick = { file ->
                    val encoded = java.net.URLEncoder.encode(file.path, "UTF-8")
                    navController.navigate(Screen.Edit.createRoute(encoded, file.name))
                },
                onToggleFavorite = { vm.toggleFavorite(it) },
                onShareClick = { _ -> },
                onSettingsClick = { navController.navigate(Screen.Settings.route) },
                onQueueClick = { navController.navigate(Screen.ExportQueue.route) },
                onImportClick = {
                    // Open the picker for any video or image file
                    saf.launch(arrayOf("video/*", "image/*"))
                },
                onFileLongPress = { _ -> },
                onToggleFilterSheet = { if (state.showFilterSheet) vm.hideFilterSheet() else vm.showFilterSheet() },
                onAlbumSelected = { vm.selectAlbum(it) },
                onResetFilters = { vm.resetFilters() },
                onYearSelected = { vm.selectYear(it) },
                onFormatSelected = { vm.selectFormat(it) },
                onClearCache = { vm.clearThumbnailCache() },
                onBatchConvert = { vm.importMediaFiles(listOf(it.path)) },
                onOpenBurstStack = {},
                onOpenTimelineProjects = {},
                burstStacks = emptyList(),
                burstStatus = "",
                burstLoading = false,
                onRebuildTimelines = { vm.rebuildTimelines() },
                onImportMaps = { vm.importMediaFiles(listOf(it.path)) },
                mapsStatus = "",
                selectedFolderFilter = null,
                editingCounts = state.editingCounts
            )
        }

        // The route declares `uri` and `fileName` as string arguments. The screen's file details
        // are taken from PlayerViewModel state rather than read from `entry` here.
        composable(
            Screen.Player.route,
            arguments = listOf(
                navArgument("uri") { type = NavType.StringType },
                navArgument("fileName") { type = NavType.StringType }
            ),
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) { entry ->
            val vm = hiltViewModel<PlayerViewModel>()
            // The effect repository supplies both the effect state collected below and the target
            // of `onAddBookmark`.
            val effectRepository = vm.getEffectRepository()
            // Player metadata (URI, name, fps, size, colour profile, favourite flag, bookmarks)
            // all comes from this single state flow.
            val state by vm.state.collectAsState()
            // Collected separately so that effect changes recompose the player even when the main
            // player state is unchanged.
            val effectState by effectRepository.effectState.collectAsState()
            // The controller is nullable. `onSpeedChange` uses safe calls, so a speed change made
            // before a controller exists is dropped with no error.
            val controller by vm.controller.collectAsState()
            // The duration handed to PlayerScreen starts at 0 ms and lives in this remembered
            // holder for the life of the destination.
            val videoDurationState = remember { mutableStateOf(0) }
            PlayerScreen(
                fileUri = state.fileUri,
                fileName = state.fileName,
                fps = state.fps,
                width = state.width,
                height = state.height,
                frameRate = state.frameRate,
                colorProfile = state.colorProfile,
                director = controller,
                isFavorite = state.isFavorite,
                effectState = effectState,
                bookmarks = state.bookmarks,
                videoDurationMs = videoDurationState.value,
                onDispose = {},
                onNavigateBack = { navController.popBackStack() },
                onSpeedChange = { speed -> controller?.engine?.setPlaybackSpeed(speed) },
                onFrameIndexChange = { },
                onAddBookmark = { timeMs -> effectRepository.addBookmark(timeMs, "Bookmark") },
                onToggleFavorite = { vm.toggleFavorite() },
                onOpenWithErrorDialog = { _, _ -> },
                onExportMp4 = { },
                onExportLimitExceeded = { false },
                onGetNextSuggestedClip = { null }
            )
        }

        composable(
            Screen.ExportQueue.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // This is a different HomeViewModel instance from the Home destination's, scoped to
            // this back stack entry.
            val vm = hiltViewModel<HomeViewModel>()
            val state by vm.state.collectAsState()
            // The queue is built from the `scanned` paths in the stats summary, and each path
            // doubles as the item id. For "/sdcard/DCIM/a.mcraw" the item's name is "a.mcraw" and
            // its parentDir is "/sdcard/DCIM". A bare "a.mcraw" has no parent, so its parentDir
            // falls back to "".
            val edits = state.statsSummary
            EditQueueScreen(
                queue = edits.scanned.map { path ->
                    EditQueueItem(
                        id = path,
                        name = File(path).name,
                        parentDir = File(path).parent ?: "",
                        lastModified = "",
                        thumbnailEntry = null,
                        effectDesc = ""
                    )
                },
                isLoading = false,
                onToggleSelection = { _ -> },
                onSelectAll = {},
                onClearSelection = {},
                onRemove = { _ -> },
                onRemoveMultiple = { _ -> },
                onExportSingle = { _ -> },
                onExportSelected = { _, _, _ -> },
                onOpenPlayer = { _ -> },
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.Edit.route,
            arguments = listOf(
                navArgument("uri") { type = NavType.StringType },
                navArgument("fileName") { type = NavType.StringType }
            ),
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) { entry ->
            val vm = hiltViewModel<EditScreenViewModel>()
            // As on the player route, bookmarks are written through the repository the view model
            // exposes. Here the label typed on the edit screen is passed through rather than a
            // fixed "Bookmark".
            val effectRepository = vm.getEffectRepository()
            val state by vm.state.collectAsState()
            EditScreen(
                fileUri = state.fileUri,
                fileName = state.fileName,
                fps = state.fps,
                videoDurationMs = state.videoDurationMs,
                effectRepository = effectRepository,
                director = state.director,
                bookmarks = state.bookmarks,
                onAddBookmark = { timeMs, label -> effectRepository.addBookmark(timeMs, label) },
                onExport = { },
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.FramePicker.route,
            arguments = listOf(
                navArgument("uri") { type = NavType.StringType },
                navArgument("fileName") { type = NavType.StringType }
            ),
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) { entry ->
            val uri = entry.arguments?.getString("uri") ?: ""
            // Missing arguments fall back to empty strings, so the screen always receives non-null
            // values.
            val fileName = entry.arguments?.getString("fileName") ?: ""
            // The URI read from the arguments is URL-encoded again before being placed into the
            // PhotoEdit route, because it must survive another trip through a path segment. The
            // chosen frame index is appended as an integer argument.
            FramePickerScreen(
                fileUri = uri,
                fileName = fileName,
                onFrameSelected = { frameIndex ->
                    val encoded = java.net.URLEncoder.encode(uri, "UTF-8")
                    navController.navigate(Screen.PhotoEdit.createRoute(encoded, fileName, frameIndex))
                },
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.PhotoEdit.route,
            arguments = listOf(
                navArgument("uri") { type = NavType.StringType },
                navArgument("fileName") { type = NavType.StringType },
                navArgument("frameIndex") { type = NavType.IntType }
            ),
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) { entry ->
            val uri = entry.arguments?.getString("uri") ?: ""
            val fileName = entry.arguments?.getString("fileName") ?: ""
            // `Bundle.getInt` already returns 0 when the key is absent. The `?: 0` only covers a
            // null arguments bundle.
            val frameIndex = entry.arguments?.getInt("frameIndex") ?: 0
            PhotoEditScreen(
                fileUri = uri,
                fileName = fileName,
                frameIndex = frameIndex,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.BurstStack.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // Takes no arguments; its only link back into the graph is popping itself.
            BurstStackScreen(
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.TimelineProjects.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // Like BurstStack, this destination takes no arguments and only pops back.
            TimelineProjectsScreen(
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.Timeline.route,
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("uri") { type = NavType.StringType },
                navArgument("fileName") { type = NavType.StringType }
            ),
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) { entry ->
            val projectId = entry.arguments?.getString("projectId") ?: ""
            // The timeline route carries a project id as well as the file URI and name. Each
            // missing argument becomes an empty string before reaching TimelineScreen.
            val uri = entry.arguments?.getString("uri") ?: ""
            val fileName = entry.arguments?.getString("fileName") ?: ""
            TimelineScreen(
                projectId = projectId,
                fileUri = uri,
                fileName = fileName,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.Settings.route,
            
        enterTransition = { fadeIn(tween(450)) + scaleIn(tween(450), initialScale = 0.95f) },
        exitTransition = { fadeOut(tween(450)) + scaleOut(tween(450), targetScale = 0.95f) }
    ) {
            // The last destination in the graph. Settings receives only a back callback and is
            // reached from Home's `onSettingsClick`.
            SettingsScreen(
                onNavigateBack = { navController.popBackStack() }
            )
        }

    }
}
