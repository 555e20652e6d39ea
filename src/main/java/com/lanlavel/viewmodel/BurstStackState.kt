/*
 * Immutable snapshot of a burst-stacking screen: frame loading and selection, thumbnails,
 * alignment and stack options, stacking progress and status, the stacked bitmap, raw bytes and
 * export flag, plus a single-frame preview. Because it holds a ByteArray, equality and hashing are
 * overridden so that raw bytes compare by content, not by array reference.
 */
package com.lanlavel.viewmodel

import android.graphics.Bitmap
import com.lanlavel.stack.StackOptions

data class BurstStackState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val totalFrames: Int = 0,
    val selectedFrames: Set<Int> = emptySet(),
    val frameThumbnails: Map<Int, Bitmap> = emptyMap(),
    val alignmentEnabled: Boolean = true,
    val stackOptions: StackOptions = StackOptions(),
    val stackProgress: Float = 0f,
    val stackStatus: String = "",
    val isStacking: Boolean = false,
    val stackedPreview: Bitmap? = null,
    val stackedRawData: ByteArray? = null,
    val canExport: Boolean = false,
    val previewFrameIndex: Int = -1,
    val framePreview: Bitmap? = null,
    val isLoadingPreview: Boolean = false
) {
    // Raw data is compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BurstStackState) return false
        // contentEquals treats two null arrays as equal, so states without a stacked result still
        // compare on the remaining fields.
        if (!stackedRawData.contentEquals(other.stackedRawData)) return false
        return isLoading == other.isLoading &&
                error == other.error &&
                totalFrames == other.totalFrames &&
                selectedFrames == other.selectedFrames &&
                frameThumbnails == other.frameThumbnails &&
                alignmentEnabled == other.alignmentEnabled &&
                stackOptions == other.stackOptions &&
                stackProgress == other.stackProgress &&
                stackStatus == other.stackStatus &&
                isStacking == other.isStacking &&
                stackedPreview == other.stackedPreview &&
                canExport == other.canExport &&
                previewFrameIndex == other.previewFrameIndex &&
                framePreview == other.framePreview &&
                isLoadingPreview == other.isLoadingPreview
    }

    // Only the raw data contributes to the hash
    override fun hashCode(): Int {
        // Equal states always have equal raw content, so this stays consistent with equals; states
        // that differ only in other fields share a hash, and a null array hashes to 0.
        return stackedRawData?.contentHashCode() ?: 0
    }
}
