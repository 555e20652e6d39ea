/*
 * Keeps two folders under the app's private files directory, one for .dcp profiles and one for
 * .cube LUTs, and publishes a sorted list of each through a StateFlow. initialize must run first,
 * because it sets the directory fields, and every other call returns early (0, null or nothing)
 * while they are null. Imports copy documents from content or tree URIs into a folder, and
 * removals delete by name. Each change that goes through ends in a rescan that rebuilds the
 * published list. Lookups by name pass through fileInDir, which rejects names that would resolve
 * outside the folder.
 */
package com.lanlavel.edit

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages app-internal file-system repositories for DCPs and CUBE LUTs.
 *
 * Files live inside `context.filesDir`.
 *
 * `dcpFiles` and `lutFiles` are [StateFlow]s that emit scanned file lists.
 */
object DcpLutRepository {

    private const val TAG = "DcpLutRepository"
    private const val DCP_DIR = "dcp_repo"
    private const val LUT_DIR = "lut_repo"

    /**
     * Null until initialize runs; every other method checks this field (or lutDir) to decide
     * whether to do anything.
     */
    private var dcpDir: File? = null
    private var lutDir: File? = null

    /** Resolves [name] under [dir], or returns null when the result would lie outside [dir]. */
    private fun fileInDir(dir: File, name: String): File? = try {
        val file = File(dir, name)
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // Compares canonical paths. For example, "../x.dcp" resolves beside the folder and yields
        // null, and "" or "." resolves to the folder itself and yields null. Adding the separator
        // stops a sibling such as "dcp_repo2" from passing the prefix test. The uncanonicalised
        // file is what gets returned.
        if (target != base && target.path.startsWith(base.path + File.separator)) file else null
    } catch (e: java.io.IOException) {
        // A path that cannot be canonicalised is treated as outside the folder.
        null
    }

    // ── DCP ──────────────────────────────────────────────────────────

    private val _dcpFiles = MutableStateFlow<List<DcpRepoEntry>>(emptyList())
    /**
     * Read-only view; only rescanDcp assigns the underlying value.
     */
    val dcpFiles: StateFlow<List<DcpRepoEntry>> = _dcpFiles.asStateFlow()

    /** Creates the repository folders and scans them; other calls do nothing until this runs. */
    fun initialize(context: Context) {
        dcpDir = File(context.filesDir, DCP_DIR).also { it.mkdirs() }
        lutDir = File(context.filesDir, LUT_DIR).also { it.mkdirs() }
        // Both lists are filled here, so collectors see the files already on disk once
        // initialization is done.
        rescanDcp()
        rescanLut()
    }

    /** Import every .dcp file of a folder URI into the internal repo. Returns the number imported. */
    fun importDcpFolder(context: Context, folderUri: Uri): Int {
        val dir = dcpDir ?: return 0
        val folder = DocumentFile.fromTreeUri(context, folderUri) ?: return 0
        var count = 0
        for (file in folder.listFiles()) {
            val name = file.name ?: continue
            // Subfolders and files without a .dcp suffix are skipped, whatever their case.
            if (!name.endsWith(".dcp", ignoreCase = true) || !file.isFile) continue
            val dest = fileInDir(dir, name) ?: continue
            try {
                val stream = context.contentResolver.openInputStream(file.uri)
                // FileOutputStream truncates, so an import with the same name replaces the
                // existing copy. Because of stream?.use, a null stream copies nothing but is still
                // counted.
                stream?.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
                count++
            } catch (e: Exception) {
                // One failed file is logged, and the loop carries on with the rest.
                Log.e(TAG, "Failed to import DCP: $name", e)
            }
        }
        // The list is rebuilt only when at least one file was counted.
        if (count > 0) rescanDcp()
        return count
    }

