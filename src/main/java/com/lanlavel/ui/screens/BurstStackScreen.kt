package com.lanlavel.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavel.viewmodel.BurstStackState
import com.lanlavel.viewmodel.BurstStackViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Burst stacking: a thumbnail per frame of the burst file (a tap selects or deselects it, a long
 * press previews it), alignment on or off, stacking with progress, and the stacked result saved
 * as a DNG or JPEG or opened in the photo editor through [onNavigateToEdit].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BurstStackScreen(
    uri: String,
    fileName: String,
    onBack: () -> Unit,
    onNavigateToEdit: (Uri, String) -> Unit,
    viewModel: BurstStackViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = viewModel.state.collectAsState()
    val isExportingForEdit = remember { mutableStateOf(false) }
    val current = state.value

    LaunchedEffect(uri) {
        viewModel.openFile(context, Uri.parse(uri), fileName)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(fileName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    TextButton(onClick = viewModel::selectAllFrames) { Text("All") }
                    TextButton(onClick = viewModel::unselectAllFrames) { Text("None") }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${current.selectedFrames.size} of ${current.totalFrames} frames selected",
                        Modifier.weight(1f)
                    )
                    Text("Align", Modifier.padding(end = 8.dp))
                    Switch(
                        checked = current.alignmentEnabled,
                        onCheckedChange = viewModel::setAlignmentEnabled,
                        enabled = !current.isStacking
                    )
                }
                Button(
                    onClick = viewModel::stackFrames,
                    enabled = !current.isStacking && current.totalFrames > 0,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (current.isStacking) "Stacking…" else "Stack") }
                if (current.isStacking || current.canExport) {
                    LinearProgressIndicator(progress = { current.stackProgress }, modifier = Modifier.fillMaxWidth())
                    Text(current.stackStatus, style = MaterialTheme.typography.bodySmall)
                }
                current.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                current.stackedPreview?.let {
                    Image(
                        it.asImageBitmap(),
                        "Stacked result",
                        Modifier.fillMaxWidth().heightIn(max = 240.dp)
                    )
                }
                if (current.canExport) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            scope.launch { dngPermanentExport(context, viewModel, fileName, state) }
                        }) { Text("Save DNG") }
                        OutlinedButton(onClick = {
                            scope.launch { stackedJpegPermanentExport(context, fileName, state) }
                        }) { Text("Save JPEG") }
                        Button(enabled = !isExportingForEdit.value, onClick = {
                            isExportingForEdit.value = true
                            scope.launch {
                                dngEditExport(context, viewModel, fileName, state, onNavigateToEdit, isExportingForEdit)
                            }
                        }) { Text("Edit") }
                    }
                }
                if (current.isLoading) {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxWidth().weight(1f)) {
                        items(current.totalFrames) { index ->
                            FrameThumbnail(index, current, viewModel)
                        }
                    }
                }
            }
            if (current.previewFrameIndex >= 0) {
                FramePreview(current, viewModel)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FrameThumbnail(index: Int, state: BurstStackState, viewModel: BurstStackViewModel) {
    val isSelected = index in state.selectedFrames
    Box(
        Modifier
            .padding(4.dp)
            .aspectRatio(4f / 3f)
            .background(Color.DarkGray)
            .border(2.dp, if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent)
            .semantics { selected = isSelected }
            .combinedClickable(
                onClick = { viewModel.toggleFrameSelection(index) },
                onLongClick = { viewModel.previewFrame(index) }
            )
    ) {
        state.frameThumbnails[index]?.let {
            Image(it.asImageBitmap(), "Thumbnail ${index + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Text(
            "Frame ${index + 1}",
            Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.6f)).padding(2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall
        )
        if (isSelected) {
            Icon(
                Icons.Filled.CheckCircle,
                null,
                Modifier.align(Alignment.TopEnd).padding(2.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/** One frame at full size over the screen, until it is closed. */
@Composable
private fun FramePreview(state: BurstStackState, viewModel: BurstStackViewModel) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val preview = state.framePreview
        if (preview != null) {
            Image(
                preview.asImageBitmap(),
                "Frame ${state.previewFrameIndex + 1}",
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else if (state.isLoadingPreview) {
            CircularProgressIndicator()
        }
        IconButton(onClick = viewModel::clearFramePreview, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Close, "Close preview", tint = Color.White)
        }
    }
}

/** Where the stacked DNG and JPEG are saved (the toasts name it). */
private val STACKED_RELATIVE_PATH = Environment.DIRECTORY_PICTURES + "/Lanlavel/Stacked"

/** "burst.mcraw" gives "burst_stacked.dng", as the edit export names it. */
private fun stackedFileName(fileName: String, extension: String) =
    "${fileName.substringBeforeLast(".")}_stacked.$extension"

/**
 * Creates a pending media store entry in Pictures/Lanlavel/Stacked, lets [write] fill it, then
 * publishes it; a write that fails removes the entry and throws. Returns the saved file name.
 */
private fun saveStacked(context: Context, name: String, mimeType: String, write: (Uri) -> Boolean): String {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, STACKED_RELATIVE_PATH)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw Exception("Failed to create MediaStore entry")
    if (!write(uri)) {
        resolver.delete(uri, null, null)
        throw Exception("Failed to write $name")
    }
    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    return name
}

/** Saves the stacked raw data as a DNG; returns its file name under Pictures/Lanlavel/Stacked. */
internal suspend fun exportStackedDNGPermanent(
    context: Context,
    viewModel: BurstStackViewModel,
    state: BurstStackState,
    fileName: String
): String = withContext(Dispatchers.IO) {
    val name = stackedFileName(fileName, "dng")
    saveStacked(context, name, "image/x-adobe-dng") { uri ->
        context.contentResolver.openFileDescriptor(uri, "w")?.use { viewModel.exportStackedDNG(it.fd, name) } ?: false
    }
}

/**
 * Saves the stacked preview, which has the frames' size, as a JPEG; returns its file name under
 * Pictures/Lanlavel/Stacked.
 */
internal suspend fun exportStackedJPEGPermanent(
    context: Context,
    state: BurstStackState,
    fileName: String
): String = withContext(Dispatchers.IO) {
    val preview: Bitmap = state.stackedPreview ?: throw Exception("No stacked image to save")
    saveStacked(context, stackedFileName(fileName, "jpg"), "image/jpeg") { uri ->
        context.contentResolver.openOutputStream(uri)?.use { preview.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
    }
}

/**
 * Writes the stacked DNG to the app's cache for the photo editor and returns its URI, or null when
 * the export fails.
 */
internal suspend fun exportStackedDNGForEdit(
    context: Context,
    viewModel: BurstStackViewModel,
    state: BurstStackState,
    fileName: String
): Uri? = withContext(Dispatchers.IO) {
    val file = File(context.cacheDir, stackedFileName(fileName, "dng"))
    val mode = ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE
    val written = ParcelFileDescriptor.open(file, mode).use { viewModel.exportStackedDNG(it.fd, file.name) }
    if (written) Uri.fromFile(file) else null
}
