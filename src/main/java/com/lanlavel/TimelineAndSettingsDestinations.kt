/*
 * Defines the slide, fade and scale transitions and the composable bodies for three navigation
 * destinations: the timeline project list, the timeline editor and settings. Each transition
 * helper runs its three animations together over 450 ms. Each destination builds callbacks around
 * the shared NavHostController and passes them to its screen. The timeline destination also reads
 * optional route arguments from the back stack entry. Its export callback hands work to
 * ExportQueueManager before moving to the export queue screen.
 */
package com.lanlavel

import android.content.Context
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
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.lanlavel.export.ExportConfig
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.ui.screens.SettingsScreen
import com.lanlavel.ui.screens.TimelineProjectsListScreen
import com.lanlavel.ui.screens.TimelineScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Slides in toward the start edge while fading up from fully transparent and growing from 95%
 * scale; the plus operator runs all three at once, and the shared 450 ms tween makes them finish
 * together.
 */
internal fun enterFromStart(scope: AnimatedContentTransitionScope<*>): EnterTransition =
    scope.slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(450)
    ) +
        fadeIn(animationSpec = tween(450), initialAlpha = 0f) +
        scaleIn(
            animationSpec = tween(450),
            initialScale = 0.95f
        )

/**
 * Mirror of enterFromStart: slides toward the end edge, fades to fully transparent and shrinks to
 * 95% scale, each over 450 ms.
 */
internal fun exitToEnd(scope: AnimatedContentTransitionScope<*>): ExitTransition =
    scope.slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(450)
    ) +
        fadeOut(animationSpec = tween(450), targetAlpha = 0f) +
        scaleOut(
            animationSpec = tween(450),
            targetScale = 0.95f
        )

/**
 * Same animation as enterFromStart, but typed to NavBackStackEntry so it fits a navigation graph's
 * transition lambdas; the two helpers below repeat this for settings.
 */
internal fun enterFromStartForTimeline(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): EnterTransition =
    scope.slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(450)
    ) +
        fadeIn(animationSpec = tween(450), initialAlpha = 0f) +
        scaleIn(
            animationSpec = tween(450),
            initialScale = 0.95f
        )

/**
 * Same animation as exitToEnd, typed for navigation back stack entries.
 */
internal fun exitToEndForTimeline(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): ExitTransition =
    scope.slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(450)
    ) +
        fadeOut(animationSpec = tween(450), targetAlpha = 0f) +
        scaleOut(
            animationSpec = tween(450),
            targetScale = 0.95f
        )

internal fun enterFromStartForSettings(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): EnterTransition =
    scope.slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Start,
        animationSpec = tween(450)
    ) +
        fadeIn(animationSpec = tween(450), initialAlpha = 0f) +
        scaleIn(
            animationSpec = tween(450),
            initialScale = 0.95f
        )

internal fun exitToEndForSettings(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): ExitTransition =
    scope.slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(450)
    ) +
        fadeOut(animationSpec = tween(450), targetAlpha = 0f) +
        scaleOut(
            animationSpec = tween(450),
            targetScale = 0.95f
        )

@Composable
internal fun timelineProjectsDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    // Clicking an existing project and creating a new one both open the same timeline route, built
    // from the project id.
    val onProjectClick = { projectId: String ->
        navController.navigate(Screen.Timeline.createRoute(projectId))
    }
    val onProjectCreate = { projectId: String ->
        navController.navigate(Screen.Timeline.createRoute(projectId))
    }
    TimelineProjectsListScreen(
        onBack = onBack,
        onProjectClick = onProjectClick,
        onProjectCreate = onProjectCreate
    )
}

/**
 * Makes a route argument an optional string: the route may omit it, and the screen then receives
 * null. The two variants below set the same three values.
 */
internal fun NavArgumentBuilder.optionalStringArgument() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

internal fun NavArgumentBuilder.optionalStringArgumentForUri() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

internal fun NavArgumentBuilder.optionalStringArgumentForFileName() {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}

@Composable
internal fun timelineDestination(
    navController: NavHostController,
    context: Context,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Route arguments arrive URL-encoded
    val encodedProjectId = backStackEntry.arguments?.getString("projectId")
    // URLDecoder turns each %XX escape into its UTF-8 character; when the route has no projectId,
    // the value stays null.
    val projectId = encodedProjectId?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.toString()) }

    // Navigation has already decoded the arguments once; a document URI keeps its own escapes
    // (such as %2F in a document id), so it is not decoded a second time.
    val uri = backStackEntry.arguments?.getString("uri")

    // The file name is used exactly as navigation delivers it, with no extra decoding.
    val fileName = backStackEntry.arguments?.getString("fileName")

    val onBack: () -> Unit = { navController.popBackStack() }
    // The config is queued before startNext is called, and then the export queue screen is shown.
    val onExport: (ExportConfig) -> Unit = { exportConfig ->
        ExportQueueManager.enqueue(exportConfig)
        ExportQueueManager.startNext(context)
        navController.navigate(Screen.ExportQueue.route) {
            // Removes every entry above Home, including this timeline, so going back from the
            // queue lands on Home; inclusive = false keeps Home itself on the stack.
            popUpTo(Screen.Home.route) { inclusive = false }
        }
    }
    // Any of projectId, uri and fileName may be null here when the route left it out.
    TimelineScreen(
        projectId = projectId,
        videoUri = uri,
        videoFileName = fileName,
        onBack = onBack,
        onExport = onExport
    )
}

@Composable
internal fun settingsDestination(
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Settings takes only a back action, which pops this entry off the stack.
    val onBack: () -> Unit = { navController.popBackStack() }
    SettingsScreen(onBack = onBack)
}
