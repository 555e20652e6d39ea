package com.lanlavel.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.documentfile.provider.DocumentFile

/**
 * The system folder picker: keeps read access to the picked folder across restarts and hands on
 * its URI and display name (the last path segment when the provider gives none).
 */
@Composable
fun rememberFolderPicker(onPicked: (Uri, String) -> Unit): ManagedActivityResultLauncher<Uri?, Uri?> {
    val context = LocalContext.current
    return rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            onPicked(uri, DocumentFile.fromTreeUri(context, uri)?.name ?: uri.lastPathSegment ?: uri.toString())
        }
    }
}
