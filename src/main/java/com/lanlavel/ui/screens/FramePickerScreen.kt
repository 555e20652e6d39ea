/*
 * Composes a screen for picking one frame of a multi-frame file held by PlayerViewModel, showing a
 * 480p preview of the chosen frame and letting the user save it as a DNG in shared storage. The
 * file is opened on first composition and again on every resume, but only while the view model
 * state reports no open file. Opening hands a content descriptor to FileDescriptorHolder before
 * viewModel.openFile is called. The preview bitmap is owned by this screen: each new preview
 * replaces and recycles the old one, and leaving the screen closes the file and recycles the last
 * bitmap.
 */
package com.lanlavel.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavel.FileDescriptorHolder
import com.lanlavel.GalleryNavigator
import com.lanlavel.ui.components.FramePicker
import com.lanlavel.viewmodel.PlayerState
import com.lanlavel.viewmodel.PlayerViewModel
import kotlinx.coroutines.launch

@Composable
fun FramePickerScreen(
    filePath: String,
    fileName: String,
    onBackClick: () -> Unit,
    onEditFrameClick: ((Int) -> Unit)? = null,
    viewModel: PlayerViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The metadata in this state decides which view is drawn: the picker when it is present, a
    // spinner while it is null.
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Starts at frame 0, so the first preview shown after opening is frame 0.
    var selectedFrame by remember { mutableStateOf(0) }

    // Keyed on Unit, so this runs its cleanup only when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.closeFile()
            previewBitmap?.recycle()
            previewBitmap = null
        }
    }

    LaunchedEffect(Unit) {
        openFileIfNeeded(filePath, context, fileName, viewModel, state)
    }

    // Adding an observer to an owner that is already resumed delivers ON_RESUME at once. This can
    // therefore run right after the LaunchedEffect above, and the isFileOpen check inside
    // openFileIfNeeded decides whether a second open happens.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                Log.d("FramePickerScreen", "ON_RESUME: isFileOpen=${state.isFileOpen}")
                openFileIfNeeded(filePath, context, fileName, viewModel, state)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Reruns when the selection changes or the file opens. The new bitmap is assigned before the
    // old one is recycled, so the picker is never handed a recycled bitmap. For example, selecting
    // frame 5 swaps out the frame 0 preview and then frees it.
    LaunchedEffect(selectedFrame, state.isFileOpen) {
        if (state.isFileOpen) {
            val oldBitmap = previewBitmap
            previewBitmap = viewModel.generatePreview480p(selectedFrame)
            oldBitmap?.recycle()
        }
    }

    val metadata = state.metadata
    if (metadata != null) {
        FramePicker(
            frameCount = metadata.frameCount,
            fps = metadata.fps,
            currentPreview = previewBitmap,
            sourceWidth = metadata.width,
            sourceHeight = metadata.height,
            onThumbnailLoad = { frameIndex ->
                viewModel.generateThumbnail(frameIndex, 128)
            },
            onFrameSelected = { frameIndex ->
                selectedFrame = frameIndex
            },
            onSaveDng = { frameIndex ->
                scope.launch {
                    try {
                        // For "clip.mov" and frame 42 this yields "clip_frame42.dng". A name
                        // without a dot is kept whole, because substringBeforeLast returns the
                        // full string when the delimiter is missing.
                        val baseName = fileName.substringBeforeLast(".")
                        val dngFileName = "${baseName}_frame$frameIndex.dng"

                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, dngFileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/x-adobe-dng")
                            // The file is written under Documents/Lanlavel in shared storage.
                            put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/Lanlavel")
                        }

                        // insert returns null when no entry could be created, and that case is
                        // reported in the else branch below.
                        val collection = MediaStore.Files.getContentUri("external")
                        val uri = context.contentResolver.insert(collection, contentValues)

                        if (uri != null) {
                            // The descriptor is opened for writing and closed right after
                            // extraction, before the result is checked.
                            val pfd = context.contentResolver.openFileDescriptor(uri, "w")
                            if (pfd != null) {
                                val success = viewModel.extractFrameToDng(frameIndex, pfd.fd)
                                pfd.close()

                                if (success) {
                                    Toast.makeText(context, "Saved: $dngFileName", Toast.LENGTH_SHORT).show()
                                } else {
                                    // Removes the entry that was just inserted, so a failed
                                    // extraction does not leave an incomplete DNG behind.
                                    context.contentResolver.delete(uri, null, null)
                                    Toast.makeText(context, "Failed to extract DNG", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                context.contentResolver.delete(uri, null, null)
                                Toast.makeText(context, "Failed to create file", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, "Failed to create file", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown by the resolver or extraction are turned into a toast
                        // instead of escaping the coroutine.
                        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onEditFrame = { frameIndex ->
                onEditFrameClick?.invoke(frameIndex)
            },
            onBack = onBackClick
        )
    } else {
        // Shown while metadata is null. It includes a back button so the user can leave even if
        // the file never opens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color.White
            )
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Does nothing when a file is already open. Otherwise it opens a read descriptor for the
 * navigator's current URI, falling back to parsing filePath. The descriptor is registered with its
 * fileName, and then viewModel.openFile is given the path.
 */
private fun openFileIfNeeded(
    filePath: String,
    context: Context,
    fileName: String,
    viewModel: PlayerViewModel,
    state: PlayerState
) {
    if (!state.isFileOpen) {
        // Prefer the navigator's URI over the raw path
        val uri = GalleryNavigator.getCurrent()?.uri
        val targetUri = uri ?: Uri.parse(filePath)

        // Failures such as a missing file or denied access are logged and become null instead of
        // propagating.
        val pfd = try {
            context.contentResolver.openFileDescriptor(targetUri, "r")
        } catch (e: Exception) {
            Log.e("FramePickerScreen", "Failed to open fd: ${e.message}")
            null
        }
        if (pfd != null) {
            Log.d("FramePickerScreen", "Opening file with new fd: ${pfd.fd}")
            // The descriptor is not closed here; after this call the screen keeps no reference to
            // it.
            FileDescriptorHolder.set(pfd, fileName)
            viewModel.openFile(filePath)
        } else {
            // No state is changed here, so the next ON_RESUME retries the open while isFileOpen is
            // still false.
            Log.e("FramePickerScreen", "Could not open file descriptor")
        }
    }
}
