/*
 * Describes an available update: its version, download link and release notes.
 */
package com.lanlavel

data class UpdateInfo(
    val version: String,
    val downloadUrl: String,
    val releaseNotes: String
)
