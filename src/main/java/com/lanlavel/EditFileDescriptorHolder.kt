package com.lanlavel

import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import java.io.IOException

/**
 * Holds a ParcelFileDescriptor and filename for the editing screen.
 * 
 * For DNG files, also holds the pre-extracted raw data bytes.
 * May also hold a rendered bitmap.
 */
object EditFileDescriptorHolder {
    private var pfd: ParcelFileDescriptor? = null
    private var filename: String = ""
    private var dngRawData: ByteArray? = null
    private var renderedBitmap: Bitmap? = null
    
    fun set(pfd: ParcelFileDescriptor, name: String) {
        // Close any existing PFD before replacing
        this.pfd?.close()
        this.pfd = pfd
        filename = name
        // Dropped so isDng() does not report the previous file's raw data for this one.
        dngRawData = null
        // The old bitmap is recycled, so a reference obtained earlier must not be drawn after set,
        // take or clear.
        renderedBitmap?.recycle()
        renderedBitmap = null
    }
    
    /**
     * Set with pre-extracted DNG raw data.
     */
    @Throws(IOException::class)
    fun setWithDngData(pfd: ParcelFileDescriptor, name: String, rawData: ByteArray) {
        this.pfd?.close()
        this.pfd = pfd
        filename = name
        dngRawData = rawData
        renderedBitmap?.recycle()
        renderedBitmap = null
    }
    
    fun get(): ParcelFileDescriptor? = pfd
    fun getFileName(): String = filename
    fun getFd(): Int? = pfd?.fd
    fun getDngRawData(): ByteArray? = dngRawData
    /**
     * True only when raw bytes were supplied through setWithDngData.
     */
    fun isDng(): Boolean = dngRawData != null
    fun setRenderedBitmap(bitmap: Bitmap?) {
        renderedBitmap?.recycle()
        renderedBitmap = bitmap
    }
    fun getRenderedBitmap(): Bitmap? = renderedBitmap
    
    /**
     * Take ownership of the PFD and filename. Clears the holder.
     */
    fun take(): Pair<ParcelFileDescriptor?, String> {
        // The descriptor is handed over unclosed and the caller must close it. The bitmap is still
        // recycled.
        val result = pfd to filename
        pfd = null
        filename = ""
        dngRawData = null
        renderedBitmap?.recycle()
        renderedBitmap = null
        return result
    }
    
    /**
     * Close the PFD and clear the holder.
     */
    fun clear() {
        pfd?.close()
        pfd = null
        filename = ""
        dngRawData = null
        renderedBitmap?.recycle()
        renderedBitmap = null
    }
}
