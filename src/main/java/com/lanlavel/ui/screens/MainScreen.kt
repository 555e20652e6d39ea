/*
 * Home screen that lists the gallery folder's files and routes taps to the player, editor and
 * other tools. On load it reads the chosen folder from PreferencesManager and fills galleryFiles
 * through loadFolderInto. It then builds one HomeEntry per file with loadHomeEntries and shows the
 * entries filtered, sorted and laid out by PreferencesManager's flows. The sort and view menus
 * write back through PreferencesManager's setters, and the screen recomposes from those flows.
 * Every open goes through OpenFileAndNavigate and records the file as recent before the navigation
 * callback. Nullable state drives the info and delete dialogs, and a successful delete drops the
 * file from both lists.
 */
package com.lanlavel.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.ViewTimeline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavel.PreferencesManager
import com.lanlavel.ThumbnailCache
import com.lanlavel.ui.components.VideoAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home: the .mcraw and .dng files of the gallery folder, with thumbnails, durations and sizes,
 * filtered by type and sorted and laid out as stored. A tap plays a video (or edits a DNG); a long
 * press offers the per-file actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // A pair of folder URI and display name. A null URI means no folder has been chosen yet.
    var folder by remember { mutableStateOf(PreferencesManager.getGalleryFolder()) }
    // Kept as a MutableState object rather than a delegated var because it is handed to
    // loadFolderInto and OpenFileAndNavigate as the state itself.
    val galleryFiles = remember { mutableStateOf<List<GalleryFile>>(emptyList()) }
    var entries by remember { mutableStateOf<List<HomeEntry>>(emptyList()) }
    // Starts true, but the no-folder branch is checked first, so a missing folder never shows the
    // spinner.
    val isLoading = remember { mutableStateOf(true) }
    // One flag shared by every item's OpenFileAndNavigate.
    val isOpeningFile = remember { mutableStateOf(false) }
    val gridColumns by PreferencesManager.gridColumns.collectAsState()
    val viewMode by PreferencesManager.viewMode.collectAsState()
    val sortBy by PreferencesManager.sortBy.collectAsState()
    val sortOrder by PreferencesManager.sortOrder.collectAsState()
    val favorites by PreferencesManager.favoriteVideos.collectAsState()
    // Unlike sort and view mode, the type filter is not stored in PreferencesManager. It only
    // survives configuration changes and process recreation through rememberSaveable.
    var typeFilter by rememberSaveable { mutableStateOf(VideoTypeFilter.ALL) }
    var infoFor by remember { mutableStateOf<HomeEntry?>(null) }
    var deleteFor by remember { mutableStateOf<HomeEntry?>(null) }
    // The picked folder is saved and mirrored into folder, and the changed URI restarts the
    // loading effect below.
    val folderPicker = rememberFolderPicker { uri, name ->
        PreferencesManager.saveGalleryFolder(uri, name)
        folder = Pair(uri, name)
    }
    // Keyed on the URI, so picking a different folder cancels a running load and starts over.
    // Entries are cleared first so the count check below shows a spinner instead of the old
    // folder's entries. Entries are built from galleryFiles as it stands once loadFolderInto
    // returns.
    LaunchedEffect(folder.first) {
        folder.first?.let {
            isLoading.value = true
            entries = emptyList()
            loadFolderInto(context, it, galleryFiles, isLoading)
            entries = loadHomeEntries(context, galleryFiles.value)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("LanlaVel") },
                actions = {
                    IconButton(onClick = { onOpenTimeline(null, null) }) { Icon(Icons.Outlined.ViewTimeline, "Timeline") }
                    IconButton(onClick = onOpenExportQueue) { Icon(Icons.Outlined.Upload, "Export queue") }
                    SortMenu(sortBy, sortOrder)
                    ViewMenu(viewMode, gridColumns)
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Outlined.Settings, "Settings") }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Branch order matters: no folder, then loading, then an empty folder, then entries
            // still being built, and only then the grid.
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
                // Entries lag the file list while loadHomeEntries runs. For example, 12 files with
                // 0 entries keeps the spinner up. The delete handler removes from both lists so
                // the sizes stay equal.
                entries.size != galleryFiles.value.size -> CircularProgressIndicator()
                else -> Column(Modifier.fillMaxSize()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        VideoTypeFilter.entries.forEach { filter ->
                            FilterChip(
                                selected = typeFilter == filter,
                                onClick = { typeFilter = filter },
                                label = { Text(filter.label) }
                            )
                        }
                    }
                    // List mode is the same grid with a single column.
                    val isList = viewMode == PreferencesManager.ViewMode.LIST
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (isList) 1 else gridColumns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(8.dp)
                    ) {
                        // Items are keyed by URI string, so the folder's URIs must be unique; a
                        // lazy grid rejects duplicate keys.
                        items(entries.shownAs(typeFilter, sortBy, sortOrder), key = { it.file.uri.toString() }) { entry ->
                            val file = entry.file
                            // The index passed is the file's position in the full, unfiltered
                            // galleryFiles, not in the filtered and sorted view. indexOf returns
                            // -1 if the file is no longer in the list.
                            val open = OpenFileAndNavigate(scope, isOpeningFile, context, file, galleryFiles.value.indexOf(file), galleryFiles)
                            // Wraps a navigation callback so the URI is added to recent videos
                            // just before navigating, inside whatever callback open invokes.
                            val openRecorded: ((Uri, String) -> Unit) -> Unit = { callback ->
                                open { uri, name ->
                                    PreferencesManager.addRecentVideo(uri.toString())
                                    callback(uri, name)
                                }
                            }
                            HomeItem(
                                entry = entry,
                                isList = isList,
                                isFavorite = file.uri.toString() in favorites,
                                onClick = { openRecorded(if (entry.isDng) onOpenEdit else onOpenPlayer) },
                                onAction = { action ->
                                    when (action) {
                                        VideoAction.Play -> openRecorded(onOpenPlayer)
                                        // Burst videos take Edit to burst stacking; other files go
                                        // to the editor.
                                        VideoAction.Edit -> openRecorded(if (entry.isBurst) onOpenBurstStack else onOpenEdit)
                                        VideoAction.EditFrame -> openRecorded(onOpenFramePicker)
                                        // Adapts onOpenTimeline's nullable parameters to the (Uri,
                                        // String) shape that openRecorded expects.
                                        VideoAction.AddToTimeline -> openRecorded { uri, name -> onOpenTimeline(uri, name) }
                                        // Toggling a favourite opens nothing, so it is not
                                        // recorded as recent.
                                        VideoAction.ToggleFavorite -> PreferencesManager.toggleFavorite(file.uri.toString())
                                        VideoAction.Info -> infoFor = entry
                                        // Export starts in the editor
                                        VideoAction.Export -> openRecorded(onOpenEdit)
                                        VideoAction.Delete -> deleteFor = entry
                                    }
                                },
                                onStackBurst = { openRecorded(onOpenBurstSequence) },
                                onStabilize = { openRecorded { _, _ -> onOpenStabilizeOnPlayback(file) } }
                            )
                        }
                    }
                }
            }
        }
    }

    // A width of 0 hides the resolution line. DNG files show only size and resolution.
    infoFor?.let { entry ->
        AlertDialog(
            onDismissRequest = { infoFor = null },
            confirmButton = { TextButton(onClick = { infoFor = null }) { Text("Close") } },
            title = { Text(entry.file.name) },
            text = {
                Column {
                    Text("Size: ${entry.video.formattedSize}")
                    if (entry.file.width > 0) Text("Resolution: ${entry.file.width}x${entry.file.height}")
                    if (!entry.isDng) {
                        Text("Frames: ${entry.video.frameCount}")
                        // Two decimals keep rates like 29.97 distinct from 30.
                        Text("Frame rate: ${"%.2f".format(entry.video.fps)} fps")
                        Text("Duration: ${entry.video.formattedDuration}")
                        // Burst is checked before timelapse, so a burst also marked as timelapse
                        // reads "Burst".
                        Text("Type: " + when {
                            entry.isBurst -> "Burst"
                            entry.video.isTimelapse -> "Timelapse"
                            else -> "Video"
                        })
                    }
                }
            }
        )
    }

    deleteFor?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            title = { Text("Delete ${entry.file.name}?") },
            text = { Text("The file is removed from the folder.") },
            dismissButton = { TextButton(onClick = { deleteFor = null }) { Text("Cancel") } },
            confirmButton = {
                TextButton(onClick = {
                    deleteFor = null
                    scope.launch {
                        // The document is deleted on the IO dispatcher. A thrown exception is
                        // logged and counted as false, like an unsuccessful delete.
                        val deleted = withContext(Dispatchers.IO) {
                            runCatching { DocumentsContract.deleteDocument(context.contentResolver, entry.file.uri) }
                                .onFailure { Log.e("HomeScreen", "Cannot delete ${entry.file.uri}", it) }
                                .getOrDefault(false)
                        }
                        // Both lists shrink only on success. Removing from both keeps their sizes
                        // equal, which the spinner check depends on.
                        if (deleted) {
                            galleryFiles.value = galleryFiles.value - entry.file
                            entries = entries - entry
                        } else {
                            Toast.makeText(context, "Cannot delete ${entry.file.name}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Delete") }
            }
        )
    }
}

