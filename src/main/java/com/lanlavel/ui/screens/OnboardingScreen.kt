/*
 * Shows a swipeable introduction whose page count, pages and position dots all come from the
 * private page list, with a shared pager state tying the pager, dots and bottom button together.
 * The bottom button either animates to the next page or, on the last page, reports the "don't show
 * again" checkbox value through the finish callback. A folder picked on the folder page is handed
 * to the caller at once, so it reaches the caller even if the screen is later left without tapping
 * "Get started". The checkbox and picked-folder name are held in remember state.
 */
package com.lanlavel.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Order sets page order, and its size drives the pager count, the dot row and the last-page test;
 * with these four entries the last page is index 3, and only that entry sets showFolderPicker.
 */
private val onboardingPages = listOf(
    OnboardingPage(Icons.Outlined.Movie, "Welcome to LanlaVel", "Play MCRAW raw video and DNG photos frame by frame."),
    OnboardingPage(Icons.Outlined.Tune, "Grade every frame", "Sliders, curves, LUTs and DCP camera profiles, with a live histogram."),
    OnboardingPage(Icons.Outlined.AutoAwesome, "Export and assemble", "Queue video and photo exports, stack bursts and cut clips on a timeline."),
    OnboardingPage(
        Icons.Outlined.FolderOpen,
        "Choose your gallery",
        "Pick the folder that holds your .mcraw files. You can change it later.",
        showFolderPicker = true
    )
)

/**
 * Paged introduction. [onFolderSelected] gets the folder picked on the folder page;
 * [onOnboardingFinished] gets the "don't show again" choice.
 */
@Composable
fun OnboardingScreen(
    onOnboardingFinished: (dontShowAgain: Boolean) -> Unit,
    onFolderSelected: (Uri, String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // The page count is given as a lambda, so the pager reads the list size rather than a fixed
    // number.
    val pagerState = rememberPagerState { onboardingPages.size }
    var dontShowAgain by remember { mutableStateOf(false) }
    // Stays null until a folder is picked; after that the picker button shows the name instead of
    // "Choose folder".
    var folderName by remember { mutableStateOf<String?>(null) }
    // Updates the label and forwards the URI and name to the caller in the same step, before
    // onboarding finishes.
    val folderPicker = rememberFolderPicker { uri, name ->
        folderName = name
        onFolderSelected(uri, name)
    }
    // Recomputed on each recomposition from the pager position; with four pages it is true only
    // when currentPage is 3, which switches the button to "Get started".
    val lastPage = pagerState.currentPage == onboardingPages.size - 1

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp)) {
            // weight(1f) gives the pager all height left after the dot row and the bottom row.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
                val page = onboardingPages[index]
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(page.icon, null, Modifier.size(88.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(page.title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                    Text(
                        page.description,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (page.showFolderPicker) {
                        // Each tap opens the picker anew; a later pick replaces the earlier name
                        // and calls onFolderSelected again.
                        OutlinedButton(onClick = { folderPicker.launch(null) }) {
                            Text(folderName?.let { "Folder: $it" } ?: "Choose folder")
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // One dot per page; only the dot whose index equals currentPage takes the primary
                // colour.
                repeat(onboardingPages.size) { i ->
                    val color = if (i == pagerState.currentPage) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outlineVariant
                    Box(Modifier.padding(4.dp).size(8.dp).clip(CircleShape).background(color))
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = dontShowAgain, onCheckedChange = { dontShowAgain = it })
                Text("Don't show again", Modifier.weight(1f))
                // The page change runs in a coroutine from the composition's scope, so the
                // animation stops if the screen leaves composition; swiping reaches the same pages
                // without this button.
                Button(onClick = {
                    if (lastPage) onOnboardingFinished(dontShowAgain)
                    else scope.launch { animateToNextPage(pagerState) }
                }) {
                    Text(if (lastPage) "Get started" else "Next")
                }
            }
        }
    }
}
