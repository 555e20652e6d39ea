/*
 * Finds a DCP by name in the repository first, otherwise in the chosen folder, and parses it. A
 * success is cached, and then either the parsed data or a failure notice is handed to the main
 * thread.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanlavel.edit.DcpData
import com.lanlavel.edit.DcpDataCache
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.edit.DcpParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads and parses a DCP LUT, updating state on success or showing an error toast.
 */
internal suspend fun loadDcp(
    currentDcpName: String,
    currentFolderUri: Uri?,
    context: Context,
    selectedDcpName: MutableState<String>,
    dcpData: MutableState<DcpData?>
) {
    val repoFile = DcpLutRepository.getDcpFile(currentDcpName)
    // The folder is tried only when the repository has no file for this name, and a folder that
    // lacks the file also yields null.
    val parsed = when {
        repoFile != null -> DcpLutRepository.parseDcp(currentDcpName)
        currentFolderUri != null -> getDcpFileUri(context, currentFolderUri, currentDcpName)
            ?.let { u -> DcpParser.parse(context, u, currentDcpName) }
        else -> null
    }
    if (parsed != null) {
        DcpDataCache.put(currentDcpName, parsed)
        withContext(Dispatchers.Main) { applyParsedDcp(currentDcpName, parsed, selectedDcpName, dcpData) }
    } else {
        withContext(Dispatchers.Main) { showDcpParseFailure(currentDcpName, context, selectedDcpName) }
    }
}