/**
 * One item per SortBy value, with the enum name shown in lower case with a capital first letter
 * and a check on the current one. A final item shows the current order and toggles it.
 */
@Composable
private fun SortMenu(sortBy: PreferencesManager.SortBy, sortOrder: PreferencesManager.SortOrder) {
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.AutoMirrored.Outlined.Sort, "Sort") }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        PreferencesManager.SortBy.entries.forEach { field ->
            DropdownMenuItem(
                text = { Text(field.name.lowercase().replaceFirstChar { it.uppercase() }) },
                trailingIcon = { if (field == sortBy) Icon(Icons.Outlined.Check, "Selected") },
                onClick = { PreferencesManager.setSortBy(field); open = false }
            )
        }
        DropdownMenuItem(
            text = { Text(if (sortOrder == PreferencesManager.SortOrder.ASCENDING) "Ascending" else "Descending") },
            onClick = { PreferencesManager.toggleSortOrder(); open = false }
        )
    }
}

@Composable
private fun ViewMenu(viewMode: PreferencesManager.ViewMode, gridColumns: Int) {
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) {
        Icon(if (viewMode == PreferencesManager.ViewMode.GRID) Icons.Outlined.GridView else Icons.AutoMirrored.Outlined.ViewList, "View")
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // The label names the mode the toggle switches to, not the current one.
        DropdownMenuItem(
            text = { Text(if (viewMode == PreferencesManager.ViewMode.GRID) "List" else "Grid") },
            onClick = { PreferencesManager.toggleViewMode(); open = false }
        )
        // Column counts from 2 to 4 are offered, and only in grid mode.
        if (viewMode == PreferencesManager.ViewMode.GRID) (2..4).forEach { columns ->
            DropdownMenuItem(
                text = { Text("$columns columns") },
                trailingIcon = { if (columns == gridColumns) Icon(Icons.Outlined.Check, "Selected") },
                onClick = { PreferencesManager.setGridColumns(columns); open = false }
            )
        }
    }
}

