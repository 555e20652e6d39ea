package com.lanlavel.edit

/**
 * Represents a DCP profile entry in the repository with lightweight metadata.
 */
data class DcpRepoEntry(
    val fileName: String,
    val metadata: DcpMetadata?
)
