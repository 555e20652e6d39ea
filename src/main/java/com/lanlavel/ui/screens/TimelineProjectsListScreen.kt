/*
 * Shows the saved timeline projects from a TimelineRepository as a live list, newest first, where
 * a row opens a project and its trailing button deletes it. The repository's observed project flow
 * drives the whole screen: null means not loaded yet and shows nothing, an empty list shows a
 * placeholder, and otherwise the rows are shown. Create and delete run in the composition's
 * coroutine scope. The list is not changed locally after a delete, so only a new emission from the
 * flow updates it.
 */
package com.lanlavel.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lanlavel.timeline.TimelineRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The saved timeline projects, newest first: open one, delete one, or create a new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineProjectsListScreen(
    onBack: () -> Unit,
    onProjectClick: (String) -> Unit,
    onProjectCreate: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository for the life of this composition instead of building a new one
    // on every recomposition.
    val repository = remember { TimelineRepository(context) }
    // The flow is remembered so that collectAsState keeps collecting the same flow across
    // recompositions; the initial null tells "not loaded yet" apart from an empty list.
    val projects by remember { repository.observeAllProjects() }.collectAsState(initial = null)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Timeline projects") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("New project") },
                icon = { Icon(Icons.Outlined.Add, null) },
                onClick = {
                    scope.launch {
                        // The default name counts the loaded projects, so with 2 loaded the new
                        // one is "Project 3", and before the first emission it is "Project 1".
                        // Names can repeat: with three projects, deleting "Project 1" and then
                        // creating gives a second "Project 3".
                        val project = repository.createProject("Project ${(projects?.size ?: 0) + 1}")
                        // This runs only after createProject returns, so the callback gets the id
                        // of the stored project.
                        onProjectCreate(project.id)
                    }
                }
            )
        }
    ) { padding ->
        val list = projects ?: return@Scaffold
        // The null case has already returned, so this placeholder shows only for a loaded list
        // with no projects.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No projects yet")
            }
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Keying by id keeps each row tied to its project when the sort order changes after an
            // edit or a delete.
            items(list.sortedByDescending { it.lastModifiedAt }, key = { it.id }) { project ->
                ListItem(
                    headlineContent = { Text(project.name) },
                    supportingContent = {
                        Text(
                            "${project.outputWidth}x${project.outputHeight} · " +
                                DateFormat.getDateTimeInstance().format(Date(project.lastModifiedAt))
                        )
                    },
                    trailingContent = {
                        IconButton(onClick = { scope.launch { repository.deleteProject(project.id) } }) {
                            // The project name in the description tells the delete buttons apart
                            // for accessibility services.
                            Icon(Icons.Outlined.Delete, "Delete ${project.name}")
                        }
                    },
                    modifier = Modifier.clickable { onProjectClick(project.id) }
                )
            }
        }
    }
}
