package com.lanlavel.export

/**
 * Export queue status for individual items.
 */
enum class ExportStatus {
    /**
     * Declaration order sets each ordinal and the natural ordering between values.
     */
    QUEUED,
    PREPARING,
    ENCODING,
    MUXING,
    COMPLETED,
    FAILED,
    CANCELLED
}
