/*
 * Shows the export jobs from ExportQueueManager.jobs, split on every emission into running ones
 * (the ACTIVE statuses) and finished history, and lets the user cancel, remove, re-edit or clear
 * them. Each button calls straight back into ExportQueueManager. The screen keeps no list state of
 * its own, so the collected flow alone decides what is drawn. Finished jobs resolve their output's
 * display name off the main thread through outputName. When the queue is empty it lists the
 * gallery folder's .mcraw clips as a starting point, and it tells the caller through onEmptyQueue.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanlavel.PreferencesManager
import com.lanlavel.export.ExportJob
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.export.ExportStatus
import com.lanlavel.export.ExportableVideo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Statuses counted as still running. Any other status (COMPLETED, FAILED, CANCELLED) falls into
 * History, and so would a new ExportStatus value that is not added here.
 */
private val ACTIVE = setOf(ExportStatus.QUEUED, ExportStatus.PREPARING, ExportStatus.ENCODING, ExportStatus.MUXING)

/**
 * The export queue: queued and running exports with their progress, then the finished history
 * that ExportQueueManager keeps across restarts. With nothing queued or finished it says so and
 * offers the gallery folder's clips to edit and export.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportQueueScreen(
    onNavigateBack: () -> Unit,
    onSelectVideo: (ExportableVideo) -> Unit,
    onJobReEdit: (String) -> Unit,
    onEmptyQueue: () -> Unit
) {
    val context = LocalContext.current
    val jobs by ExportQueueManager.jobs.collectAsState()
    // partition keeps the manager's order within each group and runs again each time the jobs flow
    // emits, including every progress tick.
    val (active, finished) = jobs.partition { it.status in ACTIVE }
    // Keyed on the boolean, so progress updates do not relaunch it. It fires on entry if the queue
    // is already empty, and again each time the list turns empty, for example after Clear history
    // removes the last job.
    LaunchedEffect(jobs.isEmpty()) { if (jobs.isEmpty()) onEmptyQueue() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Export queue") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    if (finished.isNotEmpty()) {
                        // Only offered when there is at least one finished job to clear.
                        TextButton(onClick = { ExportQueueManager.clearHistoryPersisted() }) { Text("Clear history") }
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The empty state also shows the gallery clips, so a new export can start from this
            // screen.
            if (jobs.isEmpty()) {
                item { Text("The export queue is empty", style = MaterialTheme.typography.titleMedium) }
                item { GalleryVideos(onSelectVideo) }
            }
            if (active.isNotEmpty()) item { Text("In progress", style = MaterialTheme.typography.titleSmall) }
            // Both items blocks share one LazyColumn, so job ids must be unique across the whole
            // list. Each job sits in exactly one partition, so only duplicate ids within jobs
            // could clash.
            items(active, key = { it.id }) { job ->
                JobCard(job) {
                    val progress = job.progress
                    // percentage is on a 0–100 scale and the indicator takes a 0–1 fraction. For
                    // example, 42 becomes 0.42.
                    LinearProgressIndicator(progress = { progress.percentage / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("${progress.percentage}% • ${progress.phase}")
                    // Frame rate is shown with one decimal. For example, 23.976 prints as "24.0".
                    Text("${progress.formattedProgress} • ${"%.1f".format(progress.currentFps)} fps")
                    Text("Elapsed ${progress.formattedElapsedTime} • Remaining ${progress.formattedRemainingTime}")
                    TextButton(onClick = { ExportQueueManager.cancelJob(context, job.id) }) { Text("Cancel") }
                }
            }
            if (finished.isNotEmpty()) item { Text("History", style = MaterialTheme.typography.titleSmall) }
            items(finished, key = { it.id }) { job ->
                JobCard(job) {
                    // Only jobs with an output path get a name line. produceState first shows the
                    // text after the last '/', so the row is never blank, and it relaunches the
                    // lookup if the path changes.
                    job.outputPath?.let { path ->
                        val name by produceState(path.substringAfterLast('/'), path) { value = outputName(context, path) }
                        Text(name)
                    }
                    (job.errorMessage ?: job.warningMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row {
                        // Re-edit is hidden when the config's sourceUri is Uri.EMPTY, since
                        // onJobReEdit would then have no source to reopen.
                        if (job.config.sourceUri != Uri.EMPTY) {
                            TextButton(onClick = { onJobReEdit(job.id) }) { Text("Re-edit") }
                        }
                        TextButton(onClick = { ExportQueueManager.deleteJobPersisted(job.id) }) { Text("Remove") }
                    }
                }
            }
        }
    }
}

/**
 * Common card frame for both sections: the source file name and the status label on top, then
 * whatever the caller passes.
 */
@Composable
private fun JobCard(job: ExportJob, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(job.config.sourceFileName, style = MaterialTheme.typography.titleSmall)
            Text(statusLabel(job), style = MaterialTheme.typography.labelMedium)
            content()
        }
    }
}

/**
 * The when is an exhaustive expression over ExportStatus, so a new status will not compile until
 * it gets a label here.
 */
private fun statusLabel(job: ExportJob): String = when (job.status) {
    ExportStatus.QUEUED -> "Queued"
    ExportStatus.PREPARING -> "Preparing"
    ExportStatus.ENCODING -> "Encoding"
    ExportStatus.MUXING -> "Muxing"
    // A completed job that carries a warningMessage is labelled differently. The same message is
    // also shown in red on the card.
    ExportStatus.COMPLETED -> if (job.warningMessage != null) "Completed with warning" else "Completed"
    ExportStatus.FAILED -> "Failed"
    ExportStatus.CANCELLED -> "Cancelled"
}

/** The display name of an export's output: a media store item's name, or a file path's last part. */
private suspend fun outputName(context: Context, path: String): String = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO because the resolver query can block. A bare file path parses with no
    // scheme, so uri.path is the path itself. For example, "/storage/emulated/0/Movies/out.mp4"
    // becomes "out.mp4".
    val uri = Uri.parse(path)
    if (uri.scheme != "content") return@withContext File(uri.path ?: path).name
    // Any failure falls back to the text after the last '/': a thrown exception, a null cursor, an
    // empty cursor or a null DISPLAY_NAME.
    runCatching {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: path.substringAfterLast('/')
}

/** The gallery folder's clips, each opening in the editor for a new export. */
@Composable
private fun GalleryVideos(onSelectVideo: (ExportableVideo) -> Unit) {
    val context = LocalContext.current
    // produceState has no keys, so the folder is read once while this composable stays in the
    // composition. The list starts empty, and it stays empty when no gallery folder is set,
    // because the early return leaves the initial value.
    val videos by produceState(emptyList<ExportableVideo>()) {
        // Only .mcraw files are kept, compared case-insensitively. For example, "CLIP.MCRAW" is
        // kept and "shot.dng" is dropped.
        val folder = PreferencesManager.getGalleryFolder().first ?: return@produceState
        value = loadFolderContents(context, folder)
            .filter { it.name.endsWith(".mcraw", ignoreCase = true) }
            .map { ExportableVideo(it.uri, it.name, it.size, it.width, it.height) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The prompt appears only once clips are loaded, so an empty or unset folder shows nothing
        // under the empty-queue title.
        if (videos.isNotEmpty()) Text("Choose a clip to edit and export")
        videos.forEach { video ->
            Text(
                "${video.name} • ${video.formattedSize}",
                Modifier.fillMaxWidth().clickable { onSelectVideo(video) }.padding(vertical = 8.dp)
            )
        }
    }
}