/** One file: its thumbnail, name, size, resolution and duration (a burst's frame count). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HomeItem(
    entry: HomeEntry,
    isList: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onAction: (VideoAction) -> Unit,
    onStackBurst: () -> Unit,
    onStabilize: () -> Unit
) {
    val context = LocalContext.current
    val file = entry.file
    // Keyed on the URI. DNGs use dngThumbnail and videos use ThumbnailCache. The value stays null
    // until loaded, and the type icon shows meanwhile.
    val thumbnail by produceState<Bitmap?>(null, file.uri) {
        value = if (entry.isDng) dngThumbnail(context, file.uri) else ThumbnailCache.getThumbnail(context, file.uri)
    }
    var menuOpen by remember { mutableStateOf(false) }
    // listOfNotNull drops parts that are unknown or do not apply, joined with " · ". A DNG with
    // width 0 shows only its size, and a burst shows its frame count instead of a duration.
    val details = listOfNotNull(
        if (file.width > 0) "${file.width}x${file.height}" else null,
        when {
            entry.isDng -> null
            entry.isBurst -> "${entry.video.frameCount} frames"
            else -> entry.video.formattedDuration
        },
        entry.video.formattedSize
    ).joinToString(" · ")
    // A tap opens the file, and a long press opens the action menu.
    Card(Modifier.padding(4.dp).fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = { menuOpen = true })) {
        // The picture and text blocks are lambdas taking a modifier, so the same pieces serve both
        // the list row and the grid column.
        val picture = @Composable { modifier: Modifier ->
            Box(modifier.aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
                thumbnail?.let {
                    Image(it.asImageBitmap(), "Thumbnail of ${file.name}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } ?: Icon(if (entry.isDng) Icons.Outlined.Photo else Icons.Outlined.Movie, null, Modifier.size(40.dp))
                if (isFavorite) Icon(Icons.Filled.Star, "Favourite", Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
        }
        val texts = @Composable { modifier: Modifier ->
            Column(modifier.padding(8.dp)) {
                Text(file.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(details, style = MaterialTheme.typography.bodySmall)
            }
        }
        // In a list, a 96 dp thumbnail sits on the left and the text takes the remaining width.
        if (isList) Row(verticalAlignment = Alignment.CenterVertically) {
            picture(Modifier.width(96.dp))
            texts(Modifier.weight(1f))
        } else Column {
            picture(Modifier.fillMaxWidth())
            texts(Modifier)
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // DNGs get Edit, favourite, Info, Export and Delete. Videos also get Play, Pick a
            // frame and Add to timeline.
            val actions = buildList {
                if (!entry.isDng) add(VideoAction.Play to "Play")
                add(VideoAction.Edit to "Edit")
                if (!entry.isDng) add(VideoAction.EditFrame to "Pick a frame")
                if (!entry.isDng) add(VideoAction.AddToTimeline to "Add to timeline")
                add(VideoAction.ToggleFavorite to if (isFavorite) "Remove from favourites" else "Add to favourites")
                add(VideoAction.Info to "Info")
                add(VideoAction.Export to "Export")
                add(VideoAction.Delete to "Delete")
            }
            // The menu closes before the action runs, so actions that open a dialog or navigate
            // leave no menu behind.
            actions.forEach { (action, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; onAction(action) })
            }
            // Stack burst appears only for bursts. Stabilize appears for every non-DNG file.
            if (entry.isBurst) DropdownMenuItem(text = { Text("Stack burst") }, onClick = { menuOpen = false; onStackBurst() })
            if (!entry.isDng) DropdownMenuItem(text = { Text("Stabilize on playback") }, onClick = { menuOpen = false; onStabilize() })
        }
    }
}
