/*
 * Loads a DCP profile by name, trying the repository first and then the user-picked folder. A
 * successful parse goes into DcpDataCache and is then published to the Compose state and
 * DcpDataHolder on the main thread. A failed parse shows a toast instead. Both outcomes apply only
 * while selectedDcpName still equals the name being loaded, so a slow load cannot overwrite a
 * newer choice.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import com.lanlavel.DcpDataHolder
import com.lanlavel.edit.DcpData
import com.lanlavel.edit.DcpDataCache
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.edit.DcpParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDcpTask(
    currentDcpName: String,
    currentFolderUri: Uri?,
    context: Context,
    selectedDcpName: MutableState<String?>,
    dcpData: MutableState<DcpData?>
) {
    // The folder is searched only when the repository has no file of that name; a null folder URI
    // or a missing file gives null and leads to the failure toast.
    val parsed = if (DcpLutRepository.getDcpFile(currentDcpName) != null) {
        DcpLutRepository.parseDcp(currentDcpName)
    } else {
        currentFolderUri?.let {
            getDcpFileUri(context, it, currentDcpName)
        }?.let {
            DcpParser.parse(context, it, currentDcpName)
        }
    }
    if (parsed != null) {
        // The cache is written before the selection check, so the parse is stored even when the
        // result is dropped below.
        DcpDataCache.put(currentDcpName, parsed)
        withContext(Dispatchers.Main) {
            // Ignore the result if the user picked another profile meanwhile
            if (selectedDcpName.value == currentDcpName) {
                dcpData.value = parsed
                DcpDataHolder.set(parsed, currentDcpName, 5500f)
                Log.d("EditScreen", "Loaded DCP: ${parsed.name}, hasMatrix=${parsed.hasMatrix()}, hasHsm=${parsed.hasHueSatMap()}")
            }
        }
    } else {
        withContext(Dispatchers.Main) {
            // This is the same staleness check, so the toast is skipped for a profile the user has
            // already left.
            if (selectedDcpName.value == currentDcpName) {
                Toast.makeText(context, "Failed to parse DCP file", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** The named DCP file inside a picked folder, or null when the folder has none. */
internal fun getDcpFileUri(context: Context, folderUri: Uri, fileName: String): Uri? =
    DocumentFile.fromTreeUri(context, folderUri)?.findFile(fileName)?.uri
