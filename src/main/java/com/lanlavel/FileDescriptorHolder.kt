package com.lanlavel

import android.os.ParcelFileDescriptor

/**
 * Holds a ParcelFileDescriptor and filename between screens.
 */
object FileDescriptorHolder {
    private var pfd: ParcelFileDescriptor? = null
    private var filename: String = ""
    
    fun set(pfd: ParcelFileDescriptor, name: String) {
        // Close any existing PFD before replacing
        this.pfd?.close()
        // The previous descriptor was closed just above. Any reference still held to it is now
        // unusable.
        this.pfd = pfd
        filename = name
    }
    
    fun get(): ParcelFileDescriptor? = pfd
    fun getFileName(): String = filename
    fun getFd(): Int? = pfd?.fd
    
    /**
     * Take ownership of the PFD and filename. Clears the holder.
     */
    fun take(): Pair<ParcelFileDescriptor?, String> {
        // Unlike clear(), this does not close the descriptor; the caller now owns it.
        val result = pfd to filename
        pfd = null
        filename = ""
        return result
    }
    
    /**
     * Close the PFD and clear the holder.
     */
    fun clear() {
        pfd?.close()
        pfd = null
        filename = ""
    }
}
