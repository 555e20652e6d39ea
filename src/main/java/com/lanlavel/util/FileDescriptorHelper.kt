package com.lanlavel.util

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens ParcelFileDescriptors for content URIs on the IO dispatcher with a timeout.
 *
 * The returned ParcelFileDescriptor is not closed by this helper; the caller
 * owns it and must close it when done.
 *
 * Usage:
 * ```
 * val result = FileDescriptorHelper.openAsync(context, uri)
 * when (result) {
 *     is FileDescriptorHelper.OpenResult.Success -> {
 *         result.pfd.use { pfd ->
 *             // Work with pfd.fileDescriptor while pfd is still open
 *         }
 *     }
 *     is FileDescriptorHelper.OpenResult.Error -> // Handle error
 *     is FileDescriptorHelper.OpenResult.Timeout -> // Handle timeout
 * }
 * ```
 */
object FileDescriptorHelper {

    private const val TAG = "FileDescriptorHelper"

    /**
     * Default timeout for opening file descriptors.
     */
    const val DEFAULT_TIMEOUT_MS = 5000L

    /**
     * Sealed class representing the result of opening a file descriptor.
     */
    sealed class OpenResult {
        /**
         * Successfully opened the file descriptor.
         * @param pfd The ParcelFileDescriptor that MUST be closed when done with the FD
         */
        data class Success(val pfd: ParcelFileDescriptor) : OpenResult()

        /**
         * Failed to open the file descriptor.
         * @param message Human-readable error message
         * @param exception The underlying exception, if any
         */
        data class Error(val message: String, val exception: Exception? = null) : OpenResult()

        /**
         * Opening timed out - external storage may be slow or unavailable.
         */
        data object Timeout : OpenResult()
    }

    /**
     * Opens a file descriptor with timeout protection.
     *
     * IMPORTANT: The caller MUST close the returned ParcelFileDescriptor when
     * done with the file descriptor.
     *
     * @param context Application context for content resolver access
     * @param uri Content URI of the file to open
     * @param mode File access mode ("r" for read-only, "rw" for read-write)
     * @param timeoutMs Maximum time to wait for the file descriptor
     * @return OpenResult containing the file descriptor or error information
     */
    suspend fun openAsync(
        context: Context,
        uri: Uri,
        mode: String = "r",
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): OpenResult = withContext(Dispatchers.IO) {
        // Taken after the switch to the IO dispatcher, so logged elapsed times exclude any wait
        // for that switch.
        val startTime = System.currentTimeMillis()

        Log.d(TAG, "Opening file descriptor for $uri (mode=$mode, timeout=${timeoutMs}ms)")

        // Every branch inside this block yields a non-null OpenResult, so a null from
        // withTimeoutOrNull can only mean the timeout elapsed.
        var opened: ParcelFileDescriptor? = null
        val result = withTimeoutOrNull(timeoutMs) {
            // Specific exceptions are caught before the general Exception so each gets its own
            // message prefix. The Exception catch must stay last or it would take all of them.
            try {
                val pfd = context.contentResolver.openFileDescriptor(uri, mode)
                opened = pfd
                // A null descriptor becomes an Error rather than an exception, so callers only
                // ever inspect one result type. Once wrapped in Success, the descriptor is the
                // caller's to close.
                if (pfd != null) {
                    val elapsed = System.currentTimeMillis() - startTime
                    Log.d(TAG, "Opened fd=${pfd.fd} for $uri in ${elapsed}ms")
                    OpenResult.Success(pfd)
                } else {
                    Log.w(TAG, "openFileDescriptor returned null for $uri")
                    OpenResult.Error("File descriptor is null - file may not exist or be inaccessible")
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "SecurityException opening $uri: ${e.message}", e)
                OpenResult.Error("Permission denied: ${e.message}", e)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "IllegalArgumentException opening $uri: ${e.message}", e)
                OpenResult.Error("Invalid URI or mode: ${e.message}", e)
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "FileNotFoundException opening $uri: ${e.message}", e)
                OpenResult.Error("File not found: ${e.message}", e)
            } catch (e: Exception) {
                Log.e(TAG, "Exception opening $uri: ${e.message}", e)
                OpenResult.Error("Failed to open file: ${e.message}", e)
            }
        }

        // Reached only when the block above timed out.
        result ?: run {
            runCatching { opened?.close() }
            val elapsed = System.currentTimeMillis() - startTime
            Log.e(TAG, "TIMEOUT opening $uri after ${elapsed}ms - external storage may be slow or unavailable")
            OpenResult.Timeout
        }
    }

    /**
     * Opens a file descriptor and returns null on failure instead of a result type.
     *
     * The caller is still responsible for closing the PFD when done.
     *
     * @param context Application context
     * @param uri Content URI
     * @param mode File access mode
     * @param timeoutMs Timeout in milliseconds
     * @return ParcelFileDescriptor or null if opening failed
     */
    suspend fun openOrNull(
        context: Context,
        uri: Uri,
        mode: String = "r",
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): ParcelFileDescriptor? {
        // Success hands the open descriptor to the caller, who must close it. Error and Timeout
        // both become null, so the reason is kept only in the log.
        return when (val result = openAsync(context, uri, mode, timeoutMs)) {
            is OpenResult.Success -> result.pfd
            is OpenResult.Error -> {
                Log.w(TAG, "openOrNull failed for $uri: ${result.message}")
                null
            }
            is OpenResult.Timeout -> {
                Log.w(TAG, "openOrNull timed out for $uri")
                null
            }
        }
    }

    /**
     * Checks if a URI string represents external storage based on common patterns.
     *
     * This is a heuristic - it checks for common patterns in SAF (Storage Access Framework)
     * URIs.
     *
     * @param uri The content URI to check
     * @return true if this URI likely represents external storage
     */
    fun isLikelyExternalStorage(uri: Uri): Boolean {
        // Any SAF document or tree URI counts as external here. matches needs the whole string to
        // match, hence the leading and trailing .* in the volume pattern. That pattern takes
        // uppercase hex only, so 1A2B-3C4D matches but 1a2b-3c4d does not.
        val uriString = uri.toString()

        // Common patterns for external storage URIs
        return uriString.contains("primary:") ||  // sdcard primary
                uriString.contains("document/") ||  // SAF document URIs
                uriString.contains("tree/") ||  // SAF tree URIs
                uriString.matches(Regex(".*[A-F0-9]{4}-[A-F0-9]{4}.*"))  // volume ID pattern for USB/SD
    }

    /**
     * Gets a descriptive error message for an OpenResult.
     *
     * @param result The OpenResult to get a message for
     * @return Human-readable error message
     */
    fun getErrorMessage(result: OpenResult): String {
        // Success maps to a fixed string so any result can be passed in without checking its type
        // first.
        return when (result) {
            is OpenResult.Success -> "Success"
            is OpenResult.Error -> result.message
            is OpenResult.Timeout -> "File access timed out. The storage may be slow or unavailable."
        }
    }
}
