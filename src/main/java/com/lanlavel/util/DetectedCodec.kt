package com.lanlavel.util

/**
 * Detected video codec with its display name.
 */
enum class DetectedCodec(val displayName: String) {
    /**
     * Reordering these constants changes their ordinal values and compareTo order.
     */
    H264("H.264"),
    HEVC("HEVC"),
    AV1("AV1"),
    VP9("VP9"),
    PRORES("ProRes"),
    UNKNOWN("Unknown")
}
