package com.lanlavel.ui.screens

import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.ViewTimeline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavel.PreferencesManager

/**
 * Home: the .mcraw and .dng files of the gallery folder. A tap plays a video (or edits a DNG);
 * a long press offers the other ways to open it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun MainScreen(
    onOpenPlayer: (Uri, String) -> Unit,
    onOpenEdit: (Uri, String) -> Unit,
    onOpenBurstStack: (Uri, String) -> Unit,
    onOpenFramePicker: (Uri, String) -> Unit,
    onOpenBurstSequence: (Uri, String) -> Unit,
    onOpenStabilizeOnPlayback: (GalleryFile) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenExportQueue: () -> Unit,
    onOpenTimeline: (Uri?, String?) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var folder by remember { mutableStateOf(PreferencesManager.getGalleryFolder()) }
    val galleryFiles = remember { mutableStateOf<List<GalleryFile>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val isOpeningFile = remember { mutableStateOf(false) }
    val gridColumns by PreferencesManager.gridColumns.collectAsState()
    val folderPicker = rememberFolderPicker { uri, name ->
        PreferencesManager.saveGalleryFolder(uri, name)
        folder = Pair(uri, name)
    }
    LaunchedEffect(folder.first) {
        folder.first?.let {
            isLoading.value = true
            loadFolderInto(context, it, galleryFiles, isLoading)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("LanlaVel") },
                actions = {
                    IconButton(onClick = { onOpenTimeline(null, null) }) { Icon(Icons.Outlined.ViewTimeline, "Timeline") }
                    IconButton(onClick = onOpenExportQueue) { Icon(Icons.Outlined.Upload, "Export queue") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Outlined.Settings, "Settings") }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                folder.first == null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Icon(Icons.Outlined.Folder, null, Modifier.size(64.dp))
                    Text("No gallery folder yet")
                    Button(onClick = { folderPicker.launch(null) }) { Text("Choose folder") }
                }
                isLoading.value -> CircularProgressIndicator()
                galleryFiles.value.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No .mcraw or .dng files in ${folder.second}")
                    Button(onClick = { folderPicker.launch(null) }) { Text("Choose another folder") }
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(8.dp)
                ) {
                    itemsIndexed(galleryFiles.value, key = { _, file -> file.uri.toString() }) { index, file ->
                        val open = OpenFileAndNavigate(scope, isOpeningFile, context, file, index, galleryFiles)
                        val isDng = file.name.endsWith(".dng", ignoreCase = true)
                        var menuOpen by remember { mutableStateOf(false) }
                        Card(
                            Modifier.padding(4.dp).fillMaxWidth().combinedClickable(
                                onClick = { open(if (isDng) onOpenEdit else onOpenPlayer) },
                                onLongClick = { menuOpen = true }
                            )
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Icon(if (isDng) Icons.Outlined.Photo else Icons.Outlined.Movie, null, Modifier.size(40.dp))
                                Text(file.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(
                                    Formatter.formatShortFileSize(context, file.size),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                val actions = listOf<Pair<String, (Uri, String) -> Unit>>(
                                    "Play" to onOpenPlayer,
                                    "Edit" to onOpenEdit,
                                    "Edit burst" to onOpenBurstStack,
                                    "Pick a frame" to onOpenFramePicker,
                                    "Stack burst" to onOpenBurstSequence,
                                    "Stabilize on playback" to { _, _ -> onOpenStabilizeOnPlayback(file) },
                                    "Open in timeline" to { uri, name -> onOpenTimeline(uri, name) }
                                )
                                actions.forEach { (label, action) ->
                                    DropdownMenuItem(text = { Text(label) }, onClick = {
                                        menuOpen = false
                                        open(action)
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