    /** Import a single DCP file from a content URI. */
    fun importSingleDcp(context: Context, uri: Uri, fileName: String) {
        val dir = dcpDir ?: return
        val dest = fileInDir(dir, fileName) ?: return
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // Runs after any copy that did not throw, including when openInputStream returned
            // null.
            rescanDcp()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import single DCP: $fileName", e)
        }
    }

    fun removeDcp(fileName: String) {
        val dir = dcpDir ?: return
        // A rejected name deletes nothing, but the list is still rescanned.
        fileInDir(dir, fileName)?.delete()
        rescanDcp()
    }

    fun clearDcpRepo() {
        val dir = dcpDir ?: return
        // Deletes every entry in the folder, not only .dcp files.
        dir.listFiles()?.forEach { it.delete() }
        rescanDcp()
    }

    /** Get the File object for a DCP file (no parsing, no memory buffering). */
    fun getDcpFile(fileName: String): File? {
        val dir = dcpDir ?: return null
        val f = fileInDir(dir, fileName) ?: return null
        // fileInDir does not check existence, so a valid name for a missing file gives null here.
        return if (f.exists()) f else null
    }

    /** Parse a DCP file from the repository by name. Returns null on failure. */
    fun parseDcp(fileName: String): DcpData? {
        val file = getDcpFile(fileName) ?: return null
        return try {
            // The stream is closed by use once DcpParser finishes, whether it succeeds or throws.
            file.inputStream().use { DcpParser.parseDcpFile(it, fileName) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse DCP from repo: $fileName", e)
            null
        }
    }

    /**
     * Reflects the last rescan, not the current disk contents.
     */
    fun hasDcpRepo(): Boolean = _dcpFiles.value.isNotEmpty()

    fun rescanDcp() {
        val dir = dcpDir ?: return
        // listFiles gives null when the folder is missing or unreadable, and that case publishes
        // an empty list. Sorting File objects orders them by path, which within one folder means
        // by name.
        _dcpFiles.value = dir.listFiles()
            ?.filter { it.extension.equals("dcp", ignoreCase = true) }
            ?.sorted()
            ?.map { file ->
                // Parse only the metadata; a failure leaves it null.
                val metadata = try {
                    file.inputStream().use { stream ->
                        com.lanlavel.edit.DcpParser.parseMetadataOnly(stream, file.name)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DcpLutRepository", "Failed to parse DCP metadata: ${file.name}", e)
                    null
                }
                // An entry is published even when its metadata could not be read.
                DcpRepoEntry(fileName = file.name, metadata = metadata)
            }
            ?: emptyList()
    }

    // ── CUBE LUT ─────────────────────────────────────────────────────

    private val _lutFiles = MutableStateFlow<List<LutRepoEntry>>(emptyList())
    val lutFiles: StateFlow<List<LutRepoEntry>> = _lutFiles.asStateFlow()

    /**
     * Works like importDcpFolder but accepts .cube files and rebuilds the LUT list.
     */
    fun importLutFolder(context: Context, folderUri: Uri): Int {
        val dir = lutDir ?: return 0
        val folder = DocumentFile.fromTreeUri(context, folderUri) ?: return 0
        var count = 0
        for (file in folder.listFiles()) {
            val name = file.name ?: continue
            if (!name.endsWith(".cube", ignoreCase = true) || !file.isFile) continue
            val dest = fileInDir(dir, name) ?: continue
            try {
                val stream = context.contentResolver.openInputStream(file.uri)
                stream?.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
                count++
            } catch (e: Exception) {
                Log.e(TAG, "Failed to import LUT: $name", e)
            }
        }
        if (count > 0) rescanLut()
        return count
    }

    fun importSingleLut(context: Context, uri: Uri, fileName: String) {
        val dir = lutDir ?: return
        val dest = fileInDir(dir, fileName) ?: return
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // Runs after any copy that did not throw, including when openInputStream returned
            // null.
            rescanLut()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import single LUT: $fileName", e)
        }
    }

    fun removeLut(fileName: String) {
        val dir = lutDir ?: return
        fileInDir(dir, fileName)?.delete()
        rescanLut()
    }

    fun clearLutRepo() {
        val dir = lutDir ?: return
        // Removes every entry in the LUT folder, whatever its extension.
        dir.listFiles()?.forEach { it.delete() }
        rescanLut()
    }

    /** Get the File for a LUT in the repository, or null if it doesn't exist. */
    fun getLutFile(fileName: String): File? {
        val dir = lutDir ?: return null
        val file = fileInDir(dir, fileName) ?: return null
        return if (file.exists()) file else null
    }

    /** Parse a CUBE LUT from the repository by filename. Returns null on failure. */
    fun parseLut(context: Context, fileName: String): CubeLutParser.LutData? {
        val file = getLutFile(fileName) ?: return null
        return try {
            CubeLutParser.parse(context, Uri.fromFile(file))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse LUT from repo: $fileName", e)
            null
        }
    }

    fun hasLutRepo(): Boolean = _lutFiles.value.isNotEmpty()

    fun rescanLut() {
        val dir = lutDir ?: return
        // LUT entries hold only the name, so unlike DCP scanning no file is opened here.
        _lutFiles.value = dir.listFiles()
            ?.filter { it.extension.equals("cube", ignoreCase = true) }
            ?.sorted()
            ?.map { LutRepoEntry(fileName = it.name) }
            ?: emptyList()
    }
}
