/*
 * Opens the source file and fills the editor's states with its metadata and decoder. It first
 * looks for a file descriptor in the edit holder, but only if that holder names the same file. It
 * then tries the general holder, and as a last resort opens the Uri itself. Names containing
 * ".dng" go to DngDecoder; other files try NativeDecoder first and fall back to DngDecoder. Every
 * failure is only logged, so the states keep their earlier values.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.runtime.MutableState
import com.lanlavel.EditFileDescriptorHolder
import com.lanlavel.FileDescriptorHolder
import com.lanlavel.decoder.DngDecoder
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.decoder.getMetadata

internal fun loadSourceMetadata(
    sourceFileName: String,
    sourceUri: Uri,
    context: Context,
    metadataState: MutableState<VideoMetadata?>,
    rawDataState: MutableState<ByteArray?>,
    dngDecoderState: MutableState<DngDecoder?>,
    decoderState: MutableState<NativeDecoder?>
) {
    // Set only when this function opens the Uri itself; the finally block closes it.
    var directPfd: ParcelFileDescriptor? = null
    try {
        // Try both sources for the file descriptor; the edit holder only while it holds this file,
        // not one left from a file opened earlier
        val editFd = EditFileDescriptorHolder.getFd()?.takeIf { EditFileDescriptorHolder.getFileName() == sourceFileName }
        // The general holder's fd is used without checking its file name against sourceFileName.
        var holderFd = editFd ?: FileDescriptorHolder.getFd()
        // Used only for logging.
        val holderFileName = if (editFd != null) {
            EditFileDescriptorHolder.getFileName()
        } else {
            FileDescriptorHolder.getFileName()
        }

        Log.d("EditScreen", "EditFileDescriptorHolder: fd=$editFd, FileDescriptorHolder: fd=${FileDescriptorHolder.getFd()}, fileName='$holderFileName', sourceFileName='$sourceFileName'")

        // If no fd available, try to open the file directly
        if (holderFd == null) {
            Log.d("EditScreen", "No fd in holder, trying to open directly: $sourceUri")
            try {
                // A SecurityException is caught here; any other exception goes to the outer catch,
                // and a null result leaves holderFd null.
                directPfd = context.contentResolver.openFileDescriptor(sourceUri, "r")
                holderFd = directPfd?.fd
            } catch (e: SecurityException) {
                Log.e("EditScreen", "SecurityException opening file: ${e.message}")
            }
        } else {
            Log.d("EditScreen", "Using file descriptor from holder: $holderFd")
        }

        if (holderFd != null) {
            // Detect file type by extension - try DNG first for .dng files
            if (sourceFileName.lowercase().contains(".dng")) {
                Log.d("EditScreen", "Detected DNG file, using DngDecoder")
                val dngDec = DngDecoder()
                if (dngDec.openFd(holderFd)) {
                    // Hands the descriptor over to the decoder, so closing directPfd in finally no
                    // longer closes the fd the decoder now reads. When the fd came from a holder,
                    // directPfd is null and nothing happens.
                    directPfd?.detachFd()
                    metadataState.value = dngDec.getMetadata()
                    rawDataState.value = dngDec.rawData
                    dngDecoderState.value = dngDec
                    Log.d("EditScreen", "Loaded DNG: ${metadataState.value?.width}x${metadataState.value?.height}, rawData=${rawDataState.value?.size} bytes")
                } else {
                    Log.e("EditScreen", "Failed to open DNG with fd $holderFd")
                }
            } else {
                // Try MCRAW decoder for other files
                val dec = NativeDecoder()
                // This path leaves rawDataState unchanged, since only the DNG paths supply raw
                // bytes.
                if (dec.openFd(holderFd)) {
                    directPfd?.detachFd()
                    decoderState.value = dec
                    metadataState.value = dec.getMetadata()
                    Log.d("EditScreen", "Loaded MCRAW: ${metadataState.value?.width}x${metadataState.value?.height}, frames=${metadataState.value?.frameCount}")
                } else {
                    // If MCRAW decoder fails, try DNG decoder as fallback
                    Log.d("EditScreen", "MCRAW decoder failed, trying DNG decoder")
                    val dngDec = DngDecoder()
                    // The fallback reuses the same descriptor that NativeDecoder just failed to
                    // open.
                    if (dngDec.openFd(holderFd)) {
                        directPfd?.detachFd()
                        metadataState.value = dngDec.getMetadata()
                        rawDataState.value = dngDec.rawData
                        dngDecoderState.value = dngDec
                        Log.d("EditScreen", "Loaded as DNG: ${metadataState.value?.width}x${metadataState.value?.height}, rawData=${rawDataState.value?.size} bytes")
                    } else {
                        // All states stay as they were.
                        Log.e("EditScreen", "Failed to open with both MCRAW and DNG decoders (fd $holderFd)")
                    }
                }
            }
        } else {
            Log.e("EditScreen", "No valid file descriptor available for $sourceUri")
        }
    } catch (e: Exception) {
        // States assigned before the exception stay set.
        Log.e("EditScreen", "Failed to load metadata", e)
    } finally {
        // Closes the descriptor only if it was never detached, which means no decoder took it
        // over.
        directPfd?.close()
    }
}
