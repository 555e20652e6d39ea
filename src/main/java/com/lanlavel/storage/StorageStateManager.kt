package com.lanlavel.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages storage state and removable storage ejection events.
 * Tracks which volume hosts the current video file and reports removable storage ejections.
 */
object StorageStateManager {
    /**
     * Owns one process-wide receiver and tracked volume, so every caller shares the same state.
     */
    private const val TAG = "StorageStateManager"
    
    // Application context for receiver registration
    private var applicationContext: Context? = null
    
    // Currently tracked file's volume path
    private var currentFileVolumePath: String? = null
    
    // Event flow for storage ejection events
    data class StorageEjectEvent(
        val volumePath: String,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * Each event carries its own timestamp, so a repeat ejection of the same path still differs
     * from the last value and is emitted. Back-to-back broadcasts for one removal overwrite each
     * other, and a slow collector may only see the last.
     */
    private val _storageEjectedFlow = MutableStateFlow<StorageEjectEvent?>(null)
    val storageEjectedFlow: StateFlow<StorageEjectEvent?> = _storageEjectedFlow.asStateFlow()
    
    /**
     * Guards against registering the receiver twice. It is only set once registration has
     * succeeded.
     */
    private var isRegistered = false
    
    private val storageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored.
            val action = intent.action ?: return
            val data = intent.data
            
            Log.d(TAG, "Storage broadcast received: action=$action, data=$data")
            
            // All four removal actions are handled the same way, so one physical removal can
            // produce several events.
            when (action) {
                Intent.ACTION_MEDIA_REMOVED -> {
                    Log.w(TAG, "Storage REMOVED: $data")
                    handleStorageRemoval(data)
                }
                Intent.ACTION_MEDIA_UNMOUNTED -> {
                    Log.w(TAG, "Storage UNMOUNTED: $data")
                    handleStorageRemoval(data)
                }
                Intent.ACTION_MEDIA_EJECT -> {
                    Log.w(TAG, "Storage EJECT detected: $data")
                    handleStorageRemoval(data)
                }
                Intent.ACTION_MEDIA_BAD_REMOVAL -> {
                    Log.e(TAG, "Storage BAD_REMOVAL (unsafe): $data")
                    handleStorageRemoval(data)
                }
            }
        }
    }
    
    /**
     * Initialize the storage state manager.
     */
    fun initialize(context: Context) {
        // A repeat call keeps the context from the first successful call and ignores the new one.
        if (isRegistered) {
            Log.d(TAG, "Already initialized")
            return
        }
        
        // Store application context for later unregistration
        applicationContext = context.applicationContext
        
        // Register for storage broadcasts
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            // Media broadcasts carry a file:// data URI
            addDataScheme("file")
        }
        
        // If registration throws, isRegistered stays false, so a later initialize call retries.
        try {
            // Android 13+ requires an explicit export flag for runtime receivers
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(
                    storageReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.applicationContext.registerReceiver(
                    storageReceiver,
                    filter
                )
            }
            isRegistered = true
            Log.i(TAG, "Storage state manager initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register storage receiver", e)
        }
    }
    
    /**
     * Set the currently tracked file.
     * This determines which volume we monitor for ejection.
     */
    fun setCurrentFile(uri: Uri?) {
        if (uri == null) {
            currentFileVolumePath = null
            Log.d(TAG, "Cleared current file tracking")
            return
        }
        
        // Extract volume ID from SAF URI
        // Format: content://authority/document/VOLUME_ID%3Apath
        val uriString = uri.toString()
        // Only uppercase hex digits and hyphens match, so IDs such as "primary" or lowercase IDs
        // fall through to the path check.
        val volumeIdRegex = Regex("document/([A-F0-9-]+)%3A")
        val match = volumeIdRegex.find(uriString)
        
        if (match != null) {
            val volumeId = match.groupValues[1]
            // Extract volume path from documentId
            currentFileVolumePath = "/storage/$volumeId"
            Log.d(TAG, "Tracking file on volume: $currentFileVolumePath (from URI)")
        } else {
            // Try to extract from path directly
            val path = uri.path
            // If neither the pattern nor these prefixes match, the previously tracked volume is
            // left unchanged.
            if (path != null && (path.startsWith("/storage/") || path.startsWith("/mnt/"))) {
                // Extract volume root (e.g., /storage/ABCD-1234 or /mnt/media_rw/ABCD-1234)
                currentFileVolumePath = when {
                    path.startsWith("/storage/") -> {
                        // /storage/ABCD-1234/... -> /storage/ABCD-1234
                        val parts = path.split("/")
                        // "/storage/ABCD-1234/a.mp4" splits into ["", "storage", "ABCD-1234",
                        // "a.mp4"], so parts[2] is the volume.
                        if (parts.size >= 3) "/storage/${parts[2]}" else null
                    }
                    path.startsWith("/mnt/") -> {
                        // /mnt/media_rw/ABCD-1234/... -> /mnt/media_rw/ABCD-1234
                        val parts = path.split("/")
                        // "/mnt/media_rw/ABCD-1234/a.mp4" splits into ["", "mnt", "media_rw",
                        // "ABCD-1234", ...], which keeps two levels below /mnt.
                        if (parts.size >= 4) "/mnt/${parts[2]}/${parts[3]}" else null
                    }
                    else -> null
                }
                Log.d(TAG, "Tracking file on volume: $currentFileVolumePath (from path)")
            }
        }
    }
    
    /**
     * Check if a URI is on external storage.
     */
    fun isExternalStorage(uri: Uri): Boolean {
        val uriString = uri.toString()
        
        // Check for external storage providers
        if (uriString.contains("externalstorage.documents")) {
            // Exclude primary/emulated storage
            return !(uriString.contains("primary%3A") || uriString.contains("primary:"))
        }
        
        // Check for /storage paths that aren't emulated
        val path = uri.path ?: return false
        // && binds tighter than ||, so any path containing "/media_rw/" counts, whatever its
        // prefix.
        return path.startsWith("/storage/") && !path.startsWith("/storage/emulated/") ||
               path.contains("/media_rw/")
    }
    
    /**
     * Handle storage removal event.
     */
    private fun handleStorageRemoval(data: Uri?) {
        val ejectedPath = data?.path
        
        Log.w(TAG, "Processing storage removal: ejectedPath=$ejectedPath, currentVolume=$currentFileVolumePath")
        
        // Report every removable storage ejection, not only the tracked volume
        val volumePath = ejectedPath ?: "unknown"
        
        // Always report the ejection
        _storageEjectedFlow.value = StorageEjectEvent(volumePath)
        
        // Check if it matches our tracked volume; the result is only logged
        if (ejectedPath != null && currentFileVolumePath != null) {
            // Matches either way round. Example: ejected "/storage/ABCD-1234" gives last segment
            // "ABCD-1234", which is found in "/mnt/media_rw/ABCD-1234".
            val matches = ejectedPath.contains(currentFileVolumePath!!) ||
                         currentFileVolumePath!!.contains(ejectedPath.substringAfterLast("/"))
            Log.w(TAG, "Volume match check: ejected=$ejectedPath, current=$currentFileVolumePath, matches=$matches")
        }
    }
    
    /**
     * Clear the current file tracking.
     */
    fun clearCurrentFile() {
        currentFileVolumePath = null
        // Also resets the event, so collectors no longer see a pending ejection.
        _storageEjectedFlow.value = null
        Log.d(TAG, "Cleared storage state")
    }
    
    /**
     * Shutdown and unregister receiver.
     */
    fun shutdown() {
        if (isRegistered) {
            try {
                // Unregisters through the same application context used to register.
                applicationContext?.unregisterReceiver(storageReceiver)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering receiver", e)
            }
            // Reset even if unregistering threw, so initialize can register again.
            isRegistered = false
        }
        applicationContext = null
        currentFileVolumePath = null
        _storageEjectedFlow.value = null
    }
}
