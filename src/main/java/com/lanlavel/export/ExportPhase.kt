package com.lanlavel.export

/**
 * Current phase of the export process
 */
enum class ExportPhase(
    val displayName: String,
) {
    /**
     * displayName holds the label text shown for each phase.
     */
    PREPARING("Preparing"),
    ENCODING("Encoding"),
    SAVING("Saving"),
    COMPLETE("Complete"),
    FAILED("Failed"),
}
